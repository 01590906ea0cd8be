// Stand-in for the Flutter engine's BinaryMessenger, which no registry serves (see the README).
// It carries method calls by channel name both ways, unencoded: the Dart side is played by
// whoever sets Dart handlers and calls invokeFromDart (a test, or the start).
package io.flutter.plugin.common

class BinaryMessenger {

    private val kotlinHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setKotlinHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        kotlinHandlers[channel] = handler
    }

    /** Dart side: sets the handler that answers Kotlin's invokeMethod on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        dartHandlers[channel] = handler
    }

    /** Dart side: calls the Kotlin handler of [channel]; with none set, the answer is notImplemented. */
    fun invokeFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        kotlinHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    fun invokeOnDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        dartHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
