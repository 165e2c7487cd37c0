package com.dordatia.operator.mvp.data.model

/**
 * One grid standard: its name and the value written to the inverter's grid-code register.
 */
data class Grid(var gridName: String? = null, var gridValue: Int? = null)
