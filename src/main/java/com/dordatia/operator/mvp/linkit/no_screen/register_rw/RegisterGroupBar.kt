package com.dordatia.operator.mvp.linkit.no_screen.register_rw

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * The divider row between two register groups of the read/write list.
 */
class RegisterGroupBar : MultiItemEntity {
    override val itemType: Int
        get() = RegisterOperating.GROUP_BAR
}
