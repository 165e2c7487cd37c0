package com.dordatia.operator.ui.widget.recyclerview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws table cell borders: a line right of and under every cell, and the outer top and left
 * edges, so a grid of cells reads as a table.
 */
public class TableLineDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int size = 1;

    public TableLineDecoration() {
        paint.setColor(Color.parseColor("#D0D0D0"));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        int spanIndex = 0;
        int groupIndex = position;
        if (lm instanceof GridLayoutManager && position != RecyclerView.NO_POSITION) {
            GridLayoutManager grid = (GridLayoutManager) lm;
            spanIndex = grid.getSpanSizeLookup().getSpanIndex(position, grid.getSpanCount());
            groupIndex = grid.getSpanSizeLookup().getSpanGroupIndex(position, grid.getSpanCount());
        }
        boolean vertical = !(lm instanceof LinearLayoutManager)
                || ((LinearLayoutManager) lm).getOrientation() == RecyclerView.VERTICAL;
        boolean firstRow = vertical ? groupIndex == 0 : spanIndex == 0;
        boolean firstColumn = vertical ? spanIndex == 0 : groupIndex == 0;
        outRect.set(firstColumn ? size : 0, firstRow ? size : 0, size, size);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int left = child.getLeft();
            int top = child.getTop();
            int right = child.getRight();
            int bottom = child.getBottom();
            c.drawRect(right, top, right + size, bottom + size, paint);
            c.drawRect(left, bottom, right + size, bottom + size, paint);
            if (top <= parent.getPaddingTop() + size) c.drawRect(left, top - size, right + size, top, paint);
            if (left <= parent.getPaddingLeft() + size) c.drawRect(left - size, top, left, bottom + size, paint);
        }
    }
}
