package com.dordatia.operator.listener;

import android.view.View;

/** A click on one of several buttons of a view, told apart by index. */
public interface OnMyClickListener {
    void onMyClick(View v, int index);
}
