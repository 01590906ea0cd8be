// Stand-in for the Flutter engine's DartExecutor, which no registry serves (see the README).
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
