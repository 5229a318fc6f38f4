/*
 * An iterator that yields RoutePrefix proxies, which TunOptions returns for its address and route
 * lists.
 */
package io.nekohasekai.mobile;

public interface RoutePrefixIterator {
  
  boolean hasNext();
  
  RoutePrefix next();
  
}
