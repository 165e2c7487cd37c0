/*
 * Models one selectable menu entry: a title, an optional type, a checked flag and the chosen
 * sub-item held in a TwoDimensionBean, which clear resets together with the flag.
 */
package com.dordatia.operator.mvp.assets_management.homepage

data class FlexListBean(
    var menuTitle: String,
    var menuType: String?,
    var isChecked:Boolean = false,
    var twoDimensionBean:TwoDimensionBean
){
    fun clear(){
        isChecked = false
        twoDimensionBean.clear()
    }

    /**
     * Compares all four fields, including the nested bean through its own equals, so two cleared
     * entries with the same title and type are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FlexListBean

        if (menuTitle != other.menuTitle) return false
        if (menuType != other.menuType) return false
        if (isChecked != other.isChecked) return false
        if (twoDimensionBean != other.twoDimensionBean) return false

        return true
    }

    override fun hashCode(): Int {
        var result = menuTitle.hashCode()
        result = 31 * result + (menuType?.hashCode() ?: 0)
        result = 31 * result + isChecked.hashCode()
        result = 31 * result + twoDimensionBean.hashCode()
        return result
    }
}
