/*
 * The methods let the core open the tun, protect sockets, find connection owners, map packages to
 * uids and back, read Wi-Fi state and write log lines. The boolean use and under methods tell the
 * core which jobs the platform takes on, such as watching the default interface or listing
 * interfaces, so it knows which of the other methods it may call.
 */
package io.nekohasekai.mobile;

/**
 * What the core asks of the platform. It is given to newService together with a Handler.
 */
public interface PlatformInterface {
  
  void autoDetectInterfaceControl(int fd);
  
  void clearDNSCache();
  
  void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
  
  int findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);
  
  NetworkInterfaceIterator getInterfaces();
  
  boolean includeAllNetworks();
  
  int openTun(TunOptions options);
  
  String packageNameByUid(int uid);
  
  WIFIState readWIFIState();
  
  void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
  
  int uidByPackageName(String packageName);
  
  boolean underNetworkExtension();
  
  boolean usePlatformAutoDetectInterfaceControl();
  
  boolean usePlatformDefaultInterfaceMonitor();
  
  boolean usePlatformInterfaceGetter();
  
  boolean useProcFS();
  
  void writeLog(String message);
  
}
