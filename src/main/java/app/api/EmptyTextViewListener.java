/*
 * No-op TextViewListener for callers that must pass one but ignore the ready event.
 */
package app.api;

import android.widget.TextView;

import app.contracts.TextViewListener;

public class EmptyTextViewListener implements TextViewListener {

    @Override
    public void onTextViewReady(TextView textView) {
    }
}
