/*
 * Screen where the user types a code of 7 or 8 word characters. The submit button and the Done key
 * both save it to CouponStore as ci, show progress and ask pageActions to reload. Each text change
 * updates the valid and invalid visuals, and the button is enabled only while the text is valid.
 */
package com.dalnetia.vtex.fragments;

import app.api.CouponStore;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mercaldas.android.vtex.R;

/**
 * Screen where the user enters the code stored as ci. Submitting saves it and hands over to
 * pageActions.
 */
public class CouponAccessFragment extends ListenerFragment {

    private Button inputButton;
    private EditText codeInput;
    private TextView invalidText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupons_access, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidText = view.findViewById(R.id.coupons_invalid_ci_text);
        inputButton = view.findViewById(R.id.coupons_input_ci_button);
        // Starts disabled because the field starts empty, which is not a valid code;
        // afterTextChanged enables it once the text matches.
        inputButton.setEnabled(false);
        inputButton.setOnClickListener(v -> onSubmitClicked(v));
        codeInput = view.findViewById(R.id.coupons_edit_ci);
        codeInput.requestFocus();
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                applyValidState(isValidCode(editable.toString()));
            }
        });
        codeInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        // The progress started by a submit from this screen is hidden once the entry view is ready
        // again.
        pageActions.hideProgress();
    }

    /**
     * A Done with a valid code saves it and reloads, returning false so the default Done handling
     * still runs. Any other action, or Done with an invalid code, returns true, so the event is
     * consumed and nothing is saved.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Si se aplasta el botón 'Done' del teclado
        String valueText = codeInput.getText().toString();
        if (actionId == EditorInfo.IME_ACTION_DONE && isValidCode(valueText)) {
            hideKeyboard();
            CouponStore.getInstance(getActivity()).setCi(valueText);
            pageActions.showProgress();
            pageActions.onReload();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts exactly 7 or 8 letters, digits or underscores, so "ABC1234" passes and "ABC-123" or
     * "ABC123" fails.
     */
    private boolean isValidCode(String text) {
        return text.matches("\\w{7,8}");
    }

    /**
     * An invalid state activates the field and shows the warning text. A valid one shows a green
     * check at the end and enables the button.
     */
    private void applyValidState(boolean valid) {
        codeInput.setActivated(!valid);
        codeInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, valid ? R.drawable.icn_check_green : 0, 0);
        inputButton.setEnabled(valid);
        invalidText.setVisibility(valid ? View.GONE : View.VISIBLE);
    }

    private void onSubmitClicked(View v) {
        hideKeyboard();
        CouponStore.getInstance(getActivity()).setCi(codeInput.getText().toString());
        pageActions.showProgress();
        pageActions.onReload();
    }

    /**
     * Does nothing when no view has focus, since the window token is taken from the focused view.
     */
    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),0);
        }

    }

}
