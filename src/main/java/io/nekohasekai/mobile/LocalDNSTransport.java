/*
 * A DNS transport that is handed to Mobile.registerLocalDNSTransport and offers a byte-message
 * exchange and a name lookup.
 */
package io.nekohasekai.mobile;

public interface LocalDNSTransport {
  
  void exchange(ExchangeContext ctx, byte[] message);
  
  void lookup(ExchangeContext ctx, String network, String domain);
  
  boolean raw();
  
}
