/*
 * Forwards an incoming deep link to its handler and then closes. onCreate builds a
 * DeepLinkDelegate over the router registry, dispatches from this activity, and finishes at once,
 * so it never shows a screen of its own.
 */
package com.dalnetia.vtex.activities;

import android.app.Activity;
import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLinkHandler;
import com.dalnetia.vtex.deeplink.DeepLinkRouter;
import com.dalnetia.vtex.deeplink.DeepLinkRouterRegistry;

import app.shoppinglist.DeepLinkDelegate;

@DeepLinkHandler(DeepLinkRouter.class)
public class DeepLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeepLinkDelegate delegate = new DeepLinkDelegate(new DeepLinkRouterRegistry());
        delegate.dispatchFrom(this);
        finish();
    }
}
