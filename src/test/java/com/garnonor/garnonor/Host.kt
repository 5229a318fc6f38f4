package com.garnonor.garnonor

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

// Runs the paused main looper until the answer comes, as the platform thread would.
fun <T> CompletableFuture<T>.await(): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (!isDone && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return try {
        get()
    } catch (e: ExecutionException) {
        throw e.cause!!
    }
}

fun MainActivity.callPlatform(method: String, arguments: Any? = null): CompletableFuture<Any?> =
    flutterEngine!!.dartExecutor.send("com.garnonor.app/platform", method, arguments)
