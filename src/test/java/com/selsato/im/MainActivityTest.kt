/*
 * Robolectric tests that launch the app's MainActivity and then play the Dart side through the
 * call helper in Start.kt, checking its notification and pip method channels, the notification
 * channels it sets up at launch, the settings screens it opens and the manifest's service for the
 * com.coloros.mcs action. The tests share the application and its NotificationManager, held in
 * fields. The channel helper can seed channels before launch, to see what launch removes or keeps,
 * or after it, to see how checkChannelStatus reads them. Unknown methods come back as the string
 * notImplemented.
 */
package com.selsato.im

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Names each channel after its id with vibration on; sound = false clears the sound with
     * setSound(null, null), so the channel is silent.
     */
    private fun channel(id: String, importance: Int = NotificationManager.IMPORTANCE_HIGH, sound: Boolean = true) =
        manager.createNotificationChannel(NotificationChannel(id, id, importance).apply {
            enableVibration(true)
            if (!sound) setSound(null, null)
        })

    /**
     * Casts the reply to a map, so a notImplemented reply fails the test with ClassCastException;
     * a null channelId sends no arguments at all.
     */
    private fun status(activity: MainActivity, channelId: String?) =
        activity.call("notification", "checkChannelStatus", channelId) as Map<*, *>

    @Test
    fun launchReplacesOldChannelsWithJPushChannel() {
        val old = listOf("message_channel", "message_channel_silent", "message_channel_no_vibrate", "message_channel_no_sound")
        old.forEach { channel(it) }
        launch()
        old.forEach { assertNull(it, manager.getNotificationChannel(it)) }
        val jpush = manager.getNotificationChannel("jpush_message")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, jpush.importance)
        assertArrayEquals(longArrayOf(0, 300, 200, 300), jpush.vibrationPattern)
        // Opening the sound URI fails the test unless it resolves to readable content.
        app.contentResolver.openInputStream(jpush.sound)!!.close()
    }

    @Test
    fun launchKeepsExistingJPushChannel() {
        channel("jpush_message", NotificationManager.IMPORTANCE_LOW)
        launch()
        assertEquals("jpush_message", manager.getNotificationChannel("jpush_message").name)
    }

    @Test
    fun checkChannelStatusTakesTheLowestOfTheChannelAndLocalMsg() {
        val activity = launch()
        // With no channelId the jpush_message channel is read; while local_msg is missing,
        // channelExists is false and importance is jpush_message's own HIGH.
        val missing = status(activity, null)
        assertEquals(false, missing["channelExists"])
        assertEquals(NotificationManager.IMPORTANCE_HIGH, missing["importance"])
        channel("low", NotificationManager.IMPORTANCE_LOW)
        channel("local_msg", NotificationManager.IMPORTANCE_DEFAULT, sound = false)
        assertEquals(NotificationManager.IMPORTANCE_LOW, status(activity, "low")["importance"])
        // The lowest of the two wins: jpush_message at HIGH (4) against local_msg at DEFAULT (3)
        // gives DEFAULT, and local_msg's cleared sound makes sound false.
        val jpush = status(activity, null)
        assertEquals(true, jpush["channelExists"])
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, jpush["importance"])
        assertEquals(false, jpush["sound"])
    }

    @Test
    fun checkChannelStatusAllGood() {
        val activity = launch()
        channel("local_msg")
        // allGood also weighs the app-level importance from the shadow NotificationManager: false
        // before any setImportance, true for UNSPECIFIED and DEFAULT, and false again once
        // notifications are disabled.
        assertEquals(false, status(activity, "jpush_message")["allGood"])
        for (appImportance in listOf(NotificationManager.IMPORTANCE_UNSPECIFIED, NotificationManager.IMPORTANCE_DEFAULT)) {
            shadowOf(manager).setImportance(appImportance)
            assertEquals(true, status(activity, "jpush_message")["allGood"])
        }
        shadowOf(manager).setNotificationsEnabled(false)
        assertEquals(false, status(activity, "jpush_message")["allGood"])
    }

    @Test
    fun openSettingsScreens() {
        val activity = launch()
        // A null channelId opens jpush_message; "low" is not created in this test, so the intent
        // is built whether or not the channel exists.
        for ((channelId, shown) in listOf(null to "jpush_message", "low" to "low")) {
            assertEquals(true, activity.call("notification", "openChannelSettings", channelId))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.action)
            assertEquals(shown, intent.getStringExtra(Settings.EXTRA_CHANNEL_ID))
            assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        assertEquals(true, activity.call("notification", "openNotificationSettings"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun pictureInPicture() {
        val activity = launch()
        val toDart = mutableListOf<String>()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.dartSide = { channel, call ->
            toDart += "$channel ${call.method} ${call.arguments}"
        }
        assertEquals(true, activity.call("pip", "enterPipMode"))
        assertTrue(activity.isInPictureInPictureMode)
        // Robolectric enters PiP without the callback; delivering it makes the activity send
        // onPipModeChanged true, the only call Dart should see.
        deliverPipChange(activity, false)
        assertEquals(listOf("com.selsato.im/pip onPipModeChanged true"), toDart)
        assertEquals(true, activity.call("pip", "exitPip"))
        // PiP support follows the package manager's FEATURE_PICTURE_IN_PICTURE flag, which stays
        // off until it is set below.
        assertEquals(false, activity.call("pip", "isPipSupported"))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        assertEquals(true, activity.call("pip", "isPipSupported"))
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        val activity = launch()
        assertEquals("notImplemented", activity.call("pip", "nope"))
        assertEquals("notImplemented", activity.call("notification", "nope"))
    }

    @Test
    fun anxuntongScreenStartsWithNoChannels() {
        val activity = Robolectric.buildActivity(com.selsato.anxuntong.MainActivity::class.java).setup().get()
        assertEquals("notImplemented", activity.call("pip", "isPipSupported"))
    }

    @Test
    fun oppoPushActionStartsOPushService() {
        val intent = Intent("com.coloros.mcs.action.RECEIVE_MCS_MESSAGE").setPackage(app.packageName)
        // Resolves through the manifest's intent filter, so this fails if no service declares the
        // action for this package.
        val service = app.packageManager.resolveService(intent, 0)!!.serviceInfo
        assertEquals(OPushServiceImpl::class.java.name, service.name)
        assertEquals("com.coloros.mcs.permission.SEND_MCS_MESSAGE", service.permission)
        // Creating and starting the service passes if neither step throws.
        Robolectric.buildService(Class.forName(service.name).asSubclass(OPushServiceImpl::class.java), intent).create().startCommand(0, 1)
    }
}
