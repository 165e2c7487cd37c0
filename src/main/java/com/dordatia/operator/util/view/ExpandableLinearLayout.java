/*
 * Folds a vertical LinearLayout by shrinking the height it reports after a normal measure. A
 * ValueAnimator moves expansion from its current value to the target. Each step requests a layout
 * and tells the listener. onMeasure then scales the height between the folded size and the full
 * one. Children keep their full measured sizes, and only the layout's own height changes.
 */
package com.dordatia.operator.util.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout that folds away: toggle() animates it between expanded (fraction 1) and
 * collapsed (fraction 0). Collapsed, it keeps its first child in view when it has more than one
 * (a header to tap), and shrinks to nothing otherwise. It starts expanded.
 */
public class ExpandableLinearLayout extends LinearLayout {

    /** Told the fraction shown (0 collapsed .. 1 expanded) at every step of the animation. */
    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction);
    }

    private static final long DURATION = 250L;

    /**
     * Starting at 1 makes onMeasure leave the height untouched until the first collapse.
     */
    private float expansion = 1f;
    private boolean expanded = true;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public float getExpansion() {
        return expansion;
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        animateTo(1f);
    }

    public void collapse() {
        animateTo(0f);
    }

    private void animateTo(float target) {
        // expanded flips before the animation runs, so a toggle mid-animation reverses it; the new
        // animation starts from the current fraction, not from an end.
        expanded = target > 0f;
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(a -> setExpansion((float) a.getAnimatedValue()));
        animator.start();
    }

    private void setExpansion(float fraction) {
        // Equal values cause no layout and no listener call.
        if (fraction == expansion) {
            return;
        }
        expansion = fraction;
        requestLayout();
        if (listener != null) {
            listener.onExpansionUpdate(fraction);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (expansion >= 1f) {
            return;
        }
        int full = getMeasuredHeight();
        int folded = 0;
        if (getChildCount() > 1) {
            View header = getChildAt(0);
            if (header.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) header.getLayoutParams();
                // The folded height keeps the top padding and the header with its margins, but not
                // the bottom padding.
                folded = getPaddingTop() + lp.topMargin + header.getMeasuredHeight() + lp.bottomMargin;
            }
        }
        // Example: full 400 and folded 100 at expansion 0.5 give 100 + round(300 × 0.5) = 250.
        int height = folded + Math.round((full - folded) * expansion);
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops a detached view from being asked for new layouts.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
