/*
 * A Java handle on a Go service object. It is created from a PlatformInterface and a Handler, then
 * driven by native calls: start with a config, query groups and stats, select an outbound in a
 * group, run urlTest, watch commands through a Listener, and close. The only Java state is refnum.
 */
package io.nekohasekai.mobile;

import go.Seq;

import java.util.Arrays;

public final class Service implements Seq.Proxy {
  
  public final int refnum;
  
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  /**
   * Adopts an existing Go object by refnum instead of creating one, as the public constructor
   * does.
   */
  Service(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
  
  public Service(PlatformInterface platformInterface, Handler handler) {
    this.refnum = __NewService(platformInterface, handler);
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewService(PlatformInterface platformInterface, Handler handler);
  
  public native void close();
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Service)) {
      return false;
    }
    Service that = (Service)o;
    return true;
  }
  
  public native String groups(boolean infoOnly);
  
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }
  
  public native void selectOutbound(String groupTag, String outboundTag);
  
  public native void start(String config);
  
  public native void startWatch(int command, Listener listener);
  
  public native String stats();
  
  public native void stopWatch(int command);
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Service").append("{");
    b.append("}");
    return b.toString();
  }
  
  public native void urlTest(String groupTag);
  static { Mobile.touch(); }
}
