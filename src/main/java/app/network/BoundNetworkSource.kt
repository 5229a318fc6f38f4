package app.network

import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * The network that NetworkMonitor follows; DNS queries wait here until there is one.
 */
object BoundNetworkSource {

    private val network = MutableStateFlow<Network?>(null)

    fun update(value: Network?) {
        network.value = value
    }

    // Only the network that is followed now is replaced; a loss of an older one changes nothing.
    fun lost(value: Network, next: Network?) {
        network.compareAndSet(value, next)
    }

    suspend fun awaitNetwork(): Network = network.filterNotNull().first()
}
