/*
 * Stand-in for the library XRefreshView (com.andview:refreshview:1.0.2), written for this project
 * because no registry serves it. Only the members the app calls; built on androidx SwipeRefreshLayout.
 */
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Pull-down-to-refresh container: pulling calls the listener's onRefresh(true). */
public class XRefreshView extends SwipeRefreshLayout {
    private SimpleXRefreshListener listener;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnRefreshListener(() -> {
            if (listener != null) listener.onRefresh(true);
        });
    }

    public void setXRefreshViewListener(SimpleXRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends the refresh: the spinner goes away. */
    public void stopRefresh() {
        setRefreshing(false);
    }

    /** Listener with empty defaults; override what is needed. */
    public static class SimpleXRefreshListener {
        /** The user pulled down to refresh ({@code isPullDown} is true). */
        public void onRefresh(boolean isPullDown) {
        }

        /** Loading more at the bottom; this stand-in has no pull-up, so it is never called. */
        public void onLoadMore(boolean isSilence) {
        }
    }
}
