package com.dordatia.operator.util.view;

/** A tap in a nested list: the outer row, the inner row and what was tapped. */
public interface OnRecyclerTypeTwoListener {
    void onItemClickListener(int position, int childPosition, String type);
}
