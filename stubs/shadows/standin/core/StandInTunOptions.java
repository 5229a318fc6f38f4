/*
 * Maps a tun inbound's JSON onto the TunOptions getters, which reread it on every call. Address
 * lists are split into IPv4 and IPv6 by whether an entry contains a colon. A missing
 * "platform.http_proxy" object reads as an empty one, so the proxy getters give false, empty
 * strings and zero.
 */
package standin.core;

import io.nekohasekai.mobile.RoutePrefix;
import io.nekohasekai.mobile.RoutePrefixIterator;
import io.nekohasekai.mobile.StringIterator;
import io.nekohasekai.mobile.TunOptions;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the Go core's tun options, read from the config's tun inbound: "mtu", "address",
 * "auto_route", "strict_route", "route_address", "route_exclude_address", "include_package",
 * "exclude_package" and "platform.http_proxy". The DNS server is the host after the first IPv4
 * address.
 */
final class StandInTunOptions implements TunOptions {

  private final JSONObject inbound;
  private final JSONObject proxy;

  StandInTunOptions(JSONObject inbound) {
    this.inbound = inbound;
    JSONObject platform = inbound.optJSONObject("platform");
    JSONObject httpProxy = platform == null ? null : platform.optJSONObject("http_proxy");
    this.proxy = httpProxy == null ? new JSONObject() : httpProxy;
  }

  private static List<String> strings(JSONObject object, String key) {
    List<String> list = new ArrayList<>();
    JSONArray array = object.optJSONArray(key);
    for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
    return list;
  }

  private static StringIterator iterate(List<String> values) {
    Iterator<String> it = values.iterator();
    return new StringIterator() {
      @Override public boolean hasNext() { return it.hasNext(); }
      @Override public String next() { return it.next(); }
    };
  }

  private RoutePrefixIterator prefixes(String key, boolean inet6) {
    List<String> values = new ArrayList<>();
    for (String cidr : strings(inbound, key)) if (cidr.contains(":") == inet6) values.add(cidr);
    Iterator<String> it = values.iterator();
    return new RoutePrefixIterator() {
      @Override public boolean hasNext() { return it.hasNext(); }
      @Override public RoutePrefix next() { return ShadowRoutePrefix.of(it.next()); }
    };
  }

  @Override public int getMTU() { return inbound.optInt("mtu", 9000); }
  @Override public boolean getAutoRoute() { return inbound.optBoolean("auto_route"); }
  @Override public boolean getStrictRoute() { return inbound.optBoolean("strict_route"); }
  @Override public RoutePrefixIterator getInet4Address() { return prefixes("address", false); }
  @Override public RoutePrefixIterator getInet6Address() { return prefixes("address", true); }
  @Override public RoutePrefixIterator getInet4RouteAddress() { return prefixes("route_address", false); }
  @Override public RoutePrefixIterator getInet6RouteAddress() { return prefixes("route_address", true); }
  @Override public RoutePrefixIterator getInet4RouteExcludeAddress() { return prefixes("route_exclude_address", false); }
  @Override public RoutePrefixIterator getInet6RouteExcludeAddress() { return prefixes("route_exclude_address", true); }
  @Override public RoutePrefixIterator getInet4RouteRange() { return prefixes("route_address", false); }
  @Override public RoutePrefixIterator getInet6RouteRange() { return prefixes("route_address", true); }
  @Override public StringIterator getIncludePackage() { return iterate(strings(inbound, "include_package")); }
  @Override public StringIterator getExcludePackage() { return iterate(strings(inbound, "exclude_package")); }
  @Override public boolean isHTTPProxyEnabled() { return proxy.optBoolean("enabled"); }
  @Override public String getHTTPProxyServer() { return proxy.optString("server"); }
  @Override public int getHTTPProxyServerPort() { return proxy.optInt("server_port"); }
  @Override public StringIterator getHTTPProxyBypassDomain() { return iterate(strings(proxy, "bypass_domain")); }
  @Override public StringIterator getHTTPProxyMatchDomain() { return iterate(strings(proxy, "match_domain")); }

  @Override
  public String getDNSServerAddress() {
    RoutePrefixIterator addresses = getInet4Address();
    if (!addresses.hasNext()) return "";
    String[] octets = addresses.next().address().split("\\.");
    octets[3] = String.valueOf(Integer.parseInt(octets[3]) + 1);
    return String.join(".", octets);
  }
}
