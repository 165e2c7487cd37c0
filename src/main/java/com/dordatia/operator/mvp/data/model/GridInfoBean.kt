package com.dordatia.operator.mvp.data.model

/**
 * Root of the grid regulations JSON.
 */
data class GridInfoBean(var modelAnaly: List<ModelAnaly?>? = null)
