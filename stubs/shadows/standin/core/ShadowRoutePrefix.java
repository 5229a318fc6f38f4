package standin.core;

import io.nekohasekai.mobile.RoutePrefix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** STAND-IN for the Go core's RoutePrefix: an address and a prefix length. */
@Implements(RoutePrefix.class)
public class ShadowRoutePrefix {

  private String address;
  private int prefix;

  /** A prefix as the core makes it from "address/length". */
  public static RoutePrefix of(String cidr) {
    RoutePrefix routePrefix = new RoutePrefix();
    ShadowRoutePrefix shadow = Shadow.extract(routePrefix);
    int slash = cidr.indexOf('/');
    shadow.address = cidr.substring(0, slash);
    shadow.prefix = Integer.parseInt(cidr.substring(slash + 1));
    return routePrefix;
  }

  @Implementation
  protected static int __New() {
    return ShadowMobile.nextRefnum();
  }

  @Implementation
  protected String address() {
    return address;
  }

  @Implementation
  protected int prefix() {
    return prefix;
  }
}
