package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for gomobile's support class go.Seq, which no registry reached here serves. The real one
 * loads the Go library and counts references across the bridge; this one keeps the table of Go
 * handles that Java holds, so that a handle can be dropped.
 */
public final class Seq {

  private static final Map<Integer, Proxy> handles = new ConcurrentHashMap<>();

  private Seq() {}

  /** Makes sure the bridge is loaded; there is nothing to load here. */
  public static void touch() {}

  public static void trackGoRef(int refnum, Proxy proxy) {
    handles.put(refnum, proxy);
  }

  public static void incGoRef(int refnum, Proxy proxy) {
    handles.put(refnum, proxy);
  }

  public static void destroyRef(int refnum) {
    handles.remove(refnum);
  }

  /** A Java object that stands for a Go one. */
  public interface Proxy {
    int incRefnum();
  }
}
