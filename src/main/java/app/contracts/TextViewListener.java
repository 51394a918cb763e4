/*
 * Receives a TextView through a single onTextViewReady callback.
 */
package app.contracts;

import android.widget.TextView;

public interface TextViewListener {
    void onTextViewReady(TextView view);
}
