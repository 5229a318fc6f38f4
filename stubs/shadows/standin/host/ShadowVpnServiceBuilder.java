package standin.host;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN for the tun device, which Robolectric has none of: establish() returns the descriptor of
 * a plain file that stands for the tun, and keeps the builder's configuration.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

  /** What the last established tun was configured with. */
  public static volatile VpnConfig lastConfig;

  @RealObject private VpnService.Builder builder;

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
    config.addresses = new ArrayList<>(ReflectionHelpers.<List<LinkAddress>>getField(builder, "mAddresses"));
    config.routes = new ArrayList<>(ReflectionHelpers.<List<RouteInfo>>getField(builder, "mRoutes"));
    lastConfig = config;
    File tun = File.createTempFile("tun", null);
    tun.deleteOnExit();
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
  }
}
