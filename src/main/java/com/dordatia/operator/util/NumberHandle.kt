package com.dordatia.operator.util

import java.math.BigDecimal

class NumberHandle : INumberHandle {
    override fun getPrecisionByOtherNumber(otherNumber: Double): Int {
        if (otherNumber.isNaN() || otherNumber.isInfinite()) return 0
        // The scale of the plain decimal form, e.g. 0.001 → 3; whole numbers need none.
        val scale = BigDecimal(otherNumber.toString()).stripTrailingZeros().scale()
        return if (scale < 0) 0 else scale
    }
}
