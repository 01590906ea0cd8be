// Stand-in for the Flutter engine, which no registry serves (see the README). It runs no Dart:
// [dartMain], when set, plays the app's Dart code and is run on each new engine.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {

    val dartExecutor = DartExecutor()

    init {
        dartMain?.invoke(dartExecutor.binaryMessenger)
    }

    companion object {
        /** The Dart side's start: sets its channel handlers on the new engine's messenger. */
        @JvmStatic
        var dartMain: ((BinaryMessenger) -> Unit)? = null
    }
}
