package com.dordatia.operator.smart_link.ui.item

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * 设置列表中的一项：[key] 标识该项，[name] 为标题，[value] 为当前值，
 * [type] 为行的类型，[operable] 为可否点击修改，[isChecked] 为是否选中
 */
data class OptionItem<T>(
    val key: T,
    var name: String,
    var value: String?,
    val type: Int = 0,
    var operable: Boolean = false,
    var isChecked: Boolean = false
) : MultiItemEntity {

    /** 与 [operable] 相同，部分页面以 enable 命名 */
    constructor(key: T, name: String, value: String?, type: Int, enable: Boolean) :
            this(key, name, value, type, operable = enable, isChecked = false)

    override val itemType: Int
        get() = type
}
