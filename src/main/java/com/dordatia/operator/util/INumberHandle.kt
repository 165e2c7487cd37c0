package com.dordatia.operator.util

/**
 * Number formatting of register values.
 */
interface INumberHandle {
    /**
     * The number of decimals a value scaled by otherNumber needs, e.g. 0.1 → 1, 0.01 → 2,
     * 10 → 0.
     */
    fun getPrecisionByOtherNumber(otherNumber: Double): Int
}
