/*
 * Nothing is proxied here. start only parses the config, opens a tun through the platform for each
 * inbound of type tun, and resolves each outbound's server once through the registered DNS
 * transport, writing the answer to the handler's log. The watches report whole-device TrafficStats
 * counts, and each group's first member as selected.
 */
package standin.core;

import android.net.TrafficStats;
import io.nekohasekai.mobile.ExchangeContext;
import io.nekohasekai.mobile.Handler;
import io.nekohasekai.mobile.Listener;
import io.nekohasekai.mobile.Mobile;
import io.nekohasekai.mobile.PlatformInterface;
import io.nekohasekai.mobile.Service;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * STAND-IN for the Go core's service (io.nekohasekai.mobile.Service): a Robolectric shadow that
 * opens the config's tun through the PlatformInterface, resolves the outbounds' servers through the
 * registered DNS transport, and serves the status and group watches.
 */
@Implements(Service.class)
public class ShadowCoreService {

  private static final Map<Integer, Object[]> made = new ConcurrentHashMap<>();

  /** Every core started, oldest first. */
  public static final List<ShadowCoreService> started = new CopyOnWriteArrayList<>();

  @RealObject private Service real;
  private volatile JSONObject config;
  public volatile boolean closed;
  /** The commands watched now, each with the thread that sends its messages. */
  public final Map<Integer, ScheduledExecutorService> watches = new ConcurrentHashMap<>();

  @Implementation
  protected static int __NewService(PlatformInterface platformInterface, Handler handler) {
    int refnum = ShadowMobile.nextRefnum();
    made.put(refnum, new Object[] {platformInterface, handler});
    return refnum;
  }

  private static List<JSONObject> objects(JSONArray array) {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      if (item != null) list.add(item);
    }
    return list;
  }

  @Implementation
  protected void start(String configText) throws JSONException {
    // Only a Service made through __NewService has parts here; start on any other refnum fails on
    // null parts.
    Object[] parts = made.get(real.refnum);
    PlatformInterface platform = (PlatformInterface) parts[0];
    Handler handler = (Handler) parts[1];
    config = new JSONObject(configText);
    started.add(this);
    for (JSONObject inbound : objects(config.optJSONArray("inbounds"))) {
      if ("tun".equals(inbound.optString("type"))) platform.openTun(new StandInTunOptions(inbound));
    }
    for (JSONObject outbound : objects(config.optJSONArray("outbounds"))) {
      String server = outbound.optString("server");
      // Outbounds without a server get no lookup and no log line, and before
      // registerLocalDNSTransport has run, no outbound gets one.
      if (server.isEmpty() || ShadowMobile.dnsTransport == null) continue;
      ExchangeContext context = ShadowExchangeContext.create();
      ShadowMobile.dnsTransport.lookup(context, "ip", server);
      ShadowExchangeContext answer = Shadow.extract(context);
      handler.writeLog("outbound/" + outbound.optString("tag") + ": " + server + " " + answer.describe());
    }
  }

  @Implementation
  protected void close() {
    closed = true;
    for (Integer command : watches.keySet()) stopWatch(command);
  }

  @Implementation
  protected void startWatch(int command, Listener listener) {
    if (command != Mobile.CommandStatus && command != Mobile.CommandGroupInfoOnly) {
      throw new IllegalArgumentException("unknown command " + command);
    }
    stopWatch(command);
    ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(task -> {
      Thread thread = new Thread(task, "core-watch-" + command);
      thread.setDaemon(true);
      return thread;
    });
    watches.put(command, sender);
    if (command == Mobile.CommandGroupInfoOnly) {
      sender.execute(() -> listener.onMessage(groups()));
      return;
    }
    long[] last = {TrafficStats.getTotalTxBytes(), TrafficStats.getTotalRxBytes()};
    sender.scheduleAtFixedRate(() -> {
      long tx = TrafficStats.getTotalTxBytes();
      long rx = TrafficStats.getTotalRxBytes();
      listener.onMessage(json("uplink", tx - last[0], "downlink", rx - last[1], "uplink-total", tx, "downlink-total", rx).toString());
      last[0] = tx;
      last[1] = rx;
    }, 1, 1, TimeUnit.SECONDS);
  }

  @Implementation
  protected void stopWatch(int command) {
    ScheduledExecutorService sender = watches.remove(command);
    if (sender != null) sender.shutdownNow();
  }

  /** The urltest and selector groups, each with its first outbound selected. */
  private String groups() {
    JSONArray groups = new JSONArray();
    for (JSONObject outbound : objects(config.optJSONArray("outbounds"))) {
      String type = outbound.optString("type");
      if (!type.equals("urltest") && !type.equals("selector")) continue;
      JSONArray members = outbound.optJSONArray("outbounds");
      String selected = members == null ? "" : members.optString(0);
      groups.put(json("tag", outbound.optString("tag"), "type", type, "selected", selected));
    }
    return groups.toString();
  }

  private static JSONObject json(Object... entries) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < entries.length; i += 2) map.put((String) entries[i], entries[i + 1]);
    return new JSONObject(map);
  }
}
