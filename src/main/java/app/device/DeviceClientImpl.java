/*
 * Sends device API requests over HTTP with OkHttp and hands back each outcome as a Result.
 * Callback-based and fire-and-forget sends queue work on one single-thread executor, so those
 * requests run one after another in submission order. sendWithTimeout waits on the same queue,
 * while sendSync runs on the calling thread. Every path goes through execute, which builds the
 * body, posts it, logs both sides through the DebugLog and turns HTTP or parsing failures into an
 * error result.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConfiguration;
import app.function.Result;
import app.function.ResultCallback;
import app.platform.PlatformModule;
import app.platform.PushSdk;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts each request's payload as {"request": payload} to host + endpoint, one request at a time
 * on a background thread. A reply's "response" object goes to the request's parseResponse, except
 * for a {@link NoResponseRequest}. Callbacks run on the main looper.
 */
class DeviceClientImpl implements DeviceClient {

    private static final String TAG = "DeviceClient";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final AppConfiguration appConfiguration;
    private final DebugLog logger;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * There is one worker thread, so a request queued here waits for all earlier ones to finish.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    DeviceClientImpl(PushSdk pushSdk, AppConfiguration appConfiguration, DebugLog logger) {
        this.appConfiguration = appConfiguration;
        this.logger = logger;
    }

    @Override
    public void setPushToken(String environment) {
        // Only stored in the preferences from PlatformModule; no request is sent.
        PlatformModule.getPreferences().pushToken().set(environment);
    }

    @Override
    public void setAppToken(String environment) {
        PlatformModule.getPreferences().applicationId().set(environment);
    }

    @Override
    public <T> void send(DeviceInfoRequest<T> request, String host, ResultCallback<T, DeviceRequestBase> responseHandler) {
        executor.execute(() -> {
            Result<T, DeviceRequestBase> result = execute(request, host);
            if (responseHandler != null) {
                // The result is built on the worker thread and only the callback is posted to the
                // main thread. With a null handler the result is dropped.
                new Handler(Looper.getMainLooper()).post(() -> responseHandler.process(result));
            }
        });
    }

    @Override
    public <T> void sendAsync(DeviceInfoRequest<T> requestInfo) {
        send(requestInfo, appConfiguration.getHost(), null);
    }

    @Override
    public <T> Result<T, DeviceRequestBase> sendSync(DeviceInfoRequest<T> requestInfo) {
        // Blocks the caller for the whole request and is not queued, so it can overlap with a
        // queued request.
        return execute(requestInfo, appConfiguration.getHost());
    }

    @Override
    public <T> Result<T, DeviceRequestBase> sendWithTimeout(DeviceInfoRequest<T> requestInfo, int timeout) {
        Future<Result<T, DeviceRequestBase>> future = executor.submit(() -> execute(requestInfo, appConfiguration.getHost()));
        try {
            // The timeout counts from submission, so time spent waiting behind earlier queued
            // requests uses it up.
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // On timeout, interruption or a failure inside the task, the task is cancelled with an
            // interrupt and the caller gets an error naming the endpoint.
            future.cancel(true);
            return Result.fromError(new DeviceRequestBase(requestInfo.getEndpoint() + " did not complete: " + e));
        }
    }

    @Override
    public <T> void sendWithCallback(DeviceInfoRequest<T> requestInfo, ResultCallback<T, DeviceRequestBase> responseHandler) {
        send(requestInfo, appConfiguration.getHost(), responseHandler);
    }

    private <T> Result<T, DeviceRequestBase> execute(DeviceInfoRequest<T> request, String host) {
        try {
            String body = new JSONObject().put("request", request.buildPayload()).toString();
            logger.log(TAG, "POST " + request.getEndpoint() + " " + body);
            Request httpRequest = new Request.Builder()
                    .url(host + request.getEndpoint())
                    .post(RequestBody.create(JSON, body))
                    .build();
            try (Response response = client.newCall(httpRequest).execute()) {
                // The body is read before the status check so that failed replies are logged too.
                // A missing body counts as an empty string.
                String reply = response.body() != null ? response.body().string() : "";
                logger.log(TAG, response.code() + " " + request.getEndpoint() + " " + reply);
                if (!response.isSuccessful()) {
                    // Any status outside 200 to 299 is an error, whatever the reply holds.
                    return Result.fromError(new DeviceRequestBase(request.getEndpoint() + " failed: " + response.code()));
                }
                if (request instanceof NoResponseRequest) {
                    return Result.fromData(null);
                }
                // A reply without a "response" object still succeeds, with null data. A reply that
                // is not JSON raises JSONException and becomes an error.
                JSONObject data = new JSONObject(reply).optJSONObject("response");
                return Result.fromData(data != null ? request.parseResponse(data) : null);
            }
        } catch (IOException | JSONException | InterruptedException e) {
            return Result.fromError(new DeviceRequestBase(request.getEndpoint() + " failed: " + e));
        }
    }
}
