package com.dordatia.operator.util.view;

/** A tap on a list row. */
public interface OnRecyclerListener {
    void onItemClickListener(int position);
}
