/*
 * Holds three compile-time integer constants and nothing else.
 */
package app.ids;

/** @noinspection unused */
public final class ResourceIdsF {
   public static final int firstId = 2131755874;
   public static final int secondId = 2131755875;
   public static final int thirdId = 2131755877;
}
