package com.dordatia.operator.mvp.assets_management.utils

import java.math.BigDecimal

/**
 * Money as the asset screens show it: above 9999 in thousands ("12.34k EUR").
 */
object Kmoney {
    @JvmStatic
    fun money(money: Double, rateCountry: String): String =
        if (money > 9999) {
            BigDecimal(money).divide(BigDecimal(1000)).setScale(2, BigDecimal.ROUND_DOWN)
                .toDouble().toString() + "k " + rateCountry
        } else {
            "$money $rateCountry"
        }
}
