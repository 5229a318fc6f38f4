/*
 * A callback that receives an interface name and an integer index together in one call.
 */
package io.nekohasekai.mobile;

public interface InterfaceUpdateListener {
  
  void updateDefaultInterface(String interfaceName, int interfaceIndex);
  
}
