/*
 * Form for naming a new shopping list. The host must call setListener before any button is tapped.
 * It must call setHasShoppingLists before the view is created, because onCreateView reads that
 * flag only once to show or hide the no-lists message. A non-empty name goes to the listener's
 * onMessage. The close button calls onDismiss, and the back button defers to the activity's back
 * handling.
 */
package com.dalnetia.vtex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.mercaldas.android.vtex.R;

import app.contracts.MessageListener;

public class CreateShoppingListFragment extends Fragment {
    private MessageListener listener;
    private boolean hasShoppingLists;

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_create_shopping_list, container, false);
        EditText inputField = view.findViewById(R.id.create_list_edit_text);

        inputField.requestFocus();
        // The lambda captures the input field, so each click reads the field's current text.
        view.findViewById(R.id.create_list_button).setOnClickListener(v -> this.createList(inputField, v));
        view.findViewById(R.id.create_list_close_button).setOnClickListener(this::onCloseClicked);
        view.findViewById(R.id.create_list_back_button).setOnClickListener(this::onBackClicked);
        view.findViewById(R.id.create_list_no_lists_created_message).setVisibility(
                hasShoppingLists ? View.GONE : View.VISIBLE);

        return view;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public void setHasShoppingLists(boolean hasShoppingLists) {
        this.hasShoppingLists = hasShoppingLists;
    }

    private void createList(EditText inputField, View view) {
        // Only an exactly empty string is rejected. A name made of spaces passes unchanged.
        if (inputField.getText().toString().isEmpty()) {
            inputField.setError(getString(R.string.create_list_empty_name));
        } else {
            InputMethodManager imm = null;
            // Without an attached activity, the keyboard is not hidden and the name is not
            // delivered.
            if (getActivity() != null) {
                imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                listener.onMessage(inputField.getText().toString());
            }
        }
    }

    private void onCloseClicked(View view) {
        listener.onDismiss();
    }

    private void onBackClicked(View view) {
        getActivity().onBackPressed();
    }
}
