/*
 * Dialog fragment that opens a date picker preset to the current date and passes the chosen date
 * to the listener held at the time the dialog is created.
 */
package com.dalnetia.vtex.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * The listener is kept only in a field, not in the fragment arguments.
     */
    public static DatePickerFragment create(DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setListener(listener);
        return datePickerFragment;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.dateSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Today's date in the default time zone; Calendar.MONTH is zero-based, which is what
        // DatePickerDialog expects.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // create and return a new instance of DatePickerDialog
        return new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
    }
}
