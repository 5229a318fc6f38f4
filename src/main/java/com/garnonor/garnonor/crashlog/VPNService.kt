/*
 * A VpnService that is also the core's PlatformInterface. Android's start, bind, destroy and
 * revoke calls go to a BoxService built with this object, while the core calls back here to open
 * the tun, protect sockets, log and map uids to packages. openTun turns TunOptions into a
 * VpnService.Builder, hands the established descriptor to BoxService and gives the core its raw
 * fd. The checks here fail through error(), with messages beginning "android:".
 */
package com.garnonor.garnonor.crashlog

import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import app.bridge.toIpPrefix
import com.garnonor.garnonor.Application
import io.nekohasekai.mobile.InterfaceUpdateListener
import io.nekohasekai.mobile.Mobile
import io.nekohasekai.mobile.NetworkInterface
import io.nekohasekai.mobile.NetworkInterfaceIterator
import io.nekohasekai.mobile.PlatformInterface
import io.nekohasekai.mobile.RoutePrefix
import io.nekohasekai.mobile.RoutePrefixIterator
import io.nekohasekai.mobile.StringIterator
import io.nekohasekai.mobile.TunOptions
import io.nekohasekai.mobile.WIFIState
import java.net.InetAddress
import java.net.InetSocketAddress

class VPNService : VpnService(), PlatformInterface {

    /**
     * BoxService gets this object for both of its parameters.
     */
    private val service = BoxService(this, this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        service.onStartCommand(intent, flags, startId)

    // The system binds with VpnService's own action; everyone else gets BoxService's binder.
    override fun onBind(intent: Intent): IBinder? {
        if (intent.action == SERVICE_INTERFACE) return super.onBind(intent)
        return service.onBind(intent)
    }

    override fun onDestroy() {
        service.onDestroy()
        super.onDestroy()
    }

    /**
     * super is not called, so what happens on revoke is left to BoxService.onRevoke.
     */
    override fun onRevoke() {
        service.onRevoke()
    }

    override fun openTun(options: TunOptions): Int {
        // prepare returns an Intent while the user has not allowed the VPN, so a non-null result
        // means no permission.
        if (prepare(this) != null) error("android: missing vpn permission")
        val builder = Builder().setSession("Garnonor").setMtu(options.mtu)
        // Each iterator is drained once into a list; these lists are read again below for the
        // per-family route check.
        val inet4 = options.inet4Address.toList()
        val inet6 = options.inet6Address.toList()
        (inet4 + inet6).forEach {
            builder.addAddress(InetAddress.getByName(it.address()), it.prefix())
        }
        if (options.autoRoute) {
            // A family with an address routes its own routes, or without them all of it, through the tun.
            listOf(
                Triple(inet4, options.inet4RouteAddress.toList(), "0.0.0.0"),
                Triple(inet6, options.inet6RouteAddress.toList(), "::"),
            ).filter { it.first.isNotEmpty() }.forEach { (_, routes, any) ->
                if (routes.isEmpty()) builder.addRoute(InetAddress.getByName(any), 0)
                routes.forEach {
                    val prefix = it.toIpPrefix()
                    builder.addRoute(prefix.address, prefix.prefixLength)
                }
            }
            // excludeRoute exists only from Android 13; on older versions the exclusions are
            // dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                (options.inet4RouteExcludeAddress.toList() + options.inet6RouteExcludeAddress.toList())
                    .forEach { builder.excludeRoute(it.toIpPrefix()) }
            }
        }
        builder.addDnsServer(InetAddress.getByName(options.dnsServerAddress))
        // A package that is not installed makes the Builder throw, and runCatching skips it. Once
        // any allowed package is added, the Builder rejects disallowed ones and those are skipped
        // too, so the include list wins.
        options.includePackage.toList().forEach { runCatching { builder.addAllowedApplication(it) } }
        options.excludePackage.toList().forEach { runCatching { builder.addDisallowedApplication(it) } }
        if (options.isHTTPProxyEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy(options.httpProxyServer, options.httpProxyServerPort))
        }
        // establish returns null when the app is not prepared or the VPN was revoked.
        val descriptor = builder.establish() ?: error("android: the application is not prepared or is revoked")
        // BoxService keeps the ParcelFileDescriptor; the core gets only its integer fd.
        service.setTunDescriptor(descriptor)
        return descriptor.fd
    }

    override fun writeLog(message: String) = service.emitLog(message)

    override fun autoDetectInterfaceControl(fd: Int) {
        // A protected socket bypasses the VPN, so the core's own outbound traffic does not loop
        // back into the tun.
        if (!protect(fd)) error("android: protect socket $fd failed")
    }

    override fun clearDNSCache() {}

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): Int {
        // getConnectionOwnerUid exists only from Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) error("android: connection owner needs Android 10")
        return Application.connectivity.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort),
        )
    }

    /**
     * Under a shared uid several packages match, and the first is returned.
     */
    override fun packageNameByUid(uid: Int): String =
        Application.packageManager.getPackagesForUid(uid)?.firstOrNull() ?: error("android: no package for uid $uid")

    /**
     * An unknown package throws NameNotFoundException, which reaches the caller.
     */
    override fun uidByPackageName(packageName: String): Int =
        Application.packageManager.getApplicationInfo(packageName, 0).uid

    override fun readWIFIState(): WIFIState? {
        @Suppress("DEPRECATION")
        val info = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager).connectionInfo ?: return null
        // The SSID arrives in quotes, so "\"Home\"" becomes Home.
        return Mobile.newWIFIState(info.ssid.removeSurrounding("\""), info.bssid)
    }

    // The core watches the default interface and lists interfaces itself.
    override fun usePlatformDefaultInterfaceMonitor() = false

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {}

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {}

    override fun usePlatformInterfaceGetter() = false

    /**
     * Returns an iterator with no elements.
     */
    override fun getInterfaces(): NetworkInterfaceIterator = object : NetworkInterfaceIterator {
        override fun hasNext() = false

        override fun next(): NetworkInterface = throw NoSuchElementException()
    }

    override fun usePlatformAutoDetectInterfaceControl() = true

    override fun includeAllNetworks() = false

    override fun underNetworkExtension() = false

    // /proc/net is closed to apps from Android 10.
    override fun useProcFS() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * hasNext and next advance the iterator, so each one can be read this way only once.
     */
    private fun RoutePrefixIterator.toList(): List<RoutePrefix> =
        mutableListOf<RoutePrefix>().also { while (hasNext()) it.add(next()) }

    private fun StringIterator.toList(): List<String> =
        mutableListOf<String>().also { while (hasNext()) it.add(next()) }
}
