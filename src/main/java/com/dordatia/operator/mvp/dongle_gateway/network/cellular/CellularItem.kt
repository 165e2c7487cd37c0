package com.dordatia.operator.mvp.dongle_gateway.network.cellular

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * One row of a network info or setting list; type picks the row layout.
 */
class CellularItem(
    val key: String,
    val name: String,
    var value: String,
    val type: Int = 0,
    var operable: Boolean = false
) : MultiItemEntity {
    override val itemType: Int
        get() = type
}
