/*
 * Gathers the static native entry points of a Go library bound through go.Seq, together with
 * private proxy classes that let Go-side objects be used as Java implementations of this package's
 * interfaces. Each proxy holds an integer refnum naming its Go object and registers itself with
 * Seq.trackGoRef when built. Its incRefnum calls Seq.incGoRef before the number goes back across
 * the boundary. Class initialization runs Seq.touch and then _init, so no native method here runs
 * before both finish; other classes reach that initialization by calling touch.
 */
package io.nekohasekai.mobile;

import go.Seq;

public abstract class Mobile {
  
  /**
   * The constructor is private, so the class is only a holder of static members and is never
   * instantiated.
   */
  private Mobile() {}
  
  /**
   * The body is empty; its effect is that any call forces this class to initialize. RoutePrefix
   * and Service call it from their static blocks so the static initializer below, with Seq.touch
   * and _init, has run before they touch native code.
   */
  public static void touch() {
    
  }
  
  /**
   * It is private and runs from the static initializer after Seq.touch, so nothing else calls it.
   */
  private static native void _init();
  
  /**
   * Like every public static native method here, it has no Java body: the String arguments go to
   * the native library and the result comes back as a String.
   */
  public static native String generateWarpConfig(String license, String previousDeviceId, String previousAccessToken);
  
  public static native String buildConfig(String config, String options);
  
  public static native String coreStamp();
  
  /**
   * Yields a Service for the given platform and handler; Service also has a public constructor
   * that takes the same two arguments.
   */
  public static native Service newService(PlatformInterface platformInterface, Handler handler);
  
  public static native WIFIState newWIFIState(String ssid, String bssid);
  
  public static native void parse(String configPath, String tempPath, boolean debug);
  
  public static native void redirectStderr(String path);
  
  public static native void registerLocalDNSTransport(LocalDNSTransport transport);
  
  public static native void setMemoryLimit(boolean enabled);
  
  public static native void setup(String basePath, String workingPath, String tempPath, boolean debug);
  
  public static native String version();
  
  // Java-side proxies for Go objects implementing the exported interfaces.
  private static final class proxyTunOptions implements Seq.Proxy, TunOptions {
    
    /**
     * The reference number of the Go object this proxy stands for; because it is final, one proxy
     * never switches objects.
     */
    public final int refnum;
    
    /**
     * Bumps the Go-side reference count for this refnum, tied to this proxy, and returns the
     * number so a caller can pass it to Go while the object stays alive.
     */
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    /**
     * Takes the refnum of an existing Go object; trackGoRef links this proxy to that reference so
     * the Go side can release it after the proxy is garbage collected.
     */
    proxyTunOptions(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
    
    /**
     * Every getter is native, so each call reads from the Go object; the proxy stores nothing but
     * refnum, and the list-valued options come back as StringIterator or RoutePrefixIterator
     * proxies.
     */
    public native boolean getAutoRoute();
    
    public native String getDNSServerAddress();
    
    public native StringIterator getExcludePackage();
    
    public native StringIterator getHTTPProxyBypassDomain();
    
    public native StringIterator getHTTPProxyMatchDomain();
    
    public native String getHTTPProxyServer();
    
    public native int getHTTPProxyServerPort();
    
    public native StringIterator getIncludePackage();
    
    public native RoutePrefixIterator getInet4Address();
    
    public native RoutePrefixIterator getInet4RouteAddress();
    
    public native RoutePrefixIterator getInet4RouteExcludeAddress();
    
    public native RoutePrefixIterator getInet4RouteRange();
    
    public native RoutePrefixIterator getInet6Address();
    
    public native RoutePrefixIterator getInet6RouteAddress();
    
    public native RoutePrefixIterator getInet6RouteExcludeAddress();
    
    public native RoutePrefixIterator getInet6RouteRange();
    
    public native int getMTU();
    
    public native boolean getStrictRoute();
    
    public native boolean isHTTPProxyEnabled();
  }
  
