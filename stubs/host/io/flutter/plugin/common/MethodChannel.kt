// STAND-IN for Flutter's embedding (io.flutter.*): messages stay Java objects, so the codec encodes
// nothing.
package io.flutter.plugin.common

import java.util.concurrent.CompletableFuture

interface BinaryMessenger {

    interface TaskQueue

    fun makeBackgroundTaskQueue(): TaskQueue

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?, taskQueue: TaskQueue?)

    // A call from the Dart side; the future completes with the handler's answer.
    fun send(channel: String, method: String, arguments: Any?): CompletableFuture<Any?>
}

class StandardMethodCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /**
     * Flutter's argument also reads a JSONObject and throws ClassCastException for other non-null
     * arguments; here anything but a map gives null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: StandardMethodCodec = StandardMethodCodec.INSTANCE,
    private val taskQueue: BinaryMessenger.TaskQueue? = null,
) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    class FlutterException(val code: String, message: String?, val details: Any?) : RuntimeException(message)

    class NotImplementedException(method: String) : RuntimeException("not implemented: $method")

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler, taskQueue)
    }
}
