/*
 * Rating callbacks keyed by item position: store flag, comment, chosen stars.
 */
package app.contracts;

public interface IndexCallback {
    void onRatedWithStore(int position, boolean enabled);
    void onRatedWithComment(int position, String name);
    void onStarsChosen(int position);
}
