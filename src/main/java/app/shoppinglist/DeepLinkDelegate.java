package app.shoppinglist;

import com.airbnb.deeplinkdispatch.BaseDeepLinkDelegate;
import com.dalnetia.vtex.deeplink.DeepLinkRouterRegistry;

import java.util.Arrays;

/** Delegate that allows us to register router objects. */
public final class DeepLinkDelegate extends BaseDeepLinkDelegate {

  /** See {@link BaseDeepLinkDelegate} */
  public DeepLinkDelegate(DeepLinkRouterRegistry registry) {
    // Wraps the single registry in a one-element list for the base class.
    super(Arrays.asList(registry));
  }
}
