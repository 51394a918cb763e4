package com.dalnetia.vtex.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.api.AppUtils;
import app.api.CrashReporter;
import app.api.VtexApi;
import app.contracts.ValueRunner;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The signed-in user, one instance per process, kept in the "user" preferences. Signing in sets
 * the provider's login type and token (the sign-in credentials); save() exchanges them for the
 * token the shop's own API takes (sent with the "jwt" login type) and stores everything. A user
 * counts as logged in while a sign-in token is stored.
 */
@SuppressLint("ApplySharedPref")
public class User {

    private static final String PREFS_USER = "user";
    private static final String PREFS_EMAIL = "email";
    private static final String PREFS_NAME = "name";
    private static final String PREFS_LAST_NAME = "last_name";
    private static final String PREFS_LOGIN_TYPE = "login_type";
    private static final String PREFS_TOKEN = "token";
    private static final String PREFS_SIGN_IN_LOGIN_TYPE = "sign_in_login_type";
    private static final String PREFS_SIGN_IN_TOKEN = "sign_in_token";
    private static final String JWT_LOGIN_TYPE = "jwt";
    private static final String JWT_EXPIRY_KEY = "exp";

    private static User instance;

    private String email;
    private String name;
    private String lastName;
    private String loginType;
    private String token;
    private String signInLoginType;
    private String signInToken;

    private User() {
    }

    public static User getInstance(Context context) {
        if (instance == null) {
            instance = restore(context);
        }
        return instance;
    }

    public static boolean isLogged(Context context) {
        return !AppUtils.isBlank(getInstance(context).getSignInToken());
    }

    /**
     * Drops the cached instance, so the next getInstance reads the preferences again.
     */
    public static void destroyInstance() {
        instance = null;
    }

    /**
     * Clears the stored user and the cached instance's fields.
     */
    public static void logout(Context context) {
        context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE).edit().clear().commit();
        if (instance != null) {
            instance.clear();
        }
        CrashReporter.setClientEmailKey(null);
    }

    private static User restore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        User user = new User();
        user.email = prefs.getString(PREFS_EMAIL, null);
        user.name = prefs.getString(PREFS_NAME, null);
        user.lastName = prefs.getString(PREFS_LAST_NAME, null);
        user.loginType = prefs.getString(PREFS_LOGIN_TYPE, null);
        user.token = prefs.getString(PREFS_TOKEN, null);
        user.signInLoginType = prefs.getString(PREFS_SIGN_IN_LOGIN_TYPE, null);
        user.signInToken = prefs.getString(PREFS_SIGN_IN_TOKEN, null);
        return user;
    }

    /**
     * Fetches the API token for the sign-in credentials, then stores the user. The callback gets
     * true only when a token was obtained; it may run on a background thread.
     */
    public void save(Context context, final ValueRunner<Boolean> callback) {
        final Context appContext = context.getApplicationContext();
        VtexApi.fetchUserJwt(this, jwt -> {
            boolean obtained = !AppUtils.isBlank(jwt);
            if (obtained) {
                token = jwt;
                loginType = JWT_LOGIN_TYPE;
            }
            store(appContext);
            CrashReporter.setClientEmailKey(this);
            callback.run(obtained);
        });
    }

    private void store(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE).edit();
        editor.putString(PREFS_EMAIL, email);
        editor.putString(PREFS_NAME, name);
        editor.putString(PREFS_LAST_NAME, lastName);
        editor.putString(PREFS_LOGIN_TYPE, loginType);
        editor.putString(PREFS_TOKEN, token);
        editor.putString(PREFS_SIGN_IN_LOGIN_TYPE, signInLoginType);
        editor.putString(PREFS_SIGN_IN_TOKEN, signInToken);
        editor.commit();
    }

    private void clear() {
        email = null;
        name = null;
        lastName = null;
        loginType = null;
        token = null;
        signInLoginType = null;
        signInToken = null;
    }

    /**
     * True when there is no sign-in token, or when it is a JWT whose "exp" time has been reached
     * (no leeway). A token that is not a JWT, or has no "exp", never expires here.
     */
    public boolean isSignInTokenExpired() {
        if (AppUtils.isBlank(signInToken)) {
            return true;
        }
        JSONObject payload = decodeJwtPayload(signInToken);
        if (payload == null || !payload.has(JWT_EXPIRY_KEY)) {
            return false;
        }
        return System.currentTimeMillis() / 1000L >= payload.optLong(JWT_EXPIRY_KEY);
    }

    private static JSONObject decodeJwtPayload(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    public String getEmail() {
        return email != null ? email : "";
    }

    public String getLoginType() {
        return loginType != null ? loginType : "";
    }

    public String getToken() {
        return token != null ? token : "";
    }

    public String getSignInLoginType() {
        return signInLoginType != null ? signInLoginType : "";
    }

    public String getSignInToken() {
        return signInToken != null ? signInToken : "";
    }

    public User setEmail(String email) {
        this.email = email;
        return this;
    }

    public User setName(String name) {
        this.name = name;
        return this;
    }

    public User setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public User setSignInToken(String signInToken) {
        this.signInToken = signInToken;
        return this;
    }

    public User setSignInLoginType(String signInLoginType) {
        this.signInLoginType = signInLoginType;
        return this;
    }
}
