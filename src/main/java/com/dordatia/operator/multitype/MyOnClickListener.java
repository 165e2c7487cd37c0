package com.dordatia.operator.multitype;

/**
 * Click on a list row, reported by its adapter position.
 */
public interface MyOnClickListener {
    void onClick(int position);
}
