package com.dordatia.operator.ui.widget.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical-list divider with no line under the last row.
 */
public class NoLastDividerLine extends DividerLine {

    public NoLastDividerLine() {
        super(VERTICAL);
    }

    @Override
    protected boolean drawAfter(int position, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        return adapter == null || position < adapter.getItemCount() - 1;
    }
}
