/*
 * Holds one filter category's checked flag and its chosen option; clear() resets both.
 */
package com.dordatia.operator.mvp.assets_management.powercenter

data class DrawListBean(var menuTitle: String, var menuType: String?, var isChecked: Boolean = false, var twoDimensionBean: TwoDimensionBean) {

    fun clear() {
        this.isChecked = false
        this.twoDimensionBean.clear()
    }
}
