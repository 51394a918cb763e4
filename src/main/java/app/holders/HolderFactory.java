/*
 * Builds an in-app message from rich media content through its builder, then wraps it in a
 * ViewHolder; the package-private wrapHolder is the step same-package code can override.
 */
package app.holders;

import app.inapp.InAppMessage;
import app.media.RichMediaContent;

public class HolderFactory {
    public ViewHolder createHolder(RichMediaContent richMediaContent) {
        InAppMessage inAppMessage = new InAppMessage.InAppMessageBuilder()
                .setContent(richMediaContent)
                .build();
        return wrapHolder(inAppMessage);
    }

    ViewHolder wrapHolder(InAppMessage inAppMessage) {
        return new ViewHolder(inAppMessage);
    }
}
