package com.dordatia.g3.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A settings row: label on the left, value on the right, an optional arrow at the end
 * (the same row as operator.ui.widget.MyItemViewWithRightText, under the name g3 layouts use).
 */
public class MyItemViewWithRightText extends com.dordatia.operator.ui.widget.MyItemViewWithRightText {

    public MyItemViewWithRightText(Context context) {
        super(context);
    }

    public MyItemViewWithRightText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
