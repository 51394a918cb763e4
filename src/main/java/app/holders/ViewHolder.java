package app.holders;

import app.inapp.InAppMessage;

/**
 * Holds the in-app message a view shows.
 */
public class ViewHolder {

    private final InAppMessage inAppMessage;

    public ViewHolder(InAppMessage inAppMessage) {
        this.inAppMessage = inAppMessage;
    }

    public InAppMessage getInAppMessage() {
        return inAppMessage;
    }

}
