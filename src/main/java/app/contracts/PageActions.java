package app.contracts;

/**
 * Page hooks; showCartelMessage receives the text resource of the message to show.
 */
public interface PageActions {

    void showInstructions();
    void hideProgress();

    void onReload();
    void onCancel();

    void showProgress();
    void showCartelMessage(int textResId);

}
