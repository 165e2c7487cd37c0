package com.dordatia.operator.mvp.data.model

/**
 * Countries (with their currency) and time zones offered when a site is edited.
 */
data class CountryAndTimezoneInfo(
    var countryData: List<CountryData>? = null,
    var timeZoneData: List<TimeZoneData>? = null
)
