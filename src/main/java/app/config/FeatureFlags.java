package app.config;

/**
 * Switches for the optional features of this build. Each is read where its feature starts, so a
 * test may set one before the feature runs.
 */
public class FeatureFlags {

    public static boolean promotionsEnabled = true;

    public static boolean promotionCategoriesEnabled = true;

    public static boolean customCategoriesEnabled = true;

    public static boolean colorsEnabled = true;

    public static boolean CART_TYPES_ENABLED = true;

    public static boolean priceHighlightEnabled = true;

    public static boolean refreshOnResume = true;

}
