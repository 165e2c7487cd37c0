package com.dordatia.operator.mvp.data.model

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A scanned BLE device (list row type 1). Two devices are equal when name and address are, so a set keeps one row
 * per device.
 */
data class BleDevice(val name: String, val address: String) : MultiItemEntity {
    override val itemType: Int
        get() = ITEM_TYPE

    companion object {
        const val ITEM_TYPE = 1
    }
}
