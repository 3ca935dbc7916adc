// Stand-in for Flutter's engine: no Dart runs; its executor only holds the messenger that
// joins the method channels to the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's engine needs a Context; this takes none.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
