/*
 * A list row whose checked state callers can read and change.
 */
package com.dordatia.operator.smart_link.ui.item

/**
 * 可勾选的一行
 */
interface CheckableItem : IItem {
    var isChecked: Boolean
}
