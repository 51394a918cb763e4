/*
 * Holds two compile-time integer constants and nothing else.
 */
package app.ids;

/** @noinspection unused */
public final class ResourceIdsB {
   public static final int firstId = 2131165372;
   public static final int secondId = 2131165378;
}
