/*
 * Exercises LocalResolver under Robolectric. Each test hands lookup or exchange a
 * ShadowExchangeContext and reads back what the resolver stored in it: the success text, rcode,
 * raw answer bytes or errno. The resolver's network comes either from BoundNetworkSource or from
 * the network NetworkMonitor follows, so each test sets one of them first. The After hook shuts
 * the monitor down and clears the bound network, so one test's network does not carry into the
 * next.
 */
package app.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.system.OsConstants
import com.garnonor.garnonor.addNetwork
import io.nekohasekai.mobile.ExchangeContext
import network.NetworkMonitor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import standin.core.ShadowExchangeContext
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocalResolverTest {

    /**
     * The first network Robolectric's ConnectivityManager reports by default. It is read when the
     * test instance is built, which is before any test clears the list.
     */
    private val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!.allNetworks.first()

    @After
    fun forget() {
        NetworkMonitor.shutdown()
        BoundNetworkSource.update(null)
    }

    /**
     * Returns the context's shadow right after the resolver call returns, so the assertions rely
     * on the result already being stored by then.
     */
    private fun answer(query: (ExchangeContext) -> Unit): ShadowExchangeContext {
        val context = ShadowExchangeContext.create()
        query(context)
        return Shadow.extract(context)
    }

    @Test
    fun lookupAnswersAddressesOrRcode() {
        BoundNetworkSource.update(network)
        assertEquals("127.0.0.1", answer { LocalResolver.lookup(it, "ip4", "localhost") }.success)
        // A name that cannot be resolved is answered with rcode 3 instead of an address.
        assertEquals(3, answer { LocalResolver.lookup(it, "ip", "nothing.invalid") }.rcode)
    }

    @Test
    fun lookupsGoOverANetworkStillUpWhenTheFollowedOneIsLost() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).clearAllNetworks()
        // This is the same capability pair that connectWifi adds to the Wi-Fi network.
        val internet = intArrayOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
        addNetwork(11, NetworkCapabilities.TRANSPORT_CELLULAR, *internet)
        // The monitor starts while only cellular exists. Wi-Fi appears afterwards and is announced
        // through the single registered callback.
        NetworkMonitor.start()
        val wifi = addNetwork(12, NetworkCapabilities.TRANSPORT_WIFI, *internet)
        shadowOf(connectivity).networkCallbacks.single().onAvailable(wifi)
        // Wi-Fi is removed before onLost fires, so when the monitor reacts, only cellular is still
        // up.
        shadowOf(connectivity).removeNetwork(wifi)
        shadowOf(connectivity).networkCallbacks.single().onLost(wifi)
        // The lookup runs off the test thread with a five-second bound, so a lookup stuck on the
        // lost network fails by timeout instead of hanging the test.
        val lookup = CompletableFuture.supplyAsync { answer { LocalResolver.lookup(it, "ip4", "localhost") }.success }
        assertEquals("127.0.0.1", lookup.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun rawExchangeAnswersTheWireQuestion() {
        BoundNetworkSource.update(network)
        val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 9) + "localhost".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        val raw = answer { LocalResolver.exchange(it, query) }.raw
        // The answer echoes the query's first byte, and its last four bytes are the address
        // 127.0.0.1.
        assertEquals(0x12, raw[0].toInt())
        assertEquals(0x81, raw[2].toInt() and 0xff)
        assertEquals(1, raw[7].toInt())
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), raw.copyOfRange(raw.size - 4, raw.size))
    }

    @Test
    fun errnoOfALostNetworkReachesTheCore() {
        // Id 99 was never added to the shadow ConnectivityManager. Both lookup and exchange must
        // report ENONET as the errno instead of an answer or rcode.
        BoundNetworkSource.update(ShadowNetwork.newInstance(99))
        assertEquals(OsConstants.ENONET, answer { LocalResolver.lookup(it, "ip6", "localhost") }.errno)
        assertTrue(answer { LocalResolver.exchange(it, byteArrayOf(0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1)) }.errno == OsConstants.ENONET)
    }
}
