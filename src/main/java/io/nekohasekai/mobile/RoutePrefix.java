/*
 * A Java proxy for a route prefix held by Go: address, mask, prefix and string are all read by
 * native calls on the object named by refnum, and toString returns string().
 */
package io.nekohasekai.mobile;

import go.Seq;

import java.util.Arrays;

public final class RoutePrefix implements Seq.Proxy {
  
  public final int refnum;
  
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  RoutePrefix(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
  
  /**
   * Asks Go for a new object through __New and then tracks it, unlike the package-private
   * constructor, which adopts an existing refnum.
   */
  public RoutePrefix() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  public native String address();
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof RoutePrefix)) {
      return false;
    }
    RoutePrefix that = (RoutePrefix)o;
    return true;
  }
  
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }
  
  public native String mask();
  
  public native int prefix();
  
  public native String string();
  
  @Override public String toString() {
    return string();
  }
  static { Mobile.touch(); }
}
