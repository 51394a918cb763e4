package app.contracts;

/**
 * Told when a floating product menu is opened, so that other open menus can be closed.
 */
public interface MenuInteractionListener {
    void onMenuInteraction();
}
