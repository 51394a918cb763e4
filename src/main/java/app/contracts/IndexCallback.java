package app.contracts;

/**
 * Each callback identifies its item by position.
 */
public interface IndexCallback {
    void onItemToggled(int position, boolean enabled);
    void onItemNamed(int position, String name);
    void onIndexSelected(int position);
}
