/*
 * The getters describe the wanted tun: MTU, addresses and routes per family as prefix iterators,
 * routes to exclude, one DNS server, packages to include or exclude, and an HTTP proxy. openTun
 * drains each iterator it uses into a list before building, because reading an iterator uses it
 * up.
 */
package io.nekohasekai.mobile;

/**
 * The tun device the core asks PlatformInterface.openTun for. Go implementations arrive as
 * proxyTunOptions.
 */
public interface TunOptions {
  
  boolean getAutoRoute();
  
  String getDNSServerAddress();
  
  StringIterator getExcludePackage();
  
  StringIterator getHTTPProxyBypassDomain();
  
  StringIterator getHTTPProxyMatchDomain();
  
  String getHTTPProxyServer();
  
  int getHTTPProxyServerPort();
  
  StringIterator getIncludePackage();
  
  RoutePrefixIterator getInet4Address();
  
  RoutePrefixIterator getInet4RouteAddress();
  
  RoutePrefixIterator getInet4RouteExcludeAddress();
  
  RoutePrefixIterator getInet4RouteRange();
  
  RoutePrefixIterator getInet6Address();
  
  RoutePrefixIterator getInet6RouteAddress();
  
  RoutePrefixIterator getInet6RouteExcludeAddress();
  
  RoutePrefixIterator getInet6RouteRange();
  
  int getMTU();
  
  boolean getStrictRoute();
  
  boolean isHTTPProxyEnabled();
  
}
