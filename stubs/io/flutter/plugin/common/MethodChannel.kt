// Stand-in for the Flutter engine (not served by any registry here): the channel types that the
// plug-in calls. The engine's side is BinaryMessenger.handlers, where a host finds each channel's handler.
package io.flutter.plugin.common

/**
 * Handlers sit in a plain map, unlike Flutter's BinaryMessenger interface, which routes
 * codec-encoded messages to them.
 */
class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }
}
