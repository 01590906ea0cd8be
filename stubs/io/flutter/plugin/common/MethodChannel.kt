// Stand-in for the Flutter engine's MethodChannel, which no registry serves (see the README).
package io.flutter.plugin.common

/** A named channel over a [BinaryMessenger], between the Kotlin side and the Dart side. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /** Sets the Kotlin handler that answers calls from the Dart side on this channel. */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setKotlinHandler(name, handler)
    }

    /** Calls the Dart side's handler on this channel. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        messenger.invokeOnDart(name, MethodCall(method, arguments), callback)
    }
}
