/*
 * Checks that NetworkRepair binds the process to a non-VPN network with internet, preferring a
 * validated one. When the bound network is lost, its network callback rebinds to the next
 * candidate. Once no candidate is left, the process is unbound, the callback is unregistered and
 * bindToNonVpnNetwork returns null.
 */
package app.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.garnonor.garnonor.addNetwork as add
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkRepairTest {

    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

    @Test
    fun bindsToTheValidatedNonVpnNetworkAndRebindsWhenItIsLost() {
        shadowOf(connectivity).clearAllNetworks()
        val internet = NetworkCapabilities.NET_CAPABILITY_INTERNET
        val cellular = add(11, NetworkCapabilities.TRANSPORT_CELLULAR, internet)
        val wifi = add(12, NetworkCapabilities.TRANSPORT_WIFI, internet, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The VPN is validated too but must be passed over. The ethernet network lacks the
        // internet capability, so it is no candidate either.
        add(13, NetworkCapabilities.TRANSPORT_VPN, internet, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        add(14, NetworkCapabilities.TRANSPORT_ETHERNET)

        // The answer is the id, transport and capabilities. describeNetworks appends "bound" to
        // the bound network's entry, which is second here.
        assertEquals("12 wifi internet validated", NetworkRepair.bindToNonVpnNetwork())
        assertEquals(wifi, connectivity.boundNetworkForProcess)
        assertEquals("12 wifi internet validated bound", NetworkRepair.describeNetworks()[1])

        shadowOf(connectivity).removeNetwork(wifi)
        shadowOf(connectivity).networkCallbacks.single().onLost(wifi)
        // Losing Wi-Fi falls back to cellular even though cellular is not validated.
        assertEquals(cellular, connectivity.boundNetworkForProcess)

        shadowOf(connectivity).removeNetwork(cellular)
        shadowOf(connectivity).networkCallbacks.single().onLost(cellular)
        assertNull(connectivity.boundNetworkForProcess)
        assertEquals(0, shadowOf(connectivity).networkCallbacks.size)
        assertNull(NetworkRepair.bindToNonVpnNetwork())
    }
}
