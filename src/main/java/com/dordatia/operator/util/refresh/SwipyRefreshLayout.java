/*
 * Lays out one scrolling child to fill the padded area and puts a spinner over it, then turns an
 * over-pull at the child's top or bottom edge into a refresh. Two input paths feed the same state.
 * Plain touch interception serves children without nested scrolling, and the nested-scrolling
 * callbacks serve children with it. nestedPulling keeps the touch path out while a nested pull
 * runs. Both paths grow pullDistance at half the finger's travel, and on release finishPull either
 * starts refreshing, which pins the spinner and calls the listener, or hides it. updateIndicator
 * turns pullDistance and activeEdge into the spinner's visibility, alpha and vertical position.
 */
package com.dordatia.operator.util.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.view.NestedScrollingParent;
import androidx.core.view.ViewCompat;

/**
 * Pull-to-refresh around one scrolling child, from the top and from the bottom: pulling the list
 * down when it is at its top (TOP) or up when it is at its end (BOTTOM) far enough and letting go
 * shows a spinner at that edge and calls the listener with the edge. The spinner stays until
 * setRefreshing(false). setDirection limits the edges that can be pulled.
 */
public class SwipyRefreshLayout extends ViewGroup implements NestedScrollingParent {

    /**
     * Called only when a pull is released at or past triggerDistance, with the edge that was
     * pulled; the public setRefreshing(true) never calls it.
     */
    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    /**
     * Spinner distance per pixel of finger travel, so reaching the 64dp trigger takes 128dp of
     * travel.
     */
    private static final float DRAG_RATE = 0.5f;

    private final int touchSlop;
    private final int indicatorSize;
    /**
     * The released-pull threshold, the spinner's resting distance while refreshing, and the pull
     * at which the spinner becomes fully opaque.
     */
    private final int triggerDistance;
    private final ProgressBar indicator;

