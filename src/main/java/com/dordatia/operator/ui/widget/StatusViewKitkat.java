package com.dordatia.operator.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.blankj.utilcode.util.BarUtils;

/**
 * Empty view as tall as the status bar, placed at the top of screens that draw under it.
 */
public class StatusViewKitkat extends View {

    public StatusViewKitkat(Context context) {
        super(context);
    }

    public StatusViewKitkat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusViewKitkat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        try {
            height = BarUtils.getStatusBarHeight();
        } catch (RuntimeException e) {
            // No status bar dimension on this platform.
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }
}
