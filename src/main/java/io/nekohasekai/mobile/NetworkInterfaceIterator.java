/*
 * An iterator over NetworkInterface values whose next may throw UnknownHostException.
 */
package io.nekohasekai.mobile;

import java.net.UnknownHostException;

public interface NetworkInterfaceIterator {
  
  boolean hasNext();
  
  NetworkInterface next() throws UnknownHostException;
  
}
