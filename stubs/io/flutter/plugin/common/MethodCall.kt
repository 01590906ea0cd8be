// Stand-in for the Flutter engine's MethodCall, which no registry serves (see the README).
package io.flutter.plugin.common

/** One method call on a channel: its name and its arguments (a Map for named ones). */
class MethodCall(val method: String, val arguments: Any?)
