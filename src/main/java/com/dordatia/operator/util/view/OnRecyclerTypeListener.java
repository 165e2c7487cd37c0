package com.dordatia.operator.util.view;

/** A tap on a list row, with what was tapped (e.g. "setting", "delete"). */
public interface OnRecyclerTypeListener {
    void onItemClickListener(int position, String type);
}
