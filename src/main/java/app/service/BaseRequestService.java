/*
 * Wraps Retrofit's asynchronous enqueue for subclasses and maps each outcome onto a
 * ResponseCallback. Successful bodies go to onResponse, HTTP 401 goes to onUnauthorized, and any
 * other HTTP error or transport failure goes to onError with a generic localized message. Each
 * subclass passes a tag that labels its log lines. The JSON variant also inspects successful
 * bodies for an embedded error message.
 */
package app.service;

import android.content.Context;

import com.google.gson.JsonElement;
import com.mercaldas.android.vtex.R;

import app.api.Log;
import app.contracts.ResponseCallback;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class BaseRequestService {

    final Context context;
    private final String tag;

    BaseRequestService(Context context, String tag) {
        // Only the application context is kept, so a subclass singleton holding this object does
        // not retain an activity.
        this.context = context.getApplicationContext();
        this.tag = tag;
    }

    /**
     * Enqueues an API-call whose JSON body is passed on as it is, unless it is an object
     * carrying a "message" field, which is reported as an error.
     *
     * @param call     The API call to enqueue.
     * @param callback A callback to deliver the server's response.
     */
    void enqueueJsonCall(Call<JsonElement> call, final ResponseCallback<JsonElement> callback) {
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.logDebugWithThrowable(
                        tag, "An error occurred.", t);
                // The throwable is only logged; the caller sees the generic message, not the
                // cause.
                callback.onError(context.getString(R.string.errorOccurred));
            }

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        final JsonElement body = response.body();
                        // Check to see if the response contains a "message"
                        // which means that an error has occurred, even though
                        // the server succeeded
                        if(body.isJsonObject() && body.getAsJsonObject().has("message")){
                            // Example: a 200 reply of {"message":"Out of stock"} reaches the
                            // caller as onError("Out of stock"), while an array, or an object
                            // without that field, is passed through.
                            final String message = body.getAsJsonObject().get("message").getAsString();
                            callback.onError(message);
                        }else {
                            callback.onResponse(body);
                        }
                    } else {
                        // A successful reply with no body, such as a 204, counts as an error here,
                        // unlike in enqueueCall.
                        callback.onError(context.getString(R.string.errorOccurred));
                    }
                } else {
                    Log.logTagged(tag, "An error occurred: [" + ResponseFormatter.format(response) + "]");
                    // Only status 401 is treated as unauthorized; 403 and all other codes take the
                    // generic error path.
                    if (response.code() == 401) {
                        callback.onUnauthorized();
                    } else {
                        callback.onError(context.getString(R.string.errorOccurred));
                    }
                }
            }
        });
    }

    <T> void enqueueCall(Call<T> call, final ResponseCallback<T> callback) {
        call.enqueue(new Callback<T>() {

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Log.logDebugWithThrowable(tag, "An error occurred.", t);
                callback.onError(context.getString(R.string.errorOccurred));
            }

            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    // The body is passed as it is, so callers may get null for a successful reply
                    // with no content.
                    callback.onResponse(response.body());
                } else {
                    Log.logTagged(tag, "An error occurred: [" + ResponseFormatter.format(response) + "]");
                    if (response.code() == 401) {
                        callback.onUnauthorized();
                    } else {
                        callback.onError(context.getString(R.string.errorOccurred));
                    }
                }
            }
        });
    }
}
