/*
 * Extends ResponseCallback with one extra, argument-free onActionDone notification.
 */
package app.contracts;

public interface ActionResponseCallback<T> extends ResponseCallback<T> {
    void onActionDone();
}
