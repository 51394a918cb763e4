/*
 * Alert dialog holding a comment field capped at 100 characters, a live counter, and send and
 * dismiss buttons. The dialog listens to its own field: each edit refreshes the counter and
 * enables send only for non-empty text. Both buttons hide the keyboard, report to the callback and
 * then dismiss.
 */
package com.dalnetia.vtex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mercaldas.android.vtex.R;

import app.contracts.IndexCallback;

/**
 * Comment prompt. Reports to callback.onRatedWithComment with the given position: the typed text on send,
 * null on dismiss.
 */
public class RatingCommentDialog extends AlertDialog implements TextWatcher {

    private final EditText commentField;

    private final TextView counterView;

    private final TextView sendButton;

    public RatingCommentDialog(Context context, IndexCallback callback, int position) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.app_rating_comment_dialog,null);
        commentField = view.findViewById(R.id.app_rating_comment);
        counterView = view.findViewById(R.id.app_rating_comment_counter);
        sendButton = view.findViewById(R.id.app_rating_comment_send);
        TextView dismissButton = view.findViewById(R.id.app_rating_comment_dismiss);

        commentField.addTextChangedListener(this);
        // The limit of 100 is repeated in updateCounter; both must change together.
        commentField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        sendButton.setOnClickListener((btn) -> onSendClicked(callback, position, btn));
        dismissButton.setOnClickListener((btn) -> onDismissClicked(callback, position, btn));
        // Disabled until afterTextChanged sees text; a comment of only spaces still counts as
        // non-empty.
        sendButton.setEnabled(false);
        // Fills the counter for empty text before any typing.
        updateCounter("");
        setView(view);
        // Back presses and outside taps do not close it, so closing goes through the two button
        // handlers.
        setCancelable(false);
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skips hiding when there is no input manager or no focused view.
        if (inputManager != null && getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void onSendClicked(IndexCallback callback, int position, View btn) {
        // The keyboard is hidden before dismiss, while the focused view still has a window token.
        hideKeyboard();
        callback.onRatedWithComment(position, commentField.getText().toString());
        dismiss();
    }

    private void onDismissClicked(IndexCallback callback, int position, View btn) {
        hideKeyboard();
        callback.onRatedWithComment(position, null);
        dismiss();
    }

    private void updateCounter(String text) {

        // Example: after typing "Great", the format string receives 5 and 100.
        String finalText = getContext().getString(R.string.app_rating_comment_dialog_text_counter,
                text.length(), 100);
        counterView.setText(finalText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        sendButton.setEnabled(text.isEmpty() == false);
        updateCounter(text);
    }
}
