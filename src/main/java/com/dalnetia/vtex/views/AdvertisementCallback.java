/*
 * Declares no methods; MainToolbar.bindAdvertisements accepts an instance as its callback
 * argument.
 */
package com.dalnetia.vtex.views;

public interface AdvertisementCallback {
}
