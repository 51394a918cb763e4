/*
 * Reads and writes three small persisted values, each in its own private SharedPreferences file: a
 * banner tracking id, a one-time flag for the notifications rationale, and a product string.
 */
package app.api;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Suppresses the lint warning for commit(): the rationale flag and product setters write
 * synchronously, while the banner setters use asynchronous apply().
 */
@SuppressLint("ApplySharedPref")
public class AppPreferences {

    public static String getBannerTrackingId(Context ctx){
        return ctx.getSharedPreferences("Banner", Context.MODE_PRIVATE).getString("BANNER_TRACKINGID", "");
    }

    /**
     * False until setNotificationsRationaleShown has stored true; nothing in this class clears it.
     */
    public static boolean isNotificationsRationaleShown(Context context){
        return context.getSharedPreferences("Rationale", Context.MODE_PRIVATE).getBoolean("notifications", false);
    }

    public static String getProduct(Context context){
        return context.getSharedPreferences("product", Context.MODE_PRIVATE).getString("product", "");
    }

    public static void clearBannerTrackingId(Context ctx){
        ctx.getSharedPreferences("Banner", Context.MODE_PRIVATE).edit().remove("BANNER_TRACKINGID").apply();
    }


    public static void setBannerTrackingId(Context ctx, String id){
        ctx.getSharedPreferences("Banner", Context.MODE_PRIVATE).edit().putString("BANNER_TRACKINGID",id).apply();
    }

    public static void setNotificationsRationaleShown(Context context){
        context.getSharedPreferences("Rationale", Context.MODE_PRIVATE).edit().putBoolean("notifications", true).commit();
    }

    public static void setProduct(Context context, String plu){
        context.getSharedPreferences("product", Context.MODE_PRIVATE).edit().putString("product", plu).commit();
    }

}
