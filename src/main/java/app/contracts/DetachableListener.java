package app.contracts;

/**
 * The abstract modifier is redundant, because every interface is implicitly abstract.
 */
public abstract interface DetachableListener extends Detachable {
    void onPairChanged(String category, String name);
    void onIndexChanged(int position, String option);
    void onTextSubmitted(String value);
    void onTextChanged(String value);
    void handleUnauthorized();
}
