package io.nekohasekai.mobile;

import go.Seq;

/**
 * Java handle to a Go NetworkInterface, as NetworkInterfaceIterator.next() returns it.
 */
public final class NetworkInterface implements Seq.Proxy {
  
  public final int refnum;
  
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  NetworkInterface(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
  
  static { Mobile.touch(); }
}
