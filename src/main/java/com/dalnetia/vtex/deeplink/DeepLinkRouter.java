/*
 * Maps store web URLs to Intents for Main that carry only the link's type, as an enum name.
 * DeepLinkDispatch puts the matched URI, the IS_DEEP_LINK flag and each template placeholder into
 * the Intent's extras, and getDeepLinkFromIntent rebuilds a CustomDeepLink from the type, the URI
 * and the whole extras bundle.
 */
package com.dalnetia.vtex.deeplink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.airbnb.deeplinkdispatch.DeepLinkModule;
import com.dalnetia.vtex.Main;

/**
 * The store's web links that open in the app. DeepLinkDispatch's processor builds the registry of
 * these templates; each handler starts Main, and Main reads the link back with
 * getDeepLinkFromIntent.
 */
@DeepLinkModule
public class DeepLinkRouter {

    /**
     * These keys equal the template placeholders, so each one reads a captured path segment from
     * the extras. For example, "/coleccion/12/verano" gives collectionId "12" and collectionName
     * "verano".
     */
    static final String PRODUCT_LINK = "productLink";
    static final String COLLECTION_ID = "collectionId";
    static final String COLLECTION_NAME = "collectionName";
    static final String CATEGORY_ID = "categoryId";

    private static final String EXTRA_TYPE = "deep_link_type";

    @DeepLink("https://www.examplestore.example/{productLink}/p")
    public static Intent intentForProduct(Context context) {
        return intentForMain(context, CustomDeepLink.Type.PRODUCT_LINK);
    }

    @DeepLink("https://www.examplestore.example/busca")
    public static Intent intentForSearch(Context context) {
        return intentForMain(context, CustomDeepLink.Type.SEARCH);
    }

    @DeepLink("https://www.examplestore.example/coleccion/{collectionId}/{collectionName}")
    public static Intent intentForCollection(Context context) {
        return intentForMain(context, CustomDeepLink.Type.COLLECTION);
    }

    @DeepLink("https://www.examplestore.example/categoria/{categoryId}")
    public static Intent intentForCategory(Context context) {
        return intentForMain(context, CustomDeepLink.Type.CATEGORY);
    }

    private static Intent intentForMain(Context context, CustomDeepLink.Type type) {
        // The enum is stored by name() so that valueOf in getDeepLinkFromIntent can turn it back
        // into a Type.
        return new Intent(context, Main.class).putExtra(EXTRA_TYPE, type.name());
    }

    /**
     * Returns null unless the intent was started by one of the handlers above.
     */
    public static CustomDeepLink getDeepLinkFromIntent(Intent intent) {
        // Intents that did not come through the dispatcher, such as a plain launch of Main, lack
        // the flag and yield null.
        if (intent == null || !intent.getBooleanExtra(DeepLink.IS_DEEP_LINK, false)) {
            return null;
        }
        // The flag read true, so the intent has extras and this is not null.
        Bundle extras = intent.getExtras();
        String type = extras.getString(EXTRA_TYPE);
        if (type == null) {
            return null;
        }
        // valueOf throws IllegalArgumentException for a name that matches no Type constant.
        // intentForMain always writes a valid name.
        return new CustomDeepLink(CustomDeepLink.Type.valueOf(type), extras.getString(DeepLink.URI), extras);
    }
}
