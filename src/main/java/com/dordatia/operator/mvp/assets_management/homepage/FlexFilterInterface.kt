package com.dordatia.operator.mvp.assets_management.homepage

/**
 * What a filter panel tells its host: a choice was tapped, or OK was pressed.
 */
interface FlexFilterInterface {
    fun setRightItemClickListener(listener: ((MenuArray) -> Unit)?)
    fun onRightClickListener(listener: (() -> Unit)?)
}
