/*
 * An iterator over String values, which TunOptions returns for its package and domain lists.
 */
package io.nekohasekai.mobile;

public interface StringIterator {
  
  boolean hasNext();
  
  String next();
  
}
