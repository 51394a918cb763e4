/*
 * Splits a token into three dot-separated parts once, in the constructor. It decodes the first two
 * from URL-safe Base64 JSON into maps of their top-level values. getHeader returns the header map,
 * and isExpired reads the payload's exp value.
 */
package jwt;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a three-part token (header.payload.signature) whose first two parts are Base64 JSON. The
 * signature is not checked.
 */
public class JwtDecoder {

    private final Map<String, Object> header;
    private final Map<String, Object> payload;

    public JwtDecoder(String token) {
        // The -1 limit keeps empty parts, so "a.b." has three parts with an empty signature while
        // "a.b" is rejected; a null token fails the same check.
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("The token must have three parts.");
        }
        header = decode(parts[0]);
        payload = decode(parts[1]);
    }

    public Map<String, Object> getHeader() {
        return header;
    }

    /**
     * True once the "exp" time (seconds) plus leeway has passed; a token without "exp" never
     * expires.
     */
    public boolean isExpired(long leeway) {
        Object exp = payload.get("exp");
        if (!(exp instanceof Number)) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        // For example, exp 1000 with leeway 60 counts as expired only once the current time
        // reaches 1061 seconds.
        return now > ((Number) exp).longValue() + leeway;
    }

    private static Map<String, Object> decode(String part) {
        // This maps the URL-safe alphabet back to standard Base64 before decoding.
        String base64 = part.replace('-', '+').replace('_', '/');
        try {
            JSONObject json = new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8"));
            Map<String, Object> values = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A JSON null is stored as a Java null, so a key set to null and an absent key
                // both read as null.
                values.put(key, json.isNull(key) ? null : json.get(key));
            }
            return values;
        } catch (JSONException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException("The token could not be decoded.", e);
        }
    }
}
