package com.dordatia.operator.mvp.data.model

/**
 * The grid standards of one inverter model. Models with sub devices are told apart by register
 * 0x290B (array290B) and, when subdivided, by the dip switch value in 0x2B1B.
 */
data class ModelAnaly(
    var deviceModel: String? = null,
    var subDevice: Boolean? = null,
    var array290B: List<Array290B?>? = null,
    var gridArray: List<Grid?>? = null,
    var error290B: GridInfos? = null
) {
    data class Array290B(
        var value: String? = null,
        var subdivision: Boolean? = null,
        var dipSwitchValue: List<DipSwitchValue?>? = null,
        var gridInfos: GridInfos? = null
    )

    data class DipSwitchValue(var value: Int? = null)

    data class GridInfos(var supreGrid: List<Grid?>? = null, var nomalGrid: List<Grid?>? = null)
}
