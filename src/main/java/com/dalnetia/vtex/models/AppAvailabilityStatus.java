package com.dalnetia.vtex.models;

/**
 * One entry of the app blocker file: whether the app is blocked on the entry's operating system,
 * and the image (with its link and background colour) shown while it is.
 */
public class AppAvailabilityStatus {

    private static final String ANDROID = "android";

    private String operatingSystem;
    private boolean isBlocked;
    private String imageUrl;
    private String imageLink;
    private String backgroundColor;

    /**
     * Not blocked, with no image.
     */
    public static AppAvailabilityStatus getDefaultStatus() {
        return new AppAvailabilityStatus();
    }

    public boolean isAndroidOperatingSystem() {
        return ANDROID.equalsIgnoreCase(operatingSystem);
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }
}
