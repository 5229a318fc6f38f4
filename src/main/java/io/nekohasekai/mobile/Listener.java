/*
 * A single-method callback that delivers one String message; Service.startWatch accepts one.
 */
package io.nekohasekai.mobile;

public interface Listener {
  
  void onMessage(String message);
  
}
