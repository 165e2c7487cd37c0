/*
 * Wraps a platform DatePickerDialog. The constructor parses the given text into a Calendar for the
 * starting day, then builds the dialog with a listener that formats the picked day back into the
 * same pattern. It then caps the picker at the current moment and shows the dialog.
 */
package com.dordatia.operator.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks the start day of a chart ("yyyy-MM-dd"), starting from the given date (today when it does
 * not parse). Days after today cannot be chosen. Shown as soon as it is built.
 */
public class SelectCalendarPup {

    public interface OnClick {
        void onSelect(String date);
    }

    public static class SelectCalendarPupBuilder {
        final Context context;
        final View anchor;
        final String date;
        final OnClick onClick;

        public SelectCalendarPupBuilder(Context context, View anchor, String date, OnClick onClick) {
            this.context = context;
            this.anchor = anchor;
            this.date = date;
            this.onClick = onClick;
        }
    }

    private final DatePickerDialog dialog;

    public SelectCalendarPup(final SelectCalendarPupBuilder builder) {
        // Locale.US keeps the digits ASCII on any device, and the same format object both parses
        // the input and formats the result, so the two agree.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        // A null date skips parsing, so it starts on the current day just like text that fails to
        // parse.
        if (builder.date != null) {
            try {
                c.setTime(format.parse(builder.date));
            } catch (ParseException ignored) {
                // today
            }
        }
        dialog = new DatePickerDialog(builder.context, (view, year, month, dayOfMonth) -> {
            Calendar picked = Calendar.getInstance();
            // picked keeps the current time of day, but only the date part is formatted. The month
            // is 0-based as the picker reports it, so month 2 and day 5 format as yyyy-03-05.
            picked.set(year, month, dayOfMonth);
            if (builder.onClick != null) {
                builder.onClick.onSelect(format.format(picked.getTime()));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // setMaxDate takes the current time in milliseconds, so today stays selectable and every
        // later day is disabled.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
