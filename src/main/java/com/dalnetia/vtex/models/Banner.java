/*
 * Turns a JSON banner payload into a list of Banner objects. parseBanners accepts either an object
 * holding a "banners" array or a bare array, passes each element to parseBanner, and returns
 * whatever was built before any JSON error. The setters are private and used only while parsing,
 * so callers can only read a Banner.
 */
package com.dalnetia.vtex.models;

import app.api.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner {
    private static final String TAG = "Banner";

    private Boolean active;
    private String collectionLink;
    private String imageUrl;
    private String trackingId;

    private static Banner parseBanner(JSONObject bannerJson) {
        Banner banner = new Banner();
        // Falls back to "image_url" when "src" is absent, as the next line does with "action_link"
        // for "link"; if both keys are missing, optString gives an empty string, not null.
        banner.setImageUrl(bannerJson.optString("src", bannerJson.optString("image_url")));
        banner.setCollectionLink(bannerJson.optString("link", bannerJson.optString("action_link")));
        banner.setTrackingId(bannerJson.optString("trackingId"));
        // optBoolean gives false when "active" is missing or is not a boolean.
        banner.setActive(bannerJson.optBoolean("active"));
        return banner;
    }

    public static List<Banner> parseBanners(String data) {
        List<Banner> banners = new ArrayList<>();
        try {
            JSONArray bannersJson = null;
            // Input that starts with neither a brace nor a bracket, including input with leading
            // whitespace, leaves bannersJson null and yields an empty list.
            if (data.startsWith("{")) {
                JSONObject json = new JSONObject(data);
                bannersJson = json.getJSONArray("banners");
            } else if (data.startsWith("[")) {
                bannersJson = new JSONArray(data);
            }

            for (int i = 0; bannersJson != null && i < bannersJson.length(); i++) {
                JSONObject bannerJson = bannersJson.getJSONObject(i);
                Banner banner = parseBanner(bannerJson);
                banners.add(banner);
            }
        } catch (JSONException e) {
            Log.logDebugWithThrowable(TAG, "Exception parsing banners data", e);
        }
        return banners;
    }

    private void setActive(Boolean active) {
        this.active = active;
    }

    private void setCollectionLink(String collectionLink) {
        this.collectionLink = collectionLink;
    }

    private void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    private void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getCollectionLink() {
        return collectionLink;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public Boolean isActive() {
        return active;
    }

}
