/*
 * Generic result callback: a typed response, an unauthorized signal, or an error message.
 */
package app.contracts;

public interface ResponseCallback<T> {
    void onResponse(T response);
    void onUnauthorized();
    void onError(String message);
}
