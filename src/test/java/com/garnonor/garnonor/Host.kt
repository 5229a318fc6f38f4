/*
 * Helpers shared by the Robolectric tests. They idle the paused main looper until a condition
 * holds, call MainActivity's Flutter platform channel, shape the networks of the shadow
 * ConnectivityManager, write preferences the way the Flutter side stores them, and start
 * VPNService from the intent BoxService asks Android for. Client records the alerts and log lines
 * a bound callback receives. RunningVpn is such a Client that builds, binds and starts the
 * service, and its stop waits for the binder to report Stopped. Channel answers arrive only while
 * the main looper runs, so their futures are read through await instead of a plain get.
 */
package com.garnonor.garnonor

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import com.garnonor.garnonor.crashlog.BoxService
import com.garnonor.garnonor.crashlog.ServiceBinder
import com.garnonor.garnonor.crashlog.VPNService
import constant.Status
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException

// Runs the paused main looper until the answer comes, as the platform thread would.
fun <T> CompletableFuture<T>.await(): T {
    idleUntil("answer") { isDone }
    return try {
        get()
    } catch (e: ExecutionException) {
        // Rethrows the handler's own failure, such as a FlutterException or
        // NotImplementedException, so tests can assert its type.
        throw e.cause!!
    }
}

fun MainActivity.callPlatform(method: String, arguments: Any? = null): CompletableFuture<Any?> =
    flutterEngine!!.dartExecutor.send("com.garnonor.app/platform", method, arguments)

fun idleUntil(what: String, condition: () -> Boolean) {
    // After ten seconds it fails, naming what it waited for. Between checks it runs the due
    // main-looper tasks and sleeps 5 ms so background threads can progress.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

// The device's Wi-Fi is its active network and reaches the internet, as the core's DNS transport needs.
fun connectWifi() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(connectivity).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
    )
    // Takes the default Wi-Fi network, adds two capabilities to a copy of its capabilities and
    // stores the copy back.
    val wifi = connectivity.allNetworks.first { connectivity.getNetworkCapabilities(it)!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
    val capabilities = NetworkCapabilities(connectivity.getNetworkCapabilities(wifi))
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
    shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities)
}

// A connected network with the given transport and capabilities.
fun addNetwork(id: Int, transport: Int, vararg capabilities: Int): Network {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val network = ShadowNetwork.newInstance(id)
    // Every added network is reported as connected.
    val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, true)
    shadowOf(connectivity).addNetwork(network, info)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    capabilities.forEach { shadowOf(caps).addCapability(it) }
    shadowOf(connectivity).setNetworkCapabilities(network, caps)
    return network
}

fun setPrefs(vararg values: Pair<String, Any>) {
    val editor = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
    for ((key, value) in values) {
        // Keys get the "flutter." prefix. Booleans stay Booleans, and every other value is stored
        // as its string.
        if (value is Boolean) editor.putBoolean("flutter.$key", value) else editor.putString("flutter.$key", value.toString())
    }
    // commit writes synchronously, so the values are in place before the next step reads them.
    editor.commit()
}

open class Client : ServiceBinder.Callback {
    val alerts = CopyOnWriteArrayList<Int>()
    val logs = CopyOnWriteArrayList<String>()

    override fun onServiceAlert(type: Int, message: String?) {
        alerts.add(type)
    }

    override fun onServiceWriteLog(message: String) {
        logs.add(message)
    }
}

// Android starts the service that BoxService asked for, and a client binds to it.
class RunningVpn(autoStart: Boolean = false) : Client() {
    val controller: ServiceController<VPNService>
    val binder: ServiceBinder

    init {
        // The started-service intent BoxService sent is taken from the shadow application and
        // handed to the built service, so the service sees the extras BoxService set.
        BoxService.sendAutoStartIntent(autoStart)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        controller = Robolectric.buildService(VPNService::class.java, intent).create()
        binder = controller.get().onBind(Intent()) as ServiceBinder
        // The callback is registered before startCommand, so no alert or log line of the start is
        // missed.
        binder.registerCallback(this)
        controller.startCommand(0, 1)
    }

    val service: VPNService get() = controller.get()

    fun stop() {
        BoxService.requestClose()
        idleUntil("stop") { binder.status == Status.Stopped }
    }
}
