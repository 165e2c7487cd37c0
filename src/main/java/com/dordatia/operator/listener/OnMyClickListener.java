package com.dordatia.operator.listener;

import android.view.View;

/**
 * A click handed from a screen to its host, with a code saying which action it was (e.g. 0 next,
 * 1 back).
 */
public interface OnMyClickListener {
    void onMyClick(View v, int code);
}
