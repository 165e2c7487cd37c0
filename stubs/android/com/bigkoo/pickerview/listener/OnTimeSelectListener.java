/*
 * Stand-in for the library Android-PickerView (com.contrarywind:Android-PickerView:4.1.9), written for
 * this project because no registry serves it. Only the members the app calls.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/** Receives the time chosen in a TimePickerView. */
public interface OnTimeSelectListener {
    /** {@code v} is the submit button that confirmed the choice. */
    void onTimeSelect(Date date, View v);
}
