/*
 * Persists two coupon-related strings, keyed CI and card, in one private SharedPreferences file
 * through a lazily created singleton.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

public class CouponStore {

    private final SharedPreferences preferences;
    private static CouponStore instance;

    private CouponStore(Context context){
        preferences = context.getSharedPreferences("Coupons", Context.MODE_PRIVATE);
    }
    public static CouponStore getInstance(Context context){
        if(instance == null) {
            // The application context is stored rather than the caller's, so the singleton does
            // not keep an activity alive.
            instance = new CouponStore(context.getApplicationContext());
        }
        return instance;
    }

    public void clearCi(){
        preferences.edit().remove("COUPONS_CI").apply();
    }

    public void clearCard(){
        preferences.edit().remove("COUPONS_CARD").apply();
    }

    public String getCi(){
        return preferences.getString("COUPONS_CI", "");
    }

    public String getCard(){
        return preferences.getString("COUPONS_CARD", "");
    }

    /**
     * The has checks test key presence, so a stored empty string counts as present, while the
     * getters return an empty string both for that and for a missing key.
     */
    public boolean hasCi() {
        return preferences.contains("COUPONS_CI");
    }

    public boolean hasCard() {
        return preferences.contains("COUPONS_CARD");
    }

    public void setCi(String ci){
        preferences.edit().putString("COUPONS_CI", ci).apply();
    }

    public void setCard(String card){
        preferences.edit().putString("COUPONS_CARD", card).apply();
    }

}