    /**
     * Found lazily as the first child that is not the spinner, then kept for the life of the
     * layout.
     */
    private View target;
    private OnRefreshListener listener;
    /**
     * Never null: it starts as TOP and setDirection maps null to TOP.
     */
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private boolean refreshing;
    /** The edge of the pull going on or of the refresh shown. */
    private SwipyRefreshLayoutDirection activeEdge = SwipyRefreshLayoutDirection.TOP;
    /** How far the spinner has come in (px, 0 = hidden). */
    private float pullDistance;
    /**
     * Set once a plain-touch move passes the slop towards an edge that may be pulled; from then on
     * this layout handles the gesture.
     */
    private boolean beingDragged;
    /**
     * Shifted by the slop when a drag starts, so later moves count travel from the slop boundary.
     */
    private float downY;
    /**
     * Set on the first edge over-scroll of a nested scroll and cleared on accept and on stop.
     */
    private boolean nestedPulling;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    /**
     * The spinner is added before any inflated children, so getTarget has to skip it by identity.
     */
    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        indicatorSize = dp(40);
        triggerDistance = dp(64);
        indicator = new ProgressBar(context);
        indicator.setIndeterminate(true);
        // After this, updateIndicator alone decides visibility, from whether pullDistance is
        // positive.
        indicator.setVisibility(GONE);
        addView(indicator);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public SwipyRefreshLayoutDirection getDirection() {
        return direction;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        // With BOTH the previous activeEdge is kept, because a refresh shown from code has no pull
        // to pick an edge; a single edge becomes active at once.
        this.direction = direction == null ? SwipyRefreshLayoutDirection.TOP : direction;
        if (this.direction != SwipyRefreshLayoutDirection.BOTH) {
            activeEdge = this.direction;
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows or hides the spinner without calling the listener. */
    public void setRefreshing(boolean refreshing) {
        // A refresh started from code shows at the configured edge, or with BOTH at the last edge
        // used (TOP at first); a repeated true leaves the edge alone.
        if (refreshing && !this.refreshing && direction != SwipyRefreshLayoutDirection.BOTH) {
            activeEdge = direction;
        }
        setRefreshing(refreshing, false);
    }

    /**
     * Used by code and by finishPull: true pins pullDistance at triggerDistance so the spinner is
     * fully in and opaque, false sets 0, which hides it; only finishPull passes notify true.
     */
    private void setRefreshing(boolean refreshing, boolean notify) {
        this.refreshing = refreshing;
        beingDragged = false;
        pullDistance = refreshing ? triggerDistance : 0f;
        updateIndicator();
        if (refreshing && notify && listener != null) {
            listener.onRefresh(activeEdge);
        }
    }

    private boolean allows(SwipyRefreshLayoutDirection edge) {
        return direction == SwipyRefreshLayoutDirection.BOTH || direction == edge;
    }

    private View getTarget() {
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != indicator) {
                    target = child;
                    break;
                }
            }
        }
        return target;
    }

    /**
     * dir -1 asks whether the child can still scroll up, that is, whether it is not at its top; 1
     * asks about the end. With no child it answers false, so pulls are allowed.
     */
    private boolean targetCanScroll(int dir) {
        View t = getTarget();
        return t != null && t.canScrollVertically(dir);
    }

    // ---- layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View t = getTarget();
        if (t != null) {
            // Math.max keeps padding wider than the layout from producing a negative size.
            t.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        }
        indicator.measure(MeasureSpec.makeMeasureSpec(indicatorSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(indicatorSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getTarget();
        if (child != null) {
            child.layout(getPaddingLeft(), getPaddingTop(), getMeasuredWidth() - getPaddingRight(),
                    getMeasuredHeight() - getPaddingBottom());
        }
        // The spinner is placed at the top centre; its vertical place comes only from
        // translationY.
        int left = (getMeasuredWidth() - indicatorSize) / 2;
        indicator.layout(left, 0, left + indicatorSize, indicatorSize);
        // Re-applied after every layout because the BOTTOM position depends on getHeight.
        updateIndicator();
    }

    /**
     * Example with a 128 px trigger and an 80 px spinner: a pullDistance of 64 gives alpha 0.5; at
     * TOP translationY is 64 - 80 = -16, and at BOTTOM in a 1000 px layout it is 936.
     */
    private void updateIndicator() {
        if (pullDistance <= 0f) {
            indicator.setVisibility(GONE);
            return;
        }
        indicator.setVisibility(VISIBLE);
        // Moves the spinner to the end of the child order so it draws over the list.
        indicator.bringToFront();
        // Past the trigger the spinner stops moving while pullDistance keeps growing, so the
        // release check still sees the whole pull.
        float shown = Math.min(pullDistance, triggerDistance);
        indicator.setAlpha(Math.min(1f, pullDistance / triggerDistance));
        if (activeEdge == SwipyRefreshLayoutDirection.BOTTOM) {
            indicator.setTranslationY(getHeight() - shown);
        } else {
            indicator.setTranslationY(shown - indicatorSize);
        }
    }

    // ---- plain touch (children without nested scrolling)

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing or during a nested pull the child gets every event.
        if (!isEnabled() || refreshing || nestedPulling) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true here takes the rest of the gesture from the child, and that
                // happens only once startDragIfPulled sets beingDragged.
                startDragIfPulled(ev.getY() - downY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
            default:
                break;
        }
        return beingDragged;
    }

    /**
     * Positive dy is downward travel. A downward move past the slop with the child at its top
     * starts a TOP pull, and an upward one with the child at its end starts a BOTTOM pull.
     * Example: down at 100, slop 16, move to 130 starts TOP and downY becomes 116; a later move to
     * 150 counts 34 px of travel, which is 17 px of spinner.
     */
    private void startDragIfPulled(float dy) {
        // The edge chosen stays fixed for the rest of the gesture.
        if (beingDragged) {
            return;
        }
        if (dy > touchSlop && allows(SwipyRefreshLayoutDirection.TOP) && !targetCanScroll(-1)) {
            activeEdge = SwipyRefreshLayoutDirection.TOP;
            beingDragged = true;
            downY += touchSlop;
        } else if (dy < -touchSlop && allows(SwipyRefreshLayoutDirection.BOTTOM) && !targetCanScroll(1)) {
            activeEdge = SwipyRefreshLayoutDirection.BOTTOM;
            beingDragged = true;
            downY -= touchSlop;
        }
    }

    /**
     * Reached after interception or when no child took the touch; returning true on down keeps the
     * gesture coming here, so a pull over a non-clickable area still works.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || nestedPulling) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                startDragIfPulled(dy);
                if (beingDragged) {
                    // Travel is measured inward from the pulled edge; moving back past the start
                    // clamps the spinner to 0 and hides it, but the drag continues.
                    float pulled = activeEdge == SwipyRefreshLayoutDirection.BOTTOM ? -dy : dy;
                    pullDistance = Math.max(0f, pulled * DRAG_RATE);
                    updateIndicator();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    finishPull();
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Shared by both paths: at or past triggerDistance it refreshes and notifies with activeEdge;
     * otherwise the spinner is hidden at once, without animation.
     */
    private void finishPull() {
        beingDragged = false;
        if (pullDistance >= triggerDistance) {
            setRefreshing(true, true);
        } else {
            pullDistance = 0f;
            updateIndicator();
        }
    }

    /**
     * Because super is skipped for children without nested scrolling, neither this layout nor its
     * ancestors hear their request.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // a child that scrolls by nested scrolling reports its over-pull through it; others may
        // not stop the pull
        View t = getTarget();
        if (t == null || ViewCompat.isNestedScrollingEnabled(t)) {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    // ---- nested scrolling (RecyclerView and the like)

    @Override
    public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes) {
        // Refusing while refreshing keeps a shown refresh spinner from being pulled further.
        return isEnabled() && !refreshing && (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(@NonNull View child, @NonNull View target, int axes) {
        // Each new nested scroll starts with no pull.
        nestedPulling = false;
        pullDistance = 0f;
    }

    @Override
    public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed) {
        // Runs before the child scrolls, so a scroll back towards the list closes the spinner
        // before the list moves.
        if (!nestedPulling || pullDistance <= 0f) {
            return;
        }
        // moving back towards the list first takes the spinner back in
        boolean back = activeEdge == SwipyRefreshLayoutDirection.TOP ? dy > 0 : dy < 0;
        if (back) {
            float delta = Math.abs(dy) * DRAG_RATE;
            if (delta > pullDistance) {
                // Only the part that closes the spinner is consumed. Example: pullDistance 10 and
                // dy 30 at TOP gives delta 15, so 20 is consumed and the child scrolls the
                // remaining 10; for BOTTOM the sign is negative, like dy.
                consumed[1] = Math.round((activeEdge == SwipyRefreshLayoutDirection.TOP ? 1 : -1) * pullDistance / DRAG_RATE);
                pullDistance = 0f;
            } else {
                consumed[1] = dy;
                pullDistance -= delta;
            }
            updateIndicator();
        }
    }

    @Override
    public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Negative dyUnconsumed is scroll left over past the top, and positive is past the end.
        // The first such over-scroll fixes the edge, and later over-scroll towards the other edge
        // does not grow the spinner.
        if (dyUnconsumed < 0 && allows(SwipyRefreshLayoutDirection.TOP) && !targetCanScroll(-1)) {
            if (!nestedPulling) {
                activeEdge = SwipyRefreshLayoutDirection.TOP;
                nestedPulling = true;
            }
        } else if (dyUnconsumed > 0 && allows(SwipyRefreshLayoutDirection.BOTTOM) && !targetCanScroll(1)) {
            if (!nestedPulling) {
                activeEdge = SwipyRefreshLayoutDirection.BOTTOM;
                nestedPulling = true;
            }
        } else {
            return;
        }
        boolean sameEdge = (activeEdge == SwipyRefreshLayoutDirection.TOP) == (dyUnconsumed < 0);
        if (sameEdge) {
            // For example, 40 px left over adds 20 px of spinner.
            pullDistance += Math.abs(dyUnconsumed) * DRAG_RATE;
            updateIndicator();
        }
    }

    @Override
    public void onStopNestedScroll(@NonNull View target) {
        // Only a nested scroll that became a pull reaches finishPull.
        if (nestedPulling) {
            nestedPulling = false;
            finishPull();
        }
    }

    /**
     * Consuming the fling keeps the child from flinging away after the finger lifts on a pulled
     * spinner.
     */
    @Override
    public boolean onNestedPreFling(@NonNull View target, float velocityX, float velocityY) {
        // no fling while the spinner is being pulled
        return nestedPulling && pullDistance > 0f;
    }

    @Override
    public int getNestedScrollAxes() {
        return ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    /**
     * Rounds the sizes to whole pixels for measuring and layout.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
