// STAND-IN for Flutter's embedding (io.flutter.*): runs a Dart entrypoint that was registered by
// name, and delivers the Dart side's method calls to the handlers of their channels.
package io.flutter.embedding.engine.dart

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DartExecutor : BinaryMessenger {

    class DartEntrypoint(
        val pathToBundle: String,
        val dartEntrypointLibrary: String?,
        val dartEntrypointFunctionName: String,
    )

    private class Channel(val handler: MethodChannel.MethodCallHandler, val queue: Queue?)

    private class Queue(val executor: ExecutorService) : BinaryMessenger.TaskQueue

    private val channels = ConcurrentHashMap<String, Channel>()
    private val queues = mutableListOf<ExecutorService>()

    val binaryMessenger: BinaryMessenger
        get() = this

    // The entrypoint runs on a thread of its own, as Dart runs beside the platform thread.
    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        val main = entrypoints[entrypoint.dartEntrypointFunctionName]
            ?: throw IllegalArgumentException("no Dart entrypoint ${entrypoint.dartEntrypointFunctionName}")
        // Each call starts the entrypoint again, whereas Flutter's executor ignores a run while
        // one is already running.
        Thread({ main(this) }, "dart-${entrypoint.dartEntrypointFunctionName}").start()
    }

    override fun makeBackgroundTaskQueue(): BinaryMessenger.TaskQueue {
        val executor = Executors.newSingleThreadExecutor()
        synchronized(queues) { queues.add(executor) }
        return Queue(executor)
    }

    /**
     * Flutter's messenger takes byte-level handlers and messages; here handlers get MethodCalls
     * directly.
     */
    override fun setMessageHandler(
        channel: String,
        handler: MethodChannel.MethodCallHandler?,
        taskQueue: BinaryMessenger.TaskQueue?,
    ) {
        if (handler == null) channels.remove(channel) else channels[channel] = Channel(handler, taskQueue as Queue?)
    }

    override fun send(channel: String, method: String, arguments: Any?): CompletableFuture<Any?> {
        val answer = CompletableFuture<Any?>()
        val target = channels[channel]
        // In Flutter, a Dart call to a channel with no platform handler fails with
        // MissingPluginException.
        if (target == null) {
            answer.completeExceptionally(MethodChannel.NotImplementedException(method))
            return answer
        }
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer.complete(result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer.completeExceptionally(MethodChannel.FlutterException(errorCode, errorMessage, errorDetails))
            }

            override fun notImplemented() {
                answer.completeExceptionally(MethodChannel.NotImplementedException(method))
            }
        }
        // Without a task queue the handler runs on the platform (main) thread.
        val task = Runnable { target.handler.onMethodCall(MethodCall(method, arguments), result) }
        target.queue?.executor?.execute(task) ?: Handler(Looper.getMainLooper()).post(task)
        return answer
    }

    fun shutdown() {
        channels.clear()
        synchronized(queues) { queues.forEach { it.shutdown() } }
    }

    companion object {
        private val entrypoints = ConcurrentHashMap<String, (BinaryMessenger) -> Unit>()

        // What the Dart program's entrypoint does, given the engine's messenger; null removes it.
        @JvmStatic
        fun registerEntrypoint(name: String, main: ((BinaryMessenger) -> Unit)?) {
            if (main == null) entrypoints.remove(name) else entrypoints[name] = main
        }
    }
}
