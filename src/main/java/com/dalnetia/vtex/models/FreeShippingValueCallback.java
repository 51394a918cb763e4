/*
 * Handles the okhttp response of a free-shipping minimum lookup and reports the result through an
 * ActionResponseCallback. A cancelled call ends the action with onActionDone, and a failure or
 * non-success status reports the generic unexpected-error string. On success the body is parsed as
 * a JSON array, and the callback gets the minValue of the entry whose sellerName matches the saved
 * store's whitelabel, or 0.
 */
package com.dalnetia.vtex.models;

import com.dalnetia.vtex.CustomApplication;
import com.mercaldas.android.vtex.R;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import app.contracts.ActionResponseCallback;

class FreeShippingValueCallback implements Callback {

    final Cart cart;
    final ActionResponseCallback callback;

    FreeShippingValueCallback(Cart cart, ActionResponseCallback callback) {
        this.cart = cart;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // When call.isCanceled() is true the action is closed without an error message.
        if (call.isCanceled()) {
            callback.onActionDone();
        } else {
            callback.onError(CustomApplication.getInstance().getString(R.string.unexpected_error));
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (call.isCanceled()) {
            callback.onActionDone();
            return;
        }
        double amount = 0.0;
        if (!response.isSuccessful()) {
            response.close();
            callback.onError(CustomApplication
                    .getInstance().getString(R.string.unexpected_error));
        } else {
            // Without a saved store the body isn't read and the answer is 0.0.
            Store store = Store.restore(CustomApplication
                    .getInstance());

            if (store != null) {
                try {
                    String resultJson = response.body().string();
                    String whiteLabel = store.getWhitelabel();
                    JSONArray resultArray = new JSONArray(resultJson);

                    // Stops at the first match with a non-zero minValue. A match whose minValue is
                    // 0 or missing lets the search continue.
                    for (int i = 0; i < resultArray.length() && amount == 0.0; i++) {
                        JSONObject obj = resultArray.getJSONObject(i);
                        if (whiteLabel.equals(obj.optString("sellerName"))) {
                            amount = obj.optDouble("minValue", 0);
                        }
                    }
                } catch (IOException | JSONException e) {
                    response.close();
                    callback.onError(CustomApplication
                            .getInstance().getString(R.string.unexpected_error));
                    return;
                } catch (Exception e) {
                }
            }

            response.close();
            callback.onResponse(amount);
        }
    }
}
