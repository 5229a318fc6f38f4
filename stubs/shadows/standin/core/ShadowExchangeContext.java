/*
 * Answers are only recorded, the last call of each kind winning. The onCancel callback is kept but
 * not called here, and describe reports a rawSuccess answer as no answer.
 */
package standin.core;

import io.nekohasekai.mobile.ExchangeContext;
import io.nekohasekai.mobile.Func;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the Go core's side of one DNS exchange: records what the transport answered, so
 * that the core reads it.
 */
@Implements(ExchangeContext.class)
public class ShadowExchangeContext {

  public volatile String success;
  public volatile byte[] raw;
  public volatile Integer rcode;
  public volatile Integer errno;
  public volatile Func cancel;

  public static ExchangeContext create() {
    return ShadowMobile.handle(ExchangeContext.class);
  }

  @Implementation
  protected void success(String result) {
    success = result;
  }

  @Implementation
  protected void rawSuccess(byte[] result) {
    raw = result;
  }

  @Implementation
  protected void errorCode(int code) {
    rcode = code;
  }

  @Implementation
  protected void errnoCode(int code) {
    errno = code;
  }

  @Implementation
  protected void onCancel(Func callback) {
    cancel = callback;
  }

  String describe() {
    if (success != null) return "resolved to " + success.replace('\n', ' ');
    if (rcode != null) return "failed with rcode " + rcode;
    if (errno != null) return "failed with errno " + errno;
    return "got no answer";
  }
}
