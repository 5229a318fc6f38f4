/*
 * No Go library is loaded. setup, setMemoryLimit and registerLocalDNSTransport only store their
 * arguments in static fields, and redirectStderr only creates the file. coreStamp gives a fixed
 * text, parse only checks that the file holds a JSON object, and buildConfig sets the options'
 * top-level keys over the config's.
 */
package standin.core;

import io.nekohasekai.mobile.Handler;
import io.nekohasekai.mobile.LocalDNSTransport;
import io.nekohasekai.mobile.Mobile;
import io.nekohasekai.mobile.PlatformInterface;
import io.nekohasekai.mobile.Service;
import io.nekohasekai.mobile.WIFIState;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * STAND-IN for the Go core (the gomobile library behind io.nekohasekai.mobile), which can't be had
 * here: a Robolectric shadow that replaces Mobile's natives, each computing from its input.
 */
@Implements(Mobile.class)
public class ShadowMobile {

  private static final AtomicInteger refnums = new AtomicInteger(1);

  /** The base, working and temp folders that setup was given. */
  public static volatile String[] folders;

  public static volatile LocalDNSTransport dnsTransport;

  public static volatile boolean memoryLimit;

  static int nextRefnum() {
    return refnums.getAndIncrement();
  }

  static <T> T handle(Class<T> type) {
    return ReflectionHelpers.callConstructor(type, ClassParameter.from(int.class, nextRefnum()));
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Implementation
  protected static void _init() {}

  @Implementation
  protected static void setup(String basePath, String workingPath, String tempPath, boolean debug) {
    folders = new String[] {basePath, workingPath, tempPath};
  }

  @Implementation
  protected static void redirectStderr(String path) throws IOException {
    new FileOutputStream(path, true).close();
  }

  /** The config, or the text of the file it names, with the options' entries put into it. */
  @Implementation
  protected static String buildConfig(String config, String options) throws IOException, JSONException {
    File file = new File(config);
    JSONObject built = new JSONObject(file.isFile() ? read(file) : config);
    JSONObject extra = new JSONObject(options);
    for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
      String key = keys.next();
      built.put(key, extra.get(key));
    }
    return built.toString();
  }

  @Implementation
  protected static void parse(String configPath, String tempPath, boolean debug) throws Exception {
    File file = new File(configPath);
    if (!file.isFile()) throw new Exception("open " + configPath + ": no such file or directory");
    new JSONObject(read(file));
  }

  @Implementation
  protected static String coreStamp() {
    return "stand-in core";
  }

  @Implementation
  protected static Service newService(PlatformInterface platformInterface, Handler handler) {
    return new Service(platformInterface, handler);
  }

  @Implementation
  protected static void registerLocalDNSTransport(LocalDNSTransport transport) {
    dnsTransport = transport;
  }

  @Implementation
  protected static void setMemoryLimit(boolean enabled) {
    memoryLimit = enabled;
  }

  @Implementation
  protected static WIFIState newWIFIState(String ssid, String bssid) {
    return handle(WIFIState.class);
  }
}
