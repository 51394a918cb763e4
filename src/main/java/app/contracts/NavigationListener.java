package app.contracts;

/**
 * onNavigateTo takes a route string together with a target class.
 */
public interface NavigationListener {
    void onNavigateHome();
    void onNavigateTo(String route, Class<?> clase);
    void openScanner();
    void onNavigateBack();
    void onNavigateSignOut();
    void onNavigatePrevious();
    void onNavigateNext();
}
