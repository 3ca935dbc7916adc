// Stand-in for Flutter's messenger, with no codec and no threads: it keeps each channel's
// handler, lets the Dart side send a call on a channel and get the reply, and hands the calls
// that Android sends with invokeMethod to the Dart side.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger is an interface, not a class.
 */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's receiver of calls sent by Android; by default they are dropped. */
    var dartSide: (channel: String, call: MethodCall) -> Unit = { _, _ -> }

    /** Sends [call] from the Dart side; with no handler on [channel] it is not implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
