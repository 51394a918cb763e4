/*
 * Navigation requests for sign-in, routes with a target class, scanner, minicart, drawer, sign-out
 * and store change.
 */
package app.contracts;

public interface NavigationListener {
    void onLoginClicked();
    void onNavigateTo(String route, Class<?> clase);
    void openScanner();
    void closeMinicart();
    void onNavigateSignOut();
    void onChangeStoreClicked();
    void closeDrawer();
}
