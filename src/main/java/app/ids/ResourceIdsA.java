/*
 * Holds one compile-time integer constant and nothing else.
 */
package app.ids;

/** @noinspection unused */
public final class ResourceIdsA {
   public static final int firstId = 2131034221;
}
