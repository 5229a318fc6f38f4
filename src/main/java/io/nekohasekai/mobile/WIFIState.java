package io.nekohasekai.mobile;

import go.Seq;

/**
 * Java handle to a Go WIFIState, made by Mobile.newWIFIState.
 */
public final class WIFIState implements Seq.Proxy {
  
  public final int refnum;
  
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  WIFIState(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
  
  static { Mobile.touch(); }
}
