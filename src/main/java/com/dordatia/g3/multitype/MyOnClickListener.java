package com.dordatia.g3.multitype;

/**
 * Reports the position of a clicked row.
 */
public interface MyOnClickListener {
    void onClick(int position);
}