  private static final class proxyStringIterator implements Seq.Proxy, StringIterator {
    
    public final int refnum;
    
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyStringIterator(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
    
    /**
     * Both hasNext and next run on the Go object, so the iteration position lives there and not in
     * this proxy.
     */
    public native boolean hasNext();
    
    public native String next();
  }
  
  private static final class proxyRoutePrefixIterator implements Seq.Proxy, RoutePrefixIterator {
    
    public final int refnum;
    
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyRoutePrefixIterator(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
    
    public native boolean hasNext();
    
    /**
     * Returns a RoutePrefix, which is itself a proxy with its own refnum, not a plain string.
     */
    public native RoutePrefix next();
  }
  
  /**
   * Wraps a Go-side PlatformInterface; every method forwards to native code, including openTun,
   * which takes a TunOptions and returns an int.
   */
  private static final class proxyPlatformInterface implements Seq.Proxy, PlatformInterface {
    
    public final int refnum;
    
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyPlatformInterface(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
    
    public native void autoDetectInterfaceControl(int fd);
    
    public native void clearDNSCache();
    
    public native void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    
    public native int findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);
    
    public native NetworkInterfaceIterator getInterfaces();
    
    public native boolean includeAllNetworks();
    
    public native int openTun(TunOptions options);
    
    public native String packageNameByUid(int uid);
    
    public native WIFIState readWIFIState();
    
    public native void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    
    public native int uidByPackageName(String packageName);
    
    public native boolean underNetworkExtension();
    
    public native boolean usePlatformAutoDetectInterfaceControl();
    
    public native boolean usePlatformDefaultInterfaceMonitor();
    
    public native boolean usePlatformInterfaceGetter();
    
    public native boolean useProcFS();
    
    public native void writeLog(String message);
  }
  
  private static final class proxyNetworkInterfaceIterator implements Seq.Proxy, NetworkInterfaceIterator {
    
    public final int refnum;
    
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyNetworkInterfaceIterator(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
    
    public native boolean hasNext();
    
    /**
     * Unlike the NetworkInterfaceIterator interface, this next declares no UnknownHostException,
     * which Java allows for an implementing method.
     */
    public native NetworkInterface next();
  }
  
  /**
   * Lets a LocalDNSTransport implemented in Go be held in Java as an ordinary LocalDNSTransport.
   */
  private static final class proxyLocalDNSTransport implements Seq.Proxy, LocalDNSTransport {
    
    public final int refnum;
    
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyLocalDNSTransport(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
    
    public native void exchange(ExchangeContext ctx, byte[] message);
    
    public native void lookup(ExchangeContext ctx, String network, String domain);
    
    public native boolean raw();
  }
  
  private static final class proxyListener implements Seq.Proxy, Listener {
    
    public final int refnum;
    
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyListener(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
    
    public native void onMessage(String message);
  }
  
  private static final class proxyInterfaceUpdateListener implements Seq.Proxy, InterfaceUpdateListener {
    
    public final int refnum;
    
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyInterfaceUpdateListener(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
    
    public native void updateDefaultInterface(String interfaceName, int interfaceIndex);
  }
  
  private static final class proxyHandler implements Seq.Proxy, Handler {
    
    public final int refnum;
    
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyHandler(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
    
    public native void updateStatus(String status);
    
    public native void writeLog(String message);
  }
  
  private static final class proxyFunc implements Seq.Proxy, Func {
    
    public final int refnum;
    
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyFunc(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
    
    public native void invoke();
  }
  /**
   * These are compile-time int constants, so callers inline their values; Service.startWatch and
   * stopWatch take their command as an int.
   */
  public static final int CommandGroup = 5;
  public static final int CommandGroupInfoOnly = 13;
  public static final int CommandStatus = 1;
  // Loads the Go runtime before initializing the bound package.
  static { Seq.touch(); _init(); }
}
