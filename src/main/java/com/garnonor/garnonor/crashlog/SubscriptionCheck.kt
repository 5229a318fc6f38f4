/*
 * Runs a headless Flutter engine, starts a named Dart entrypoint and waits for the Dart side to
 * report a subscription verdict over a method channel. run creates a CompletableDeferred, and
 * startEngine builds the engine and wires onVerdict to complete it. run then awaits the deferred
 * with a timeout and destroys the engine in finally. A failed start, a timeout or an unrecognized
 * verdict string each yield UNKNOWN.
 */
package com.garnonor.garnonor.crashlog

import android.content.Context
import android.util.Log
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object SubscriptionCheck {

    /**
     * Verdict reported by the background subscription check.
     */
    enum class SubscriptionStatus {
        ACTIVE,
        EXPIRED,
        UNAUTHORIZED,
        UNKNOWN
    }

    private const val TAG = "A/AccessCheck"
    private const val CHANNEL = "com.garnonor.app/subscription_check"
    private const val ENTRYPOINT = "subscriptionCheckMain"

    // Upper bound on a single background check, so the caller always gets an answer
    // instead of hanging forever.
    private const val TIMEOUT_MS = 150_000L

    /**
     * Matching is exact and case-sensitive, so "Active" maps to UNKNOWN.
     */
    private fun parseStatus(raw: String): SubscriptionStatus = when (raw) {
        "active" -> SubscriptionStatus.ACTIVE
        "expired" -> SubscriptionStatus.EXPIRED
        "unauthorized" -> SubscriptionStatus.UNAUTHORIZED
        else -> SubscriptionStatus.UNKNOWN
    }

    /**
     * Returns UNKNOWN at once if the engine could not start; otherwise it waits at most TIMEOUT_MS
     * (150 seconds) for the Dart side to call "verdict".
     */
    suspend fun run(context: Context): SubscriptionStatus {
        val deferred = CompletableDeferred<SubscriptionStatus>()
        val engine = startEngine(context.applicationContext, deferred)
            ?: return SubscriptionStatus.UNKNOWN
        return try {
            withTimeoutOrNull(TIMEOUT_MS) { deferred.await() }
                ?: SubscriptionStatus.UNKNOWN.also { Log.w(TAG, "background check timed out") }
        } finally {
            // Runs after both a verdict and a timeout, so a started engine is not left running.
            destroyEngine(engine)
        }
    }

    private suspend fun destroyEngine(engine: FlutterEngine) {
        // Destroys the engine on the main thread, the same thread startEngine creates it on.
        withContext(Dispatchers.Main) {
            try {
                engine.destroy()
            } catch (t: Throwable) {
                Log.w(TAG, "engine destroy failed", t)
            }
        }
    }

    private suspend fun startEngine(
        context: Context,
        deferred: CompletableDeferred<SubscriptionStatus>,
    ): FlutterEngine? = withContext(Dispatchers.Main) {
        try {
            val loader = FlutterInjector.instance().flutterLoader()
            loader.startInitialization(context)
            // Blocks until the loader has finished, which must happen before the FlutterEngine is
            // constructed.
            loader.ensureInitializationComplete(context, null)

            val engine = FlutterEngine(context)

            // The plugins are registered with the generated registrant; a failure here is only logged.
            try {
                GeneratedPluginRegistrant.registerWith(engine)
            } catch (t: Throwable) {
                Log.w(TAG, "plugin registration failed", t)
            }

            // The handler is set before the entrypoint runs, so a verdict sent as soon as Dart
            // starts has a receiver.
            MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler {
                    call,
                    result -> onVerdict(deferred, call, result)
            }

            engine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(loader.findAppBundlePath(), "package:garnonor/main.dart", ENTRYPOINT)
            )
            engine
        } catch (t: Throwable) {
            Log.w(TAG, "could not start the background check", t)
            null
        }
    }

    private fun onVerdict(
        deferred: CompletableDeferred<SubscriptionStatus>,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        if (call.method == "verdict") {
            // A missing "result" argument falls back to "unknown", which parses to UNKNOWN.
            val raw = call.argument<String>("result") ?: "unknown"
            Log.i(TAG, "verdict: $raw")
            // Only the first completion takes effect; later verdicts are ignored but still
            // answered with success(true).
            deferred.complete(parseStatus(raw))
            result.success(true)
        } else {
            result.notImplemented()
        }
    }
}
