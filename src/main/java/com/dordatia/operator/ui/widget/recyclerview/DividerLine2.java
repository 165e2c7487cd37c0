package com.dordatia.operator.ui.widget.recyclerview;

import android.content.res.Resources;

/**
 * A vertical-list divider one dp thick by default; setSize changes its thickness in pixels.
 */
public class DividerLine2 extends DividerLine {

    public DividerLine2() {
        super(VERTICAL);
        size = Math.max(1, (int) Resources.getSystem().getDisplayMetrics().density);
    }
}
