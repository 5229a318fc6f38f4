/*
 * A callback with no arguments and no result, also implemented by Mobile's proxyFunc.
 */
package io.nekohasekai.mobile;

public interface Func {
  
  void invoke();
  
}
