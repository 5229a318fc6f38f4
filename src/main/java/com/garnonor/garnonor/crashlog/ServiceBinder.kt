package com.garnonor.garnonor.crashlog

import android.os.Binder
import android.util.Log
import androidx.lifecycle.LiveData
import constant.Status
import java.util.concurrent.CopyOnWriteArraySet

/**
 * What VPNService.onBind hands its clients: they register a callback for the service's alerts and
 * log lines, and can read its state.
 */
class ServiceBinder(private val state: LiveData<Status>) : Binder() {

    interface Callback {
        fun onServiceAlert(type: Int, message: String?)

        fun onServiceWriteLog(message: String)
    }

    private val callbacks = CopyOnWriteArraySet<Callback>()

    val status: Status
        get() = state.value ?: Status.Stopped

    fun registerCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun unregisterCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    // A client that fails does not keep the others from hearing.
    fun broadcast(work: (Callback) -> Unit) {
        for (callback in callbacks) {
            try {
                work(callback)
            } catch (e: Throwable) {
                Log.w("A/ServiceBinder", "client callback failed", e)
            }
        }
    }

    fun close() {
        callbacks.clear()
    }
}
