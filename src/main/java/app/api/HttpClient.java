/*
 * Builds OkHttp GET, POST and PUT requests with optional headers and sends them asynchronously
 * through one lazily created shared client, handing results to the caller's Callback. GET also
 * appends query parameters and logs the request. Every request passes through an interceptor that
 * hands its URL to CrashReporter.logApiUsage before it is sent.
 */
package app.api;

import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.dalnetia.vtex.CustomApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
   /**
    * JSON media type used for every POST and PUT body.
    */
   private static final MediaType JSON;
   private static OkHttpClient client;

   static {
      JSON = MediaType.get("application/json; charset=utf-8");
      client = null;
   }

   /**
    * Returns the enqueued Call so the caller can cancel it; null params or null headers are
    * treated as empty.
    */
   public static Call get(String url, HashMap<String, String> params, HashMap<String, String> headers, Callback callback) {
      Headers.Builder headersBuilder = new Headers.Builder();
      Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
      if (headers != null) {
         for (Map.Entry<String, String> entry : headers.entrySet()) {
            headersBuilder.add(entry.getKey(), entry.getValue());
         }
      }

      if (params != null) {
         // Stripping the markers lets one map carry repeated keys: "fq{{1}}" and "fq{{2}}" are
         // distinct map keys but both go out as "fq", giving two fq= parameters.
         for (Map.Entry<String, String> entry : params.entrySet()) {
            // Remove "{{n}}" markers from the parameter name
            uriBuilder.appendQueryParameter(entry.getKey().replaceAll("\\{\\{[0-9]+\\}\\}", ""), entry.getValue());
         }
      }

      String fullUrl = uriBuilder.build().toString();
      String loggedUrl = fullUrl;
      StringBuilder message;
      // The logged form swaps the encoded query for Uri.getQuery(), which is decoded, so a value
      // sent as "a%20b" is logged as "a b"; the request itself still uses fullUrl.
      if (fullUrl.contains("?")) {
         message = new StringBuilder();
         message.append(fullUrl.substring(0, fullUrl.indexOf("?")));
         message.append("?");
         message.append(uriBuilder.build().getQuery());
         loggedUrl = message.toString();
      }

      message = new StringBuilder();
      message.append("Requesting: ");
      message.append(loggedUrl);
      Log.logMain(message.toString());
      message = new StringBuilder();
      message.append("Headers: ");
      String headersText;
      if (headers != null) {
         headersText = headers.toString();
      } else {
         headersText = "{}";
      }

      message.append(headersText);
      // The headers carry the user's token, so they are logged in debuggable builds only.
      if ((CustomApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
         Log.logMain(message.toString());
      }
      // OkHttp runs the call on its dispatcher threads, so the callback is invoked off the main
      // thread.
      Request request = (new Request.Builder()).url(fullUrl).get().headers(headersBuilder.build()).build();
      Call call = getClient().newCall(request);
      call.enqueue(callback);
      return call;
   }

   public static void get(String url, Callback callback) {
      get(url, null, null, callback);
   }

   /**
    * Created on first use with 15-second connect and write timeouts and a 30-second read timeout;
    * later calls reuse the same instance.
    */
   private static OkHttpClient getClient() {
      if (client == null) {
         OkHttpClient.Builder builder = (new OkHttpClient.Builder()).addInterceptor(chain -> intercept(chain));
         TimeUnit unit = TimeUnit.SECONDS;
         client = builder.connectTimeout(15L, unit).writeTimeout(15L, unit).readTimeout(30L, unit).build();
      }

      return client;
   }

   /**
    * Application interceptor: passes the full outgoing URL, query string included, to
    * CrashReporter.logApiUsage, then continues the chain with the request unchanged.
    */
   private static Response intercept(Interceptor.Chain chain) throws IOException {
      Request request = chain.request();
      CrashReporter.logApiUsage(request.url().toString());
      return chain.proceed(request);
   }

   /**
    * The body string is sent as-is under the JSON media type, so the caller must already have
    * serialized it.
    */
   public static Call post(String url, String body, HashMap<String, String> headers, Callback callback) {
      Headers.Builder headersBuilder = new Headers.Builder();
      if (headers != null) {
         for (Map.Entry<String, String> entry : headers.entrySet()) {
            headersBuilder.add(entry.getKey(), entry.getValue());
         }
      }

      RequestBody requestBody = RequestBody.create(JSON, body);
      Request request = (new Request.Builder()).url(url).post(requestBody).headers(headersBuilder.build()).build();
      Call call = getClient().newCall(request);
      call.enqueue(callback);
      return call;
   }

   /**
    * Params are serialized as a flat JSON object of strings, e.g. {"name":"x"}; with null params
    * an empty body is sent. Unlike get and post, this method does not return the Call, so the
    * caller cannot cancel it.
    */
   public static void put(String url, HashMap<String, String> params, HashMap<String, String> headers, Callback callback) {
      String body;
      if (params != null) {
         body = (new JSONObject(params)).toString();
      } else {
         body = "";
      }

      Headers.Builder headersBuilder = new Headers.Builder();
      if (headers != null) {
         for (Map.Entry<String, String> entry : headers.entrySet()) {
            headersBuilder.add(entry.getKey(), entry.getValue());
         }
      }

      Request request = (new Request.Builder()).url(url).put(RequestBody.create(JSON, body)).headers(headersBuilder.build()).build();
      getClient().newCall(request).enqueue(callback);
   }
}
