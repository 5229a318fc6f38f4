package io.nekohasekai.mobile;

import go.Seq;

/**
 * Java handle to the Go object that one DNS exchange answers through. A LocalDNSTransport reports
 * exactly one outcome: success, rawSuccess, errorCode or errnoCode.
 */
public final class ExchangeContext implements Seq.Proxy {
  
  public final int refnum;
  
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  ExchangeContext(int refnum) { this.refnum = refnum;Seq.trackGoRef(refnum, this); }
  
  public native void errnoCode(int code);
  
  public native void errorCode(int code);
  
  /**
   * The callback runs when the Go side cancels the exchange.
   */
  public native void onCancel(Func callback);
  
  public native void rawSuccess(byte[] result);
  
  /**
   * Takes the resolved addresses, one a line.
   */
  public native void success(String result);
  
  static { Mobile.touch(); }
}
