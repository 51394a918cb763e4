package com.dalnetia.vtex.models;

/**
 * Header advertisement as served by the AA data entity: the raw text in "advertisements" and the
 * "activate" flag. The formatted message and the link are filled in by AdvertisementService.
 */
public class Advertisement {

    private String advertisements;
    private boolean activate;
    private String message;
    private String link;

    public boolean isEnabled() {
        return activate;
    }

    public String getRawMessage() {
        return advertisements != null ? advertisements : "";
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
