package app.contracts;

/**
 * Page hooks; onPageSelected receives the position of the selected page.
 */
public interface PageActions {

    void showInstructions();
    void hideProgress();

    void onReload();
    void onCancel();

    void showProgress();
    void showCartelMessage(int position);

}
