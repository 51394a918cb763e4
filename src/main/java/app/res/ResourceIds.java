/*
 * Exposes three integer constants as public static fields that other code can read.
 */
package app.res;

/**
 * Collection of resource identifiers.
 */
public final class ResourceIds {
    public static final int primaryResourceId = 2131099856;
    public static final int secondaryResourceId = 2131099857;
    public static final int tertiaryResourceId = 2131099858;
}
