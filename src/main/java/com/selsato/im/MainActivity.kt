/*
 * Connects the Flutter side to Android notification-channel checks and picture-in-picture control.
 * At engine setup it first deletes old message channels and creates the high-importance
 * "jpush_message" channel. It then registers two MethodChannels: one answers notification status
 * queries and opens settings screens, and the other enters, leaves or probes picture-in-picture.
 * The PiP channel is kept in a field so that onPictureInPictureModeChanged can push mode changes
 * back to Dart. getChannelStatus merges the requested channel and "local_msg" into one worst-case
 * summary.
 */
package com.selsato.im

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.provider.Settings
import android.util.Rational
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    private val PIP_CHANNEL = "com.selsato.im/pip"
    private val NOTIFY_CHANNEL = "com.selsato.im/notification"
    /**
     * Set only in configureFlutterEngine, so PiP mode changes reported before that are silently
     * dropped by the safe call.
     */
    private var pipMethodChannel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 在 Flutter Engine 初始化阶段删除旧通道并创建极光推送消息通道
        createJPushNotificationChannel()

        // 通知渠道 MethodChannel
        val notifyChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NOTIFY_CHANNEL)
        notifyChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "checkChannelStatus" -> {
                    // With no channelId argument, "jpush_message", the channel made at launch, is checked.
                    val channelId = call.argument<String>("channelId") ?: "jpush_message"
                    result.success(getChannelStatus(channelId))
                }
                "openChannelSettings" -> {
                    // Uses the same default as checkChannelStatus, so the settings page opens on
                    // the channel created at launch.
                    val channelId = call.argument<String>("channelId") ?: "jpush_message"
                    openChannelSettings(channelId)
                    // The reply only confirms that the screen was requested; it carries nothing
                    // about what the user changes there.
                    result.success(true)
                }
                "openNotificationSettings" -> {
                    openAppNotificationSettings()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PIP_CHANNEL)
        pipMethodChannel = channel

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "enterPipMode" -> {
                    // PictureInPictureParams exists only from API 26, so older devices get false
                    // instead of a call.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // A 1:1 ratio asks for a square floating window.
                        val params = PictureInPictureParams.Builder()
                            .setAspectRatio(Rational(1, 1))
                            .build()
                        // The boolean this call returns is not passed on; Dart gets true whenever
                        // the API level check passes.
                        enterPictureInPictureMode(params)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }
                "exitPip" -> {
                    val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                    val tasks = activityManager.appTasks
                    // Bringing the app's first task to the front expands it out of the PiP window;
                    // with no tasks nothing moves, but true is still returned.
                    tasks.firstOrNull()?.moveToFront()
                    result.success(true)
                }
                "isPipSupported" -> {
                    // This reports only the device feature flag and does not check the API level
                    // that enterPipMode needs.
                    result.success(packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun onPictureInPictureModeChanged(isInPipMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPipMode)
        // Each change is sent as a single boolean argument, and no reply from Dart is awaited.
        pipMethodChannel?.invokeMethod("onPipModeChanged", isInPipMode)
    }

    /**
     * 检查通知渠道状态
     * 检查主渠道和 local_msg 渠道，取其中最低的重要性及声音、振动设置
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun getChannelStatus(channelId: String): Map<String, Any> {
        // Channels do not exist before API 26, so the map then holds only this one key.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return mapOf("supported" to false)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val areNotificationsEnabled = notificationManager.areNotificationsEnabled()

        // 检查主渠道和 local_msg 渠道
        val channelIdsToCheck = listOf(channelId, "local_msg")
        // These start at their best values and are only ever lowered. For example, "jpush_message"
        // at HIGH (4) and "local_msg" at DEFAULT (3) give importance 3, so allGood is false.
        var channelExists = true
        var lowestImportance = NotificationManager.IMPORTANCE_MAX
        var hasSound = true
        var hasVibration = true

        // distinct() keeps "local_msg" from being checked twice when it is itself the requested
        // channel.
        for (id in channelIdsToCheck.distinct()) {
            val ch = notificationManager.getNotificationChannel(id)
            if (ch == null) {
                channelExists = false
                // A missing channel adds nothing to importance, sound or vibration; if both are
                // missing, importance stays at IMPORTANCE_MAX and only channelExists shows the
                // problem.
                continue
            }
            lowestImportance = minOf(lowestImportance, ch.importance)
            // A null sound means the channel plays no sound.
            if (ch.sound == null) hasSound = false
            if (!ch.shouldVibrate()) hasVibration = false
        }

        // 检查应用通知重要性
        val appImportance = notificationManager.importance
        // This is the app-wide importance, separate from each channel's own. With notifications on,
        // Android reports it as unspecified (before 13) or default, never high.
        val importanceIsLow = appImportance in NotificationManager.IMPORTANCE_NONE until NotificationManager.IMPORTANCE_DEFAULT

        // showBadge is a constant and is not read from any channel. allGood needs every flag at
        // its best and importance at least HIGH.
        return mapOf(
            "supported" to true,
            "notificationsEnabled" to areNotificationsEnabled,
            "channelExists" to channelExists,
            "importance" to lowestImportance,
            "sound" to hasSound,
            "vibration" to hasVibration,
            "showBadge" to true,
            "appImportanceLow" to importanceIsLow,
            "allGood" to (areNotificationsEnabled && channelExists && !importanceIsLow && lowestImportance >= NotificationManager.IMPORTANCE_HIGH && hasSound && hasVibration)
        )
    }

    /**
     * 打开渠道设置页面
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun openChannelSettings(channelId: String) {
        // The per-channel settings screen needs API 26; older versions fall back to the app-wide
        // page.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            }
            startActivity(intent)
        } else {
            openAppNotificationSettings()
        }
    }

    /**
     * 打开应用通知设置页面
     */
    @SuppressWarnings("ObsoleteSdkInt")
    private fun openAppNotificationSettings() {
        val intent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            }
        } else {
            // Before API 26 there is no notification settings screen, so the app details page is
            // opened by its package URI instead.
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
        }
        startActivity(intent)
    }

    /**
     * 创建极光推送消息渠道，确保横幅弹出功能
     */
    @SuppressWarnings("ObsoleteSdkInt")
    private fun createJPushNotificationChannel() {
        // Deleting and creating channels needs API 26, so on older versions this method does
        // nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // 先删除旧渠道
            try {
                // Deleting an id that does not exist changes nothing; the try only keeps an
                // exception from aborting the channel creation below.
                manager.deleteNotificationChannel("message_channel")
                manager.deleteNotificationChannel("message_channel_silent")
                manager.deleteNotificationChannel("message_channel_no_vibrate")
                manager.deleteNotificationChannel("message_channel_no_sound")
            } catch (_: Exception) {}

            // 若 JPush 渠道尚未创建，手动创建
            if (manager.getNotificationChannel("jpush_message") == null) {
                // The tone is the raw resource "message_tone" of this package, addressed by an
                // android.resource URI.
                val msgSoundUri = Uri.parse("android.resource://${packageName}/raw/message_tone")

                // HIGH importance is what allows heads-up banners and meets the threshold that
                // getChannelStatus uses for allGood.
                val channel = NotificationChannel(
                    "jpush_message", "新消息推送",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "接收新消息推送通知，支持横幅弹出"
                    enableVibration(true)
                    // The pattern waits 0 ms, vibrates 300 ms, pauses 200 ms, then vibrates 300
                    // ms.
                    vibrationPattern = longArrayOf(0, 300, 200, 300)
                    setShowBadge(true)
                    lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                    setSound(
                        msgSoundUri,
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
                    )
                }
                // Creating the channel only when it is absent leaves existing user settings alone.
                // Android keeps the importance, sound and vibration of an existing channel even
                // when it is recreated.
                manager.createNotificationChannel(channel)
            }
        }
    }

}
