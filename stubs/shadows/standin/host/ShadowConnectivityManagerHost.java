package standin.host;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * STAND-IN for what the device's connectivity service does and Robolectric's does not: a callback
 * registered for a request hears at once of each network that already satisfies it.
 */
@Implements(ConnectivityManager.class)
public class ShadowConnectivityManagerHost extends ShadowConnectivityManager {

  @Implementation
  @Override
  protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
    super.registerNetworkCallback(request, callback, handler);
    for (Network network : getAllNetworks()) {
      NetworkCapabilities capabilities = getNetworkCapabilities(network);
      if (capabilities != null && request.canBeSatisfiedBy(capabilities)) callback.onAvailable(network);
    }
  }
}
