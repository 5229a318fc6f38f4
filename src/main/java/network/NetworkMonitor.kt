package network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.network.BoundNetworkSource
import com.garnonor.garnonor.Application

/**
 * Follows the non-VPN network with internet and hands it to BoundNetworkSource, over which the
 * core's DNS queries go.
 */
object NetworkMonitor {

    private var callback: ConnectivityManager.NetworkCallback? = null

    // The networks that are up, oldest first; when the followed one is lost, the newest left is followed.
    private val available = LinkedHashSet<Network>()

    @Synchronized
    fun start() {
        if (callback != null) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val newCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = synchronized(available) {
                available.add(network)
                BoundNetworkSource.update(network)
            }

            override fun onLost(network: Network) = synchronized(available) {
                available.remove(network)
                BoundNetworkSource.lost(network, available.lastOrNull())
            }
        }
        Application.connectivity.registerNetworkCallback(request, newCallback)
        callback = newCallback
    }

    @Synchronized
    fun shutdown() {
        val current = callback ?: return
        callback = null
        runCatching { Application.connectivity.unregisterNetworkCallback(current) }
        synchronized(available) { available.clear() }
        BoundNetworkSource.update(null)
    }
}
