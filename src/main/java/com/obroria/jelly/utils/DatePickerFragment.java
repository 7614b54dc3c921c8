/*
 * Date-picker dialog that opens on a date given through setDate or, without one, on today's month
 * and day eighteen years back. It sends the picked date to the CalendarInterface set through
 * setActivity. setDate must be called before the dialog is created to take effect, and setActivity
 * must be called before a date is confirmed.
 */
package com.obroria.jelly.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private Calendar calendar;
    private CalendarInterface activity;
    
    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a preset date, default to today minus the adult age
        int timeBack = 0;

        if(calendar == null) {
            timeBack = Const.ADULT_AGE;
            calendar = Calendar.getInstance();
        }

        // With a preset date timeBack stays 0, so the preset year is used unchanged.
        int year = calendar.get(Calendar.YEAR) - timeBack;
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void setActivity(CalendarInterface activity) {
        this.activity = activity;
    }

    public void setDate(Date date){
        // Fields are read in UTC, so year, month and day come from the UTC day of the instant,
        // which can be one day off the local date.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(date);
        calendar = c;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Pass the chosen date on only while the picker is shown
        if(view.isShown()) {
            activity.saveCalendarDate(year, month, day);
        }
    }

}
