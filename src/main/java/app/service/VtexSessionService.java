/*
 * Keeps one session in memory and creates it in one of two ways, depending on whether coupons are
 * enabled: from the logged-in user's sign-in token, or as a guest from the stored store's
 * location. Both paths share one loading flag and one pending-callback list, so callers who arrive
 * while a request is in flight wait for that request. Each completion clears the flag, answers the
 * direct caller first, then every queued callback, and then empties the queue.
 */
package app.service;

import android.content.Context;

import com.dalnetia.vtex.models.ClusterVtexSession;
import com.dalnetia.vtex.models.Session;
import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.models.User;
import com.dalnetia.vtex.models.VtexSession;
import com.dalnetia.vtex.service.params.VtexSessionBody;
import com.mercaldas.android.vtex.R;

import app.contracts.ResponseCallback;
import app.store.StoreConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VtexSessionService extends BaseRequestService {

    private static VtexSessionService instance;

    /**
     * Shared by both creation paths: while a request is in flight, later callers are queued here
     * and answered in order when it completes.
     */
    private final List<ResponseCallback<Session>> pendingCallbacks = new ArrayList<>();
    private boolean loading = false;
    private Session session;

    private VtexSessionService(Context context) {
        super(context, "VtexSessionService");
    }

    private void createSessionFromLogin(final ResponseCallback<Session> callback) {
        final User user = User.getInstance(context);
        // Only a logged-in user with this sign-in type can create a session from login; any other
        // caller gets the unexpected-error message at once.
        if (!User.isLogged(context) ||
                !user.getSignInLoginType().equals("vtex")) {
            callback.onError(context.getString(R.string.unexpected_error));
            return;
        }

        // A queued callback gets whatever outcome the running request gets, even when that request
        // is creating a guest session.
        if (loading) {
            pendingCallbacks.add(callback);
            return;
        }

        loading = true;

        final String cookie = "VtexIdclientAutCookie_mercaldas=" + user.getSignInToken();
        enqueueCall(ApiClient.vtexSessionApi().fetchClusterSession(cookie, ""),
                new ResponseCallback<ClusterVtexSession>() {
            @Override
            public void onResponse(ClusterVtexSession session) {
                // An expired token is routed through onError below: the flag is cleared, the
                // caller gets onUnauthorized, queued callers get onError, and nothing is stored.
                if (user.isSignInTokenExpired()) {
                    onError(context.getString(R.string.unexpected_error));
                    return;
                }

                loading = false;

                // The sign-in token is attached to the returned session before it is stored and
                // handed out.
                session.setVtexToken(user.getSignInToken());
                VtexSessionService.this.session = session;

                callback.onResponse(session);
                for (ResponseCallback<Session> pendingCallback : pendingCallbacks) {
                    pendingCallback.onResponse(session);
                }
                pendingCallbacks.clear();
            }

            @Override
            public void onError(String error) {
                loading = false;
                // In this path the direct caller is told unauthorized on any error, while queued
                // callers receive the error message.
                callback.onUnauthorized();
                for (ResponseCallback<Session> pendingCallback : pendingCallbacks) {
                    pendingCallback.onError(error);
                }
                pendingCallbacks.clear();
            }

            @Override
            public void onUnauthorized() {
                loading = false;
                callback.onUnauthorized();
                for (ResponseCallback<Session> pendingCallback : pendingCallbacks) {
                    pendingCallback.onUnauthorized();
                }
                pendingCallbacks.clear();
            }
        });
    }

    private void createGuestSession(final ResponseCallback<Session> callback) {
        final Store store = Store.restore(context);
        if (store == null) {
            callback.onError(context.getString(R.string.unexpected_error));
            return;
        }

        if (loading) {
            pendingCallbacks.add(callback);
            return;
        }

        loading = true;

        final VtexSessionBody body = new VtexSessionBody();
        body.setCountry(store.getCountry());
        // Example: a longitude of -58.3816 and a latitude of -34.6037 give "-58.38160,-34.60370",
        // longitude first. Shorter values are left-padded with spaces to eight characters, e.g. "
        // 5.50000".
        if ("geo".equals(StoreConfig.getComponent().getLocationSource())) {
            // Fixed locale so the decimal separator stays a dot
            body.setGeoCoordinates(String.format(Locale.US, "%8.5f,%8.5f",
                    store.getLongitude(), store.getLatitude()));
        } else {
            body.setPostalCode(store.getZipCode());
        }
        enqueueCall(ApiClient.vtexSessionApi().createSession(body), new ResponseCallback<VtexSession>() {
            @Override
            public void onResponse(VtexSession session) {
                loading = false;
                VtexSessionService.this.session = session;

                callback.onResponse(session);
                for (ResponseCallback<Session> pendingCallback : pendingCallbacks) {
                    pendingCallback.onResponse(session);
                }
                pendingCallbacks.clear();
            }

            @Override
            public void onError(String error) {
                loading = false;
                callback.onError(error);
                for (ResponseCallback<Session> pendingCallback : pendingCallbacks) {
                    pendingCallback.onError(error);
                }
                pendingCallbacks.clear();
            }

            @Override
            public void onUnauthorized() {
                // In the guest path, unauthorized replies are reported as errors.
                loading = false;
                final String error = context.getString(R.string.unexpected_error);
                callback.onError(error);
                for (ResponseCallback<Session> pendingCallback : pendingCallbacks) {
                    pendingCallback.onError(error);
                }
                pendingCallbacks.clear();
            }
        });
    }

    /**
     * The first caller's context is stored; BaseRequestService keeps only its application context.
     */
    public static VtexSessionService getInstance(Context context) {
        if (instance == null) {
            instance = new VtexSessionService(context);
        }
        return instance;
    }

    public void clearSession() {
        this.session = null;
    }

    /**
     * A stored session is reused while isValid returns true. With coupons enabled, a null session
     * is created from login, while an invalid one is dropped and reported as unauthorized without
     * a request; the next call then finds null and tries login again. With coupons disabled, a
     * guest session is created.
     */
    public void getSession(final ResponseCallback<Session> callback) {
        if (session != null && session.isValid()) {
            callback.onResponse(session);
            return;
        }

        if (StoreConfig.getComponent().isCouponEnabled()) {
            if (session == null) {
                createSessionFromLogin(callback);
            } else {
                session = null;
                callback.onUnauthorized();
            }
        } else {
            createGuestSession(callback);
        }
    }
}
