/*
 * Plain Flutter host activity with no native behavior of its own.
 */
package com.selsato.anxuntong

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
