package com.dordatia.operator.mvp.data.model

import com.google.gson.annotations.SerializedName

/**
 * One country: its names, the value stored on a site, and its currency.
 */
data class CountryData(
    @SerializedName(value = "country_CN")
    var countryCN: String? = null,
    @SerializedName(value = "country_EN")
    var countryEN: String? = null,
    var countryValue: Int? = null,
    var rateName: String? = null
)
