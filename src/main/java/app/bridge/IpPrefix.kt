/*
 * Converts a core route prefix into an Android IpPrefix by resolving its address text.
 */
package app.bridge

import android.net.IpPrefix
import io.nekohasekai.mobile.RoutePrefix
import java.net.InetAddress

fun RoutePrefix.toIpPrefix(): IpPrefix {
    return IpPrefix(InetAddress.getByName(address()), prefix())
}
