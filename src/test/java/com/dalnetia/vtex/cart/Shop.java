package com.dalnetia.vtex.cart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StandInServer;

/** Helpers the cart, checkout and payment tests share. */
final class Shop {

    private Shop() {
    }

    /** The shown product card (a list row) whose texts hold the given product name. */
    static View card(View root, String productName) {
        for (View row : views(root, View.class)) {
            if (row.getParent() instanceof RecyclerView && row.isShown() && shownTexts(row).contains(productName)) {
                return row;
            }
        }
        throw new AssertionError("no card of " + productName);
    }

    /** The texts of the shown text views under the root. */
    static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) {
                texts.add(view.getText().toString().replace('\u00a0', ' '));
            }
        }
        return texts;
    }

    /** Clicks the shown view with the given id under the root. */
    static void click(View root, int id) {
        for (View view : views(root, View.class)) {
            if (view.getId() == id && view.isShown()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no shown view " + root.getResources().getResourceEntryName(id));
    }

    /** The views of the given type under the root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The cart the app saved: SKU id → quantity. */
    static Map<String, Integer> savedCart(Context context) throws JSONException {
        String saved = context.getSharedPreferences("cart", Context.MODE_PRIVATE).getString("cart", "");
        Map<String, Integer> cart = new LinkedHashMap<>();
        JSONArray items = saved.isEmpty() ? new JSONArray() : new JSONArray(saved);
        for (int i = 0; i < items.length(); i++) {
            cart.put(items.getJSONObject(i).getString("sku"), items.getJSONObject(i).getInt("quantity"));
        }
        return cart;
    }

    /** Saves a cart as the app does on exit: SKU id, quantity, pairs. */
    static void saveCart(Context context, Object... skuQuantity) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < skuQuantity.length; i += 2) {
            items.put(new JSONObject().put("sku", skuQuantity[i]).put("quantity", skuQuantity[i + 1]).put("seller", "1"));
        }
        context.getSharedPreferences("cart", Context.MODE_PRIVATE).edit().putString("cart", items.toString()).commit();
    }

    /** Hands a result to the activity as the host does when a started activity returns. */
    static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs the user in as the sign-in page does: its token (valid for the given seconds), then the
     * user's own save. Returns once the save has answered.
     */
    static void signIn(Context context, String email, long seconds) {
        CountDownLatch saved = new CountDownLatch(1);
        User.getInstance(context).setEmail(email).setSignInToken(StandInServer.tokenFor(email, seconds))
                .setSignInLoginType("vtex").save(context, ok -> saved.countDown());
        try {
            saved.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
