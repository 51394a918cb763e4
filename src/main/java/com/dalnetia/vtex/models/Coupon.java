package com.dalnetia.vtex.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A coupon or offer of a client. A disabled entry is activated through its offer code; once
 * enabled it carries the coupon code (PLU) returned by the server. An entry without a coupon code
 * is an offer.
 */
public class Coupon {

    private boolean enabled;
    private long couponCode;
    private long offerCode;
    private String creationDate;
    private String expirationDate;
    private String pictureThumb;
    private List<String> titles;
    private List<String> tags;
    private String link;
    private String termsAndConditions;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(long couponCode) {
        this.couponCode = couponCode;
    }

    public long getOfferCode() {
        return offerCode;
    }

    public boolean isOffer() {
        return couponCode == 0;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getPictureThumb() {
        return pictureThumb;
    }

    public List<String> getTitles() {
        return titles != null ? titles : new ArrayList<>();
    }

    public List<String> getTags() {
        return tags != null ? tags : new ArrayList<>();
    }

    public String getLink() {
        return link;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    /**
     * Case-insensitive substring match against every title.
     */
    public boolean hasTitle(String text) {
        String search = text.toLowerCase(Locale.getDefault());
        for (String title : getTitles()) {
            if (title != null && title.toLowerCase(Locale.getDefault()).contains(search)) {
                return true;
            }
        }
        return false;
    }
}
