/*
 * Makes a spinner start with no selection. setAdapter wraps the given adapter in PromptAdapter and
 * then, through reflection on AdapterView's selection setters, sets both the next and the current
 * selected position to INVALID_POSITION (-1). For a negative position the wrapper returns a view
 * with the spinner's prompt and reports no item, an invalid row id and an ignored view type. Every
 * other call goes to the wrapped adapter.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * A spinner that selects nothing when its adapter is set: it shows its prompt until an item is
 * picked or selected in code, so no item is reported as selected by default.
 */
public class NoDefaultSpinner extends Spinner {

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // A null adapter is passed through unwrapped, and the selection is still reset afterwards.
        super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));
        // This runs after super.setAdapter, which selects the first item when the adapter has any,
        // so that choice is overwritten with -1.
        clearSelection("setNextSelectedPositionInt");
        clearSelection("setSelectedPositionInt");
    }

    private void clearSelection(String methodName) {
        try {
            // getDeclaredMethod looks only at AdapterView itself, and setAccessible is needed to
            // call a non-public method from this package.
            Method method = AdapterView.class.getDeclaredMethod(methodName, int.class);
            method.setAccessible(true);
            method.invoke(this, AdapterView.INVALID_POSITION);
        } catch (ReflectiveOperationException e) {
            // Without access to the selection fields it keeps the usual first-item default.
        }
    }

    /**
     * Passes everything to the given adapter, except the closed view for no selection, which shows
     * the prompt.
     */
    private class PromptAdapter implements SpinnerAdapter {
        private final SpinnerAdapter adapter;

        PromptAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // For example, with three items and nothing selected, position -1 gets the prompt,
            // inflated fresh each time, while positions 0 to 2 go to the wrapped adapter.
            if (position < 0) {
                TextView promptView = (TextView) LayoutInflater.from(getContext())
                        .inflate(android.R.layout.simple_spinner_item, parent, false);
                promptView.setText(getPrompt());
                return promptView;
            }
            return adapter.getView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return adapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            // The count is unchanged, so drop-down positions match the wrapped adapter's items one
            // for one, with no prompt row.
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < 0 ? null : adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position < 0 ? AdapterView.INVALID_ROW_ID : adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // IGNORE_ITEM_VIEW_TYPE keeps the prompt view out of recycling, so it is never handed
            // back as a convertView to the wrapped adapter.
            return position < 0 ? IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
