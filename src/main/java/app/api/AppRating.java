/*
 * Keeps a rated flag and a counter of rating checks in the "APP_RATING" preferences, and decides
 * when to ask for a rating. While the store's retry flag is off, nothing is written and no prompt
 * is shown.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.store.StoreConfig;

public class AppRating {
   public static boolean isRated(Context context) {
      return context.getSharedPreferences("APP_RATING", 0).getBoolean("APP_RATED", false);
   }

   public static void markRated(Context context) {
      if (StoreConfig.getComponent().isRetryEnabled()) {
         context.getSharedPreferences("APP_RATING", 0).edit().putBoolean("APP_RATED", true).apply();
      }

   }

   public static boolean shouldPromptRating(Context context) {
      boolean enabled = StoreConfig.getComponent().isRetryEnabled();
      boolean prompt = false;
      if (!enabled) {
         return false;
      } else {
         SharedPreferences preferences = context.getSharedPreferences("APP_RATING", 0);
         if (preferences.getBoolean("APP_RATED", false)) {
            return false;
         } else {
            // Each call that passes both guards bumps the counter, so the second and fifth calls
            // return true; later calls keep counting but never prompt.
            int orderCount = preferences.getInt("ORDER_PLACED_COUNTER", 0) + 1;
            preferences.edit().putInt("ORDER_PLACED_COUNTER", orderCount).apply();
            if (orderCount == 2 || orderCount == 5) {
               prompt = true;
            }

            return prompt;
         }
      }
   }
}
