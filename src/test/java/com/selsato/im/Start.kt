/*
 * Runs the app from the command line and holds the helpers the tests share. launch starts the
 * manifest's launcher activity, call sends one method call as Dart would and returns its reply,
 * and deliverPipChange supplies the PiP callback that Robolectric leaves out. Start.run prints the
 * notification channels present after launch and every call Android sends to Dart. It then works
 * through the calls property, printing each reply and any settings screen that was opened.
 */
package com.selsato.im

import android.app.NotificationManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric and plays the Dart side:
 * mvn -q test -Dtest=Start -Dcalls="notification.checkChannelStatus=jpush_message pip.enterPipMode"
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = launch()
        for (ch in activity.getSystemService(NotificationManager::class.java)!!.notificationChannels) {
            println("channel ${ch.id}: importance ${ch.importance}, sound ${ch.sound}")
        }
        activity.flutterEngine!!.dartExecutor.binaryMessenger.dartSide = { channel, call ->
            println("  to Dart on $channel: ${call.method}(${call.arguments})")
        }
        for (word in System.getProperty("calls", "").split(" ").filter { it.isNotEmpty() }) {
            // Each word is channel.method with an optional =channelId. pip.enterPipMode has no =,
            // so its argument becomes null, and a word with no dot fails the destructuring.
            val (channel, method) = word.substringBefore("=").split(".", limit = 2)
            // Taken before the call, so the callback is delivered only when the call changed the
            // mode.
            val pip = activity.isInPictureInPictureMode
            println("$word -> ${activity.call(channel, method, word.substringAfter("=", "").ifEmpty { null })}")
            shadowOf(activity).nextStartedActivity?.let { println("  opened ${it.action} ${it.extras}") }
            deliverPipChange(activity, pip)
        }
    }
}

/** Launches the manifest's launcher activity as Android does, so the engine is made and configured. */
fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activityClass = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/** Sends [method] on com.selsato.im/[channel] as Dart does; returns the reply, or "notImplemented". */
fun FlutterActivity.call(channel: String, method: String, channelId: String? = null): Any? {
    var reply: Any? = null
    val args = channelId?.let { mapOf("channelId" to it) }
    flutterEngine!!.dartExecutor.binaryMessenger.send("com.selsato.im/$channel", MethodCall(method, args),
        object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = "notImplemented" }
        })
    return reply
}

/** Android's part that Robolectric skips: reports a PiP mode that differs from [before]. */
fun deliverPipChange(activity: MainActivity, before: Boolean) {
    if (activity.isInPictureInPictureMode != before) {
        activity.onPictureInPictureModeChanged(!before, activity.resources.configuration)
    }
}
