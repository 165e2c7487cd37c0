package com.dordatia.operator.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that draws the icon-font glyphs (the fa_* strings) when the app ships the icon font in
 * its assets, and plain text otherwise. With touch sprint on it dims while pressed.
 */
public class MyTextView extends AppCompatTextView {
    /** Asset path of the icon font. */
    public static final String ICON_FONT = "fonts/fontawesome-webfont.ttf";
    private static Typeface iconTypeface;
    private static boolean iconTypefaceLoaded;

    private boolean touchSprint;

    public MyTextView(Context context) {
        super(context);
        init(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Typeface typeface = getIconTypeface(context);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    private static synchronized Typeface getIconTypeface(Context context) {
        if (!iconTypefaceLoaded) {
            iconTypefaceLoaded = true;
            try {
                iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), ICON_FONT);
            } catch (RuntimeException e) {
                // No icon font shipped: the default typeface is kept.
                iconTypeface = null;
            }
        }
        return iconTypeface;
    }

    /**
     * Turns the pressed-state dimming on or off.
     */
    public void setTouchSprint(boolean touchSprint) {
        this.touchSprint = touchSprint;
        if (!touchSprint) {
            setAlpha(1f);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchSprint && isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setAlpha(0.6f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setAlpha(1f);
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
