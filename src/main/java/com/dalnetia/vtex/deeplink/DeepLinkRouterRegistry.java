package com.dalnetia.vtex.deeplink;

import com.airbnb.deeplinkdispatch.DeepLinkEntry;
import com.airbnb.deeplinkdispatch.Parser;

/**
 * The registry that DeepLinkDelegate dispatches through: the URI templates of DeepLinkRouter, as
 * DeepLinkDispatch's processor generates them into DeepLinkRouterLoader.
 */
public final class DeepLinkRouterRegistry implements Parser {

    private final Parser loader = new DeepLinkRouterLoader();

    @Override
    public DeepLinkEntry parseUri(String uri) {
        return loader.parseUri(uri);
    }
}
