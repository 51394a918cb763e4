package com.dalnetia.vtex.models;

/**
 * Whether the web shop entry is shown.
 */
public class WebShopButtonVisibility {
    public boolean isVisible;
}
