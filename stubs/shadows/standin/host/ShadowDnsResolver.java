/*
 * Each query runs on the caller's executor, after checking that the network is among the
 * ConnectivityManager's networks. A typed query filters this machine's lookup by address family.
 * rawQuery reads one question name and type from the wire message and builds the reply around it
 * by hand.
 */
package standin.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the platform resolver, which throws under Robolectric: it answers from this
 * machine's own resolver (java.net.InetAddress: localhost and the names in /etc/hosts), with rcode 3
 * for a name it cannot resolve and ENONET for a network the device does not have, calling back on
 * the given executor.
 */
@Implements(DnsResolver.class)
public class ShadowDnsResolver {

  private static final int ANY = -1;

  /**
   * The flags and the CancellationSignal are ignored here, whereas the platform resolver honours
   * cancellation.
   */
  @Implementation
  protected void query(Network network, String domain, int nsType, int flags, Executor executor,
      CancellationSignal cancel, DnsResolver.Callback<? super List<InetAddress>> callback) {
    executor.execute(() -> {
      if (unknown(network, callback)) return;
      try {
        callback.onAnswer(resolve(domain, nsType), 0);
      } catch (UnknownHostException e) {
        callback.onAnswer(Collections.emptyList(), 3);
      }
    });
  }

  @Implementation
  protected void query(Network network, String domain, int flags, Executor executor,
      CancellationSignal cancel, DnsResolver.Callback<? super List<InetAddress>> callback) {
    query(network, domain, ANY, flags, executor, cancel, callback);
  }

  /** Reads the question from the wire message and builds the answer message. */
  @Implementation
  protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
      CancellationSignal cancel, DnsResolver.Callback<? super byte[]> callback) {
    executor.execute(() -> {
      if (unknown(network, callback)) return;
      StringBuilder name = new StringBuilder();
      int pos = 12;
      for (int length; (length = query[pos] & 0xff) != 0; pos += length + 1) {
        if (name.length() > 0) name.append('.');
        name.append(new String(query, pos + 1, length, StandardCharsets.US_ASCII));
      }
      int questionEnd = pos + 5;
      int qtype = ((query[pos + 1] & 0xff) << 8) | (query[pos + 2] & 0xff);
      List<InetAddress> answers = new ArrayList<>();
      int rcode = 0;
      try {
        if (qtype == DnsResolver.TYPE_A || qtype == DnsResolver.TYPE_AAAA) answers = resolve(name.toString(), qtype);
      } catch (UnknownHostException e) {
        rcode = 3;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(query, 0, 2);
      out.write(0x80 | (query[2] & 0x01));
      out.write(0x80 | rcode);
      out.writeBytes(new byte[] {0, 1, 0, (byte) answers.size(), 0, 0, 0, 0});
      out.write(query, 12, questionEnd - 12);
      for (InetAddress address : answers) {
        byte[] data = address.getAddress();
        out.writeBytes(new byte[] {(byte) 0xc0, 12, 0, (byte) qtype, 0, 1, 0, 0, 0, 60, 0, (byte) data.length});
        out.writeBytes(data);
      }
      callback.onAnswer(out.toByteArray(), rcode);
    });
  }

  private static List<InetAddress> resolve(String domain, int nsType) throws UnknownHostException {
    List<InetAddress> found = new ArrayList<>();
    for (InetAddress address : InetAddress.getAllByName(domain)) {
      if (nsType == ANY || (nsType == DnsResolver.TYPE_A) == (address instanceof Inet4Address)) found.add(address);
    }
    return found;
  }

  private static boolean unknown(Network network, DnsResolver.Callback<?> callback) {
    Context context = RuntimeEnvironment.getApplication();
    Network[] networks = context.getSystemService(ConnectivityManager.class).getAllNetworks();
    if (Arrays.asList(networks).contains(network)) return false;
    callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM,
        new ErrnoException("resolv", OsConstants.ENONET)));
    return true;
  }
}
