package app.api;

import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import w6.e0_2;

public class HttpClient {
   private static final w6.z_2 JSON;
   private static w6.b0_2 client;

   static {
      JSON = w6.z_2.g("application/json; charset=utf-8");
      client = null;
   }

   public static w6.e_2 get(String url, HashMap<String, String> params, HashMap<String, String> headers, w6.f_2 callback) {
      w6.w_2.a_2 headersBuilder = new w6.w_2.a_2();
      Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
      if (headers != null) {
         for (Map.Entry<String, String> entry : headers.entrySet()) {
            headersBuilder.a(entry.getKey(), entry.getValue());
         }
      }

      // Markers let distinct map keys share one query name. For example "sku{{1}}" and "sku{{2}}"
      // both become "sku".
      if (params != null) {
         for (Map.Entry<String, String> entry : params.entrySet()) {
            // Remove "{{n}}" markers from the parameter name
            uriBuilder.appendQueryParameter(entry.getKey().replaceAll("\\{\\{[0-9]+\\}\\}", ""), entry.getValue());
         }
      }

      String fullUrl = uriBuilder.build().toString();
      String loggedUrl = fullUrl;
      StringBuilder message;
      // The logged query comes from getQuery(), which is decoded. For example "a%20b" is logged as
      // "a b", while fullUrl still sends "a%20b".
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
      Logger.logMain(message.toString());
      message = new StringBuilder();
      message.append("Headers: ");
      String headersText;
      // A null headers map is logged as "{}".
      if (headers != null) {
         headersText = headers.toString();
      } else {
         headersText = "{}";
      }

      message.append(headersText);
      Logger.logMain(message.toString());
      w6.d0_2 request = (new w6.d0_2.a_2()).k(fullUrl).c().e(headersBuilder.e()).b();
      w6.e_2 call = getClient().a(request);
      call.H(callback);
      // The call is returned so callers can keep a handle on it; the callback is already attached.
      return call;
   }

   public static void get(String url, w6.f_2 callback) {
      get(url, null, null, callback);
   }

   private static w6.b0_2 getClient() {
      if (client == null) {
         // Built once and reused; every request passes through intercept, which records its URL
         // before it proceeds.
         w6.b0_2.a_2 builder = (new w6.b0_2.a_2()).a(chain -> intercept(chain));
         TimeUnit unit = TimeUnit.SECONDS;
         client = builder.d(15L, unit).J(15L, unit).I(30L, unit).c();
      }

      return client;
   }

   private static w6.f0_2 intercept(w6.y_2.a_2 chain) throws IOException {
      w6.d0_2 request = chain.b();
      CrashReporter.logApiUsage(request.j().toString());
      return chain.a(request);
   }

   public static w6.e_2 post(String url, String body, HashMap<String, String> headers, w6.f_2 callback) {
      w6.w_2.a_2 headersBuilder = new w6.w_2.a_2();
      if (headers != null) {
         for (Map.Entry<String, String> entry : headers.entrySet()) {
            headersBuilder.a(entry.getKey(), entry.getValue());
         }
      }

      e0_2 requestBody = e0_2.d(JSON, body);
      w6.d0_2 request = (new w6.d0_2.a_2()).k(url).g(requestBody).e(headersBuilder.e()).b();
      w6.e_2 call = getClient().a(request);
      call.H(callback);
      return call;
   }

   public static void put(String url, HashMap<String, String> params, HashMap<String, String> headers, w6.f_2 callback) {
      String body;
      // Null params send an empty body, not "{}".
      if (params != null) {
         body = (new JSONObject(params)).toString();
      } else {
         body = "";
      }

      w6.w_2.a_2 headersBuilder = new w6.w_2.a_2();
      if (headers != null) {
         for (Map.Entry<String, String> entry : headers.entrySet()) {
            headersBuilder.a(entry.getKey(), entry.getValue());
         }
      }

      w6.d0_2 request = (new w6.d0_2.a_2()).k(url).h(e0_2.d(JSON, body)).e(headersBuilder.e()).b();
      getClient().a(request).H(callback);
   }
}
