/*
 * Holds four consecutive compile-time integer constants, with no other members.
 */
package app.ids;

/** @noinspection unused */
public final class ResourceIdsD {
   public static final int firstId = 2131427385;
   public static final int secondId = 2131427386;
   public static final int thirdId = 2131427387;
   public static final int fourthId = 2131427388;
}
