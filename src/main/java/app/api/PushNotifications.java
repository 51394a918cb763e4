/*
 * Sends the user's email as a push tag, or null, whenever both push resource strings are
 * configured; otherwise each public method does nothing. syncEmailTag also registers for push and
 * configures Analytics, then tags the signed-in user's email.
 */
package app.api;

import android.content.Context;

import app.analytics.Analytics;
import app.push.PushManager;
import app.store.StoreConfig;
import app.tags.PushTags;

import com.dalnetia.vtex.CustomApplication;
import com.dalnetia.vtex.models.User;
import com.mercaldas.android.vtex.R;

public class PushNotifications {
   /**
    * Returns "" when no application context exists, which hasPushwooshConfig reads as
    * unconfigured.
    */
   private static String getStringOrEmpty(int resId) {
      Context context = CustomApplication.getInstance().getApplicationContext();
      return context != null ? context.getString(resId) : "";
   }

   private static boolean hasPushwooshConfig() {
      // Both the sender id string and the app id string must be non-empty.
      return !getStringOrEmpty(R.string.fcm_sender_id).isEmpty() && !getStringOrEmpty(R.string.pushwoosh_app_id).isEmpty();
   }

   public static void setEmailTag(String email) {
      if (hasPushwooshConfig()) {
         putEmailTag(R.string.pushwoosh_email_tag, email);
      }

   }

   public static void clearEmailTag() {
      if (hasPushwooshConfig()) {
         putEmailTag(R.string.pushwoosh_email_tag, null);
      }

   }

   public static void syncEmailTag() {
      if (hasPushwooshConfig()) {
         PushManager.getInstance().register();
         Analytics.configure(StoreConfig.getComponent().isSyncEnabled());
         Context context = CustomApplication.getInstance().getApplicationContext();
         if (context != null) {
            String email = null;
            int tagResId = R.string.pushwoosh_email_tag;
            // A logged-out user sends a null value, the same value clearEmailTag sends.
            if (User.isLogged(context)) {
               email = User.getInstance(context).getEmail();
            }

            putEmailTag(tagResId, email);
         }
      }

   }

   private static void putEmailTag(int tagResId, String value) {
      PushManager.getInstance().sendTags(PushTags.create(getStringOrEmpty(tagResId), value));
   }
}
