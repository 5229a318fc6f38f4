/*
 * Picks a non-VPN network that has internet, preferring a validated one, and binds the whole
 * process to it. When that network is lost, it re-binds to another one or removes the binding.
 * bindToNonVpnNetwork records the chosen network and registers a single loss watcher. The watcher
 * compares each lost network with that record and calls back into bindToNonVpnNetwork or
 * clearBinding. Both of these are @Synchronized on the object, and the fields are volatile because
 * the watcher runs on a connectivity callback thread. describeNetworks only reads the system state
 * for diagnostics.
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import com.garnonor.garnonor.Application

// Keeps the process bound to a non-VPN network and re-binds when that network is lost.
object NetworkRepair {
    /**
     * Non-null only while a watcher is registered, which keeps registration to a single callback.
     */
    @Volatile
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The network this object last bound the process to. It is only compared against lost networks
     * and is never read back from the system.
     */
    @Volatile
    private var boundNetwork: Network? = null

    private fun listNetworks(): List<Network> {
        return Application.connectivity.allNetworks.toList()
    }

    /**
     * Drops networks whose capabilities are unavailable, networks without INTERNET, and any
     * network with a VPN transport. The remaining networks keep their order in allNetworks.
     */
    private fun findUsableNetworks(): List<Pair<Network, NetworkCapabilities>> {
        val connectivity = Application.connectivity
        return listNetworks().mapNotNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return@mapNotNull null
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return@mapNotNull null
            }
            network to capabilities
        }
    }

    private fun describeNetwork(network: Network, capabilities: NetworkCapabilities?): String {
        if (capabilities == null) return "$network ?"
        // The first matching transport wins, in the order wifi, cellular, ethernet, vpn. A
        // validated Wi-Fi network renders as "<network> wifi internet validated", and null
        // capabilities render as "<network> ?".
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        val validated = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) " validated" else ""
        val internet = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) " internet" else ""
        return "$network $transport$internet$validated"
    }

    class NetworkLossWatcher : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            // The request covers every network with internet, so losses of unrelated networks also
            // arrive here and are ignored.
            if (network != boundNetwork) {
                return
            }
            Log.w("A/NetworkRepair", "bound network lost, re-binding")
            // The lost network is passed as exclude because it may still be listed in allNetworks.
            // If no replacement binds, the stale binding is removed.
            if (bindToNonVpnNetwork(network) == null) {
                clearBinding()
            }
        }
    }

    private fun registerWatcher() {
        // Repeated binds reuse the existing watcher. If registration throws, the field stays null,
        // so the next successful bind tries again.
        if (networkCallback != null) return
        val callback = NetworkLossWatcher()
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            Application.connectivity.registerNetworkCallback(request, callback)
            networkCallback = callback
        } catch (e: Throwable) {
            Log.w("A/NetworkRepair", "watching bound network failed", e)
        }
    }

    private fun unregisterWatcher() {
        val callback = networkCallback ?: return
        // The field is cleared before unregistering, so a failed unregister still allows a later
        // bind to register a new watcher.
        networkCallback = null
        try {
            Application.connectivity.unregisterNetworkCallback(callback)
        } catch (e: Throwable) {
            Log.w("A/NetworkRepair", "unregistering network watcher failed", e)
        }
    }

    /**
     * Binds the process to a non-VPN network with internet other than [exclude],
     * preferring a validated one.
     * Returns a short human-readable name of the chosen network, or null when
     * nothing could be bound.
     */
    @Synchronized
    fun bindToNonVpnNetwork(exclude: Network? = null): String? {
        // Process binding and boundNetworkForProcess require API 23 (M), so older devices get null
        // and nothing is bound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null
        }
        return try {
            val connectivity = Application.connectivity
            val candidates = findUsableNetworks().filter { it.first != exclude }
            if (candidates.isEmpty()) {
                Log.w("A/NetworkRepair", "no non-VPN network to bind to")
                return null
            }
            // The first validated candidate is chosen, otherwise the last candidate. For example,
            // [wifi unvalidated, cellular validated] picks cellular, and [wifi, cellular] with
            // neither validated picks cellular.
            val (network, capabilities) = candidates.firstOrNull {
                it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } ?: candidates.last()
            if (!connectivity.bindProcessToNetwork(network)) {
                Log.w("A/NetworkRepair", "bindProcessToNetwork rejected $network")
                return null
            }
            // The network is recorded and watched only after the system has accepted the binding.
            boundNetwork = network
            registerWatcher()
            val description = describeNetwork(network, capabilities)
            Log.w("A/NetworkRepair", "process bound to $description")
            description
        } catch (e: Throwable) {
            Log.w("A/NetworkRepair", "network repair failed", e)
            null
        }
    }

    @Synchronized
    fun clearBinding() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        try {
            // The watcher and the recorded network are reset even when the process turns out not
            // to be bound.
            unregisterWatcher()
            boundNetwork = null
            val connectivity = Application.connectivity
            if (connectivity.boundNetworkForProcess == null) {
                return
            }
            connectivity.bindProcessToNetwork(null)
            Log.w("A/NetworkRepair", "process network binding cleared")
        } catch (e: Throwable) {
            Log.w("A/NetworkRepair", "clearing network binding failed", e)
        }
    }

    /**
     * Diagnostic snapshot of all networks, marking the active and the bound one.
     */
    fun describeNetworks(): List<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return emptyList()
        }
        return try {
            val connectivity = Application.connectivity
            val active = connectivity.activeNetwork
            val bound = connectivity.boundNetworkForProcess
            // Every network is listed here, including VPN networks and networks without internet,
            // unlike the candidate filter. The bound flag comes from the system rather than from
            // the recorded field.
            listNetworks().map { network ->
                val flags = buildString {
                    if (network == active) append(" active")
                    if (network == bound) append(" bound")
                }
                describeNetwork(network, connectivity.getNetworkCapabilities(network)) + flags
            }
        } catch (e: Throwable) {
            Log.w("A/NetworkRepair", "network snapshot failed", e)
            emptyList()
        }
    }
}
