/*
 * Chains two platform DatePickerDialogs. pickStart runs from the constructor, and its date
 * callback calls pickEnd with the chosen day. The second picker therefore appears only after a
 * start is picked. Both days are formatted with the shared SimpleDateFormat and reach the listener
 * together in one call. Cancelling either picker, or choosing an end outside the range, ends the
 * flow without a callback.
 */
package com.dordatia.operator.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date range ("yyyy-MM-dd" start and end): the start day first, then the end day, which
 * must not be before the start nor (when maxDays is above 0) more than maxDays days after it.
 * Neither may be after today. Shown as soon as it is built.
 */
public class SelectTimeDialog {

    public interface OnClick {
        void onClick(String start, String end);
    }

    public static class SelectTimeDialogBuilder {
        final Context context;
        final int maxDays;
        final String hint;
        final OnClick onSelect;

        public SelectTimeDialogBuilder(Context context, OnClick onSelect) {
            this(context, 0, null, onSelect);
        }

        public SelectTimeDialogBuilder(Context context, int maxDays, OnClick onSelect) {
            this(context, maxDays, null, onSelect);
        }

        public SelectTimeDialogBuilder(Context context, int maxDays, String hint, OnClick onSelect) {
            this.context = context;
            this.maxDays = maxDays;
            this.hint = hint;
            this.onSelect = onSelect;
        }
    }

    /**
     * One day in milliseconds. It ignores daylight-saving shifts, which the rounding in pickEnd
     * absorbs.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final SelectTimeDialogBuilder builder;
    /**
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public SelectTimeDialog(SelectTimeDialogBuilder builder) {
        this.builder = builder;
        pickStart();
    }

    private void pickStart() {
        Calendar c = Calendar.getInstance();
        // m is the picker's zero-based month, which Calendar.set also expects, so it passes
        // through unchanged.
        DatePickerDialog d = new DatePickerDialog(builder.context, (view, y, m, day) -> {
            Calendar start = Calendar.getInstance();
            // set leaves MILLISECOND at the current time's value, so start and end carry stray
            // milliseconds; the day count in pickEnd rounds them away.
            start.set(y, m, day, 0, 0, 0);
            pickEnd(start);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.setTitle(builder.hint);
        // Only days up to today can be picked as the start.
        d.getDatePicker().setMaxDate(System.currentTimeMillis());
        d.show();
    }

    private void pickEnd(final Calendar start) {
        DatePickerDialog d = new DatePickerDialog(builder.context, (view, y, m, day) -> {
            Calendar end = Calendar.getInstance();
            end.set(y, m, day, 0, 0, 0);
            // Adds half a day before dividing, which rounds to the nearest whole day. Across a
            // 23-hour daylight-saving day, three calendar days are 71 h, and (71 + 12) / 24 = 3,
            // where plain division would give 2.
            long days = (end.getTimeInMillis() - start.getTimeInMillis() + DAY / 2) / DAY;
            // A maxDays of 0 or below means there is no upper limit. With maxDays 7, an end 8 days
            // after the start is refused with the toast.
            if (days < 0 || (builder.maxDays > 0 && days > builder.maxDays)) {
                Toast.makeText(builder.context, builder.hint != null ? builder.hint
                        : "1 - " + builder.maxDays, Toast.LENGTH_SHORT).show();
                return;
            }
            if (builder.onSelect != null) {
                builder.onSelect.onClick(format.format(start.getTime()), format.format(end.getTime()));
            }
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        // The earliest selectable end is the start day itself.
        d.getDatePicker().setMinDate(start.getTimeInMillis());
        long max = System.currentTimeMillis();
        if (builder.maxDays > 0) {
            // DAY is a long, so maxDays * DAY is computed in long and cannot overflow int. For
            // example, 7 gives start plus seven days, further capped by now.
            max = Math.min(max, start.getTimeInMillis() + builder.maxDays * DAY);
        }
        // Raising max to at least the start keeps the picker's max date from falling below its min
        // date.
        d.getDatePicker().setMaxDate(Math.max(max, start.getTimeInMillis()));
        d.show();
    }
}
