/*
 * Receives log messages and status updates, each passed as a single String.
 */
package io.nekohasekai.mobile;

public interface Handler {
  
  void writeLog(String message);
  
  void updateStatus(String status);
  
}
