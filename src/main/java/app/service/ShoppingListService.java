/*
 * Wraps the shopping list Retrofit API for the current user, whose email is read from User on each
 * request. Single calls go through enqueueCall, which maps HTTP 401 to onUnauthorized and every
 * other failure to a generic localized error string. getShoppingList and loadSkus use their own
 * callbacks instead: these also accept 400 responses and parse a list out of the error body. Batch
 * operations start one call per id and share an error list and a CountDownLatch. runAsync then
 * waits on a new thread and reports a single outcome to the handler.
 */
package app.service;

import app.api.Log;
import app.api.RetryingUnauthorizedHandler;
import app.contracts.ResponseCallback;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalnetia.vtex.models.ShoppingList;
import com.dalnetia.vtex.models.ShoppingListModifications;
import com.dalnetia.vtex.models.User;
import com.dalnetia.vtex.service.params.QrPaymentUrlBody;
import com.dalnetia.vtex.service.params.ShoppingListParams;
import com.dalnetia.vtex.service.response.BaseResponse;
import com.dalnetia.vtex.service.response.ErrorResponse;
import com.dalnetia.vtex.service.response.QrPaymentUrlResponse;
import com.dalnetia.vtex.service.response.ShoppingListsResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mercaldas.android.vtex.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShoppingListService {
    /**
     * Lazily created singleton that holds the application context given to getInstance.
     */
    @SuppressLint({"StaticFieldLeak"})
    private static ShoppingListService instance;

    /**
     * Marker stored in a batch's error list whenever a call gets a 401. awaitAndNotify looks for
     * it so that it can choose onUnauthorized over onError.
     */
    private static final String UNAUTHORIZED = "UNAUTHORIZED";

    private final Context context;
    private final ShoppingListApi api;

    private ShoppingListService(Context context) {
        this.context = context;
        // The API client is built once per instance, so every request shares it.
        this.api = ApiClient.janisApi(context);
    }

    public static ShoppingListService getInstance(Context context) {
        if (instance == null) {
            instance = new ShoppingListService(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Read on every request rather than kept in a field, so a change to the stored user's email
     * applies to the next call.
     */
    private String currentUserEmail() {
        return User.getInstance(context).getEmail();
    }

    /**
     * Prefers the parsed body's error field and falls back to its message when error is null or
     * empty. parseError never returns null, so a body that cannot be read or parsed yields the
     * placeholder's text.
     */
    public static String errorMessage(Response<?> response) {
        ErrorResponse errorResponse = parseError(response);
        String error = errorResponse.getError();

        return error == null || error.isEmpty() ? errorResponse.getMessage() : error;
    }

    public void generateQrPaymentUrl(String qrCodeContent, RetryingUnauthorizedHandler<QrPaymentUrlResponse> handler) {
        Call<QrPaymentUrlResponse> call = api.generatePaymentUrl(new QrPaymentUrlBody(qrCodeContent, currentUserEmail()), "");

        // The handler receives the parsed QR response unchanged through enqueueCall.
        enqueueCall(call, handler);
    }

    public void createShoppingList(String shoppingListName, RetryingUnauthorizedHandler<ShoppingList> handler) {
        ShoppingListParams params = new ShoppingListParams(shoppingListName, currentUserEmail());
        Call<ShoppingListsResponse> call = api.createList(params);

        ResponseCallback<ShoppingListsResponse> callback = new ResponseCallback<ShoppingListsResponse>() {
            @Override
            public void onResponse(ShoppingListsResponse model) {
                // Only the id is taken from the create response. The list handed on is built
                // locally from that id and the requested name.
                ShoppingList shoppingList = new ShoppingList(model.getId(), shoppingListName);
                handler.onResponse(shoppingList);
            }

            @Override
            public void onError(String errorMessage) {
                handler.onError(errorMessage);
            }

            @Override
            public void onUnauthorized() {
                handler.onUnauthorized();
            }
        };

        enqueueCall(call, callback);
    }

    public void getShoppingLists(RetryingUnauthorizedHandler<List<ShoppingList>> handler) {
        Call<ShoppingListsResponse> call = api.getListsByEmail(currentUserEmail());
        ResponseCallback<ShoppingListsResponse> callback = new ResponseCallback<ShoppingListsResponse>() {
            @Override
            public void onResponse(ShoppingListsResponse model) {
                // A successful fetch doesn't finish the request yet. loadSkus first fetches every
                // list's details, and only then does the handler hear back.
                loadSkus(model.getLists(), handler);
            }

            @Override
            public void onError(String errorMessage) {
                handler.onError(errorMessage);
            }

            @Override
            public void onUnauthorized() {
                handler.onUnauthorized();
            }
        };
        enqueueCall(call, callback);
    }

    public void getShoppingList(Integer shoppingListId, RetryingUnauthorizedHandler<ShoppingList> handler) {
        Call<ShoppingList> call = api.getList(shoppingListId);
        call.enqueue(new Callback<ShoppingList>() {
            @Override
            public void onResponse(Call<ShoppingList> call, Response<ShoppingList> response) {
                // A 400 is treated like success. Retrofit leaves body() null for non-2xx
                // responses, so the list is then parsed from the error body instead.
                if (response.isSuccessful() || response.code() == 400) {
                    ShoppingList shoppingList = response.body();

                    if (shoppingList == null) {
                        try {
                            shoppingList = new Gson().fromJson(response.errorBody().string(), ShoppingList.class);
                        } catch (IOException | JsonParseException e) {
                            Log.logDebugWithThrowable("JanisService", "An error occurred.", e);
                            // Parse failures report the HTTP reason phrase, not the localized
                            // string that enqueueCall uses.
                            handler.onError(response.message());
                            return;
                        }
                    }

                    // May be null if the error body is empty.
                    handler.onResponse(shoppingList);
                } else {
                    // Here 401 goes to onUnauthorized and every other status goes to onError with
                    // the HTTP reason phrase.
                    if(response.code() == 401) {
                        handler.onUnauthorized();
                    } else {
                        handler.onError(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ShoppingList> call, Throwable error) {
                Log.logDebugWithThrowable("JanisService", "An error occurred.", error);
                // Transport failures pass the throwable's message, which Java allows to be null.
                handler.onError(error.getMessage());
            }
        });
    }

    public void updateShoppingListsSkus(ShoppingListModifications modifications, RetryingUnauthorizedHandler<Object> handler) {
        List<Integer> modifiedIdList = modifications.getModifiedShoppingListIds();
        List<String> errorList = new ArrayList<>();
        // The latch starts at the number of modified lists. Each callback path counts it down
        // exactly once, and enqueueCall calls exactly one of them per request, so awaitAndNotify
        // wakes only after every call has answered. An empty id list gives a zero latch and an
        // immediate onResponse(null).
        CountDownLatch latch = new CountDownLatch(modifiedIdList.size());

        for (Integer modifiedId : modifiedIdList) {
            // Each list's own SKU parameters go out as a separate addSkus call.
            Call<BaseResponse> call = api.addSkus(modifiedId, modifications.getShoppingListParamsForId(modifiedId));
            ResponseCallback<BaseResponse> callback = new ResponseCallback<BaseResponse>() {
                @Override
                public void onResponse(BaseResponse model) {
                    latch.countDown();
                }

                @Override
                public void onError(String errorMessage) {
                    errorList.add(errorMessage);
                    latch.countDown();
                }

                @Override
                public void onUnauthorized() {
                    // A 401 is recorded as the marker rather than as text, so the final report can
                    // still tell it apart from other errors.
                    errorList.add(UNAUTHORIZED);
                    latch.countDown();
                }
            };

            enqueueCall(call, callback);
        }

        // Returns at once. The handler is later called from a background thread, with null as the
        // success value.
        runAsync(handler, null, errorList, latch, "updateShoppingListsSkus");
    }

    public void updateShoppingList(Integer shoppingListId, List<String> deletedSkuIds, RetryingUnauthorizedHandler<BaseResponse> handler) {
        Call<BaseResponse> call = api.removeSkus(shoppingListId, deletedSkuIds);

        // A single removeSkus call, reported straight through enqueueCall.
        enqueueCall(call, handler);
    }

    public void deleteShoppingLists(List<Integer> shoppingListIds, RetryingUnauthorizedHandler<Object> handler) {
        List<String> errorList = new ArrayList<>();
        // Same pattern as updateShoppingListsSkus: one countdown per id. With an empty id list,
        // onResponse(null) fires at once.
        CountDownLatch latch = new CountDownLatch(shoppingListIds.size());

        for (Integer shoppingListId : shoppingListIds) {
            Call<BaseResponse> call = api.deleteList(shoppingListId);
            ResponseCallback<BaseResponse> callback = new ResponseCallback<BaseResponse>() {
                @Override
                public void onResponse(BaseResponse model) {
                    latch.countDown();
                }

                @Override
                public void onError(String errorMessage) {
                    errorList.add(errorMessage);
                    latch.countDown();
                }

                @Override
                public void onUnauthorized() {
                    errorList.add(UNAUTHORIZED);
                    latch.countDown();
                }
            };

            enqueueCall(call, callback);
        }

        // Any 401 among the deletes outranks other errors. Otherwise the first error recorded, in
        // completion order, is reported.
        runAsync(handler, null, errorList, latch, "deleteShoppingLists");
    }

    /**
     * Fetches each list's full record and passes it to setSkus on the matching summary object from
     * getShoppingLists. That same summary list is what the handler finally receives.
     */
    private void loadSkus(List<ShoppingList> shoppingLists, RetryingUnauthorizedHandler<List<ShoppingList>> handler) {
        // One count per list. An empty list of lists reports success with the empty list right
        // away.
        CountDownLatch latch = new CountDownLatch(shoppingLists.size());
        List<String> errorList = new ArrayList<>();

        for (ShoppingList shoppingList : shoppingLists) {
            Call<ShoppingList> call = api.getList(shoppingList.getId());
            call.enqueue(new Callback<ShoppingList>() {
                @Override
                public void onResponse(Call<ShoppingList> call, Response<ShoppingList> response) {
                    // Same 400 rule as getShoppingList: the record is parsed from the error body
                    // when body() is null.
                    if (response.isSuccessful() || response.code() == 400) {
                        ShoppingList responseShoppingList = response.body();

                        if (responseShoppingList == null) {
                            try {
                                responseShoppingList = new Gson().fromJson(response.errorBody().string(), ShoppingList.class);
                            } catch (IOException | JsonParseException e) {
                                Log.logDebugWithThrowable("JanisService", "An error occurred.", e);
                                // An unreadable error body records an error and counts down.
                                errorList.add(response.message());
                                latch.countDown();
                                // This return skips the shared countdown below, which is why the
                                // latch is counted down just above. Each response must count down
                                // exactly once, or the waiting thread never wakes.
                                return;
                            }
                        }

                        shoppingList.setSkus(responseShoppingList);
                    } else {
                        // A 401 goes in as the marker; other statuses go in as the HTTP reason
                        // phrase.
                        if (response.code() == 401) {
                            errorList.add(UNAUTHORIZED);
                        } else {
                            errorList.add(response.message());
                        }
                    }

                    // One countdown shared by the success, 400 and error-status paths.
                    latch.countDown();
                }

                @Override
                public void onFailure(Call<ShoppingList> call, Throwable error) {
                    Log.logDebugWithThrowable("JanisService", "An error occurred.", error);
                    errorList.add(error.getMessage());

                    latch.countDown();
                }
            });
        }

        // A single failed fetch withholds all the lists: the handler gets them only when no call
        // recorded an error.
        runAsync(handler, shoppingLists, errorList, latch, "getShoppingListsSkus");
    }

    /**
     * Adapts a Retrofit call to a ResponseCallback. A 2xx passes the body, possibly null, to
     * onResponse, and a 401 goes to onUnauthorized. Any other status or transport failure goes to
     * onError with the localized errorOccurred string; the server's own message is only logged.
     */
    private <T> void enqueueCall(Call<T> call, ResponseCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    callback.onResponse(response.body());
                } else {
                    ShoppingListService shoppingListService = ShoppingListService.this;

                    // The error body is parsed here only for the log line; callers never see this
                    // text.
                    Log.logDebug("JanisService", "An error occurred: [" + errorMessage(response) + "]");

                    if(response.code() == 401) {
                        callback.onUnauthorized();
                    } else {
                        callback.onError(shoppingListService.context.getString(R.string.errorOccurred));
                    }
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable error) {
                Log.logDebugWithThrowable("JanisService", "An error occurred.", error);
                callback.onError(context.getString(R.string.errorOccurred));
            }
        });
    }

    /**
     * Any failure reading or parsing the error body, including a missing body, is swallowed. A
     * null parse result is replaced by a fixed 500 placeholder, so callers always get a non-null
     * ErrorResponse.
     */
    private static ErrorResponse parseError(Response<?> response) {
        ErrorResponse errorResponse = null;

        try {
            errorResponse = new Gson().fromJson(response.errorBody().string(), ErrorResponse.class);
        } catch (Exception e) {}

        if (errorResponse == null) {
            errorResponse = new ErrorResponse(500, "Unexpected error", "Unexpected error", "00000");
        }

        return errorResponse;
    }

    /**
     * Blocks until every batched call has counted down, then reports once. With no errors it calls
     * onResponse with o; if the marker appears anywhere it calls onUnauthorized; otherwise it
     * calls onError with the first entry. For example, ["timeout", UNAUTHORIZED] leads to
     * onUnauthorized.
     */
    private static <T> void awaitAndNotify(CountDownLatch latch, String tag, List<String> errorList, ResponseCallback<T> handler, T o) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // If the wait is interrupted, it ends early, and the outcome is judged from whatever
            // errors have been recorded so far.
            e.printStackTrace();
            Log.logDebugWithThrowable("JanisService", "An exception occurred when awaiting count down latch in '" + tag + "'.", e);
        }

        if (errorList.isEmpty()) {
            handler.onResponse(o);
        } else {
            if(errorList.contains(UNAUTHORIZED)) {
                handler.onUnauthorized();
            } else {
                handler.onError(errorList.get(0));
            }
        }
    }

    private <T> void runAsync(ResponseCallback<T> handler, T res, List<String> errorList, CountDownLatch latch, String tag) {
        // Each batch gets its own plain thread for the wait, so the calling method returns at once
        // instead of blocking on the latch. The handler is invoked on that thread.
        new Thread(() -> awaitAndNotify(latch, tag, errorList, handler, res)).start();
    }
}
