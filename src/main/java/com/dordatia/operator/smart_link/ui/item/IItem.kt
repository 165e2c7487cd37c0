/*
 * A list row that adds a changeable title to MultiItemEntity's type.
 */
package com.dordatia.operator.smart_link.ui.item

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * 列表中的一行，itemType 决定行的布局
 */
interface IItem : MultiItemEntity {
    var name: String
}
