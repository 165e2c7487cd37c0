/*
 * Extends ExpandableListView with a header view pinned over the top of the list, showing the group
 * of the first visible row. The view installs itself as its own scroll listener and keeps any
 * caller's listener aside to forward events to. On every layout and scroll, updateHeader maps the
 * first visible flat position to its group, lets a HeaderAdapter fill the header, and decides
 * whether it shows. dispatchDraw then paints it after the rows so it sits on top. The header is
 * measured and laid out here but never added as a child; it is only drawn.
 */
package com.dordatia.operator.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose header view floats over the top of the list and shows the title of
 * the group the first visible row belongs to (when the adapter is a HeaderAdapter).
 */
public class LevitateHeaderExpandListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /** Fills the floating header for a group. */
    public interface HeaderAdapter {
        void configureHeader(View header, int groupPosition);
    }

    /**
     * This view is drawn by the list but is not one of its children; null means no floating
     * header.
     */
    private View headerView;
    /**
     * updateHeader sets this flag, and dispatchDraw draws the header only while it is true.
     */
    private boolean headerVisible;
    /**
     * This is the caller's listener. The list's own listener slot always holds this view, because
     * every constructor installs it and the override below only stores.
     */
    private OnScrollListener userScrollListener;

    public LevitateHeaderExpandListView(Context context) {
        super(context);
        // This calls super directly because the overridden setOnScrollListener would only store
        // the listener, not install it.
        super.setOnScrollListener(this);
    }

    public LevitateHeaderExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public LevitateHeaderExpandListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            // measureChild reads the header's layout params, so a view without any gets full width
            // and wrap-content height here.
            if (headerView.getLayoutParams() == null) {
                headerView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // The header is measured with the list's own specs, so a MATCH_PARENT header takes the
            // list's width.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            // The header is pinned at the top-left corner. It never moves when the list scrolls;
            // only its content changes with the group.
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
            updateHeader(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && headerView != null) {
            // It is drawn after super.dispatchDraw so it covers the rows underneath.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    private void updateHeader(int firstVisiblePosition) {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (headerView == null || adapter == null || adapter.getGroupCount() == 0) {
            headerVisible = false;
            return;
        }
        // This turns a flat row index into a packed group and child value. For example, if group 0
        // is expanded with 3 children, flat index 2 is group 0, child 1, so the header shows group
        // 0.
        long packed = getExpandableListPosition(firstVisiblePosition);
        int group = getPackedPositionGroup(packed);
        // A negative group means the row belongs to no group, such as a list header or footer row,
        // so the floating header is hidden.
        if (group < 0) {
            headerVisible = false;
            return;
        }
        if (adapter instanceof HeaderAdapter) {
            ((HeaderAdapter) adapter).configureHeader(headerView, group);
        }
        // Only a header with content floats; an empty one takes no room.
        headerVisible = headerView.getMeasuredHeight() > 0;
        if (headerVisible) {
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (userScrollListener != null) {
            userScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateHeader(firstVisibleItem);
        // The redraw is forced on every scroll callback so the header's new group content shows
        // even when no row moved in or out.
        invalidate();
        if (userScrollListener != null) {
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
