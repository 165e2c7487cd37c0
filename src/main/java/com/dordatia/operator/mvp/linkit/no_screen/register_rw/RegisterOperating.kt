/*
 * Holds one row of the register read/write list, whose itemType picks the row layout in a
 * multi-type adapter.
 */
package com.dordatia.operator.mvp.linkit.no_screen.register_rw

import com.chad.library.adapter.base.entity.MultiItemEntity

data class RegisterOperating<K> constructor(
    val key: K,
    val name: String,
    var value: String,
    override val itemType: Int
) : MultiItemEntity {
    companion object {
        const val NO_PERMISSION = 0
        const val WRITE = 2
        const val READ = 4
        const val EXECUTE = 1
        /**
         * Int.MAX_VALUE keeps the group-bar type clear of the small permission codes above.
         */
        const val GROUP_BAR = Int.MAX_VALUE
    }
}
