/*
 * Observes the view model's country and time-zone data and, on every emission, reloads the header
 * picture and rebuilds the whole settings list from the fragment's siteInfo. The extension only
 * reads fragment state (viewModel, siteInfo, siteTypeArray, gridArray) and writes the adapter and
 * the refresh indicator. Country and time-zone codes are turned into display names through the
 * observed lookup tables, in Chinese or English depending on the app language. Because it observes
 * with viewLifecycleOwner, it must be called while the fragment's view exists.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.forEach
import com.bumptech.glide.Glide
import com.dordatia.operator.R
import com.dordatia.operator.StaticCache
import com.dordatia.operator.smart_link.ui.item.OptionItem
import java.util.Locale

/**
 * 将站点信息转换并展示到 UI
 *
 * 输入：`CountryAndTimezoneInfo` 包含国家与时区映射，用于转换显示文本
 * 输出：刷新 `adapter` 列表项
 */
suspend fun ProfileSettingsFragment.showList() {
    // With no view model or no country LiveData, nothing is observed, so the list stays unchanged
    // and the refresh indicator is never cleared here.
    viewModel?.let { vm ->
        vm.getCountryInfo()?.observe(viewLifecycleOwner) { countryInfo ->
            adapter.headerLayout?.forEach { view ->
                if (view is AppCompatImageView) {
                    // A detached fragment has no context, so the header image load is skipped;
                    // when loading fails, Glide shows site_default_image instead.
                    context?.let { ctx ->
                        Glide.with(ctx).load(siteInfo.config?.picture)
                            .error(R.mipmap.site_default_image)
                            .dontAnimate()
                            .centerCrop()
                            .into(view)
                    }
                }
            }
            // Each emission replaces the list with eleven rows in fixed display order, and only
            // the install time row is passed enable = false. Missing values become empty text, so
            // a null price with unit CNY shows " CNY/kWh".
            adapter.setList(
                listOf(
                    OptionItem(
                        "siteName",
                        getString(R.string.common_site_name),
                        siteInfo.name ?: "",
                        0,
                        enable = true
                    ),
                    OptionItem(
                        "INSTALL_TIME",
                        getString(R.string.solar_launched),
                        siteInfo.createdAtStr ?: "",
                        0,
                        enable = false
                    ),
                    OptionItem(
                        "country",
                        getString(R.string.siteEdit_country),
                        when(StaticCache.appLanguage){
                            // Only an appLanguage equal to the language code of
                            // Locale.SIMPLIFIED_CHINESE, which is "zh", selects Chinese names;
                            // every other value uses the English names.
                            Locale.SIMPLIFIED_CHINESE.language -> {
                                // The first entry whose countryValue equals siteInfo.country is
                                // used; a missing table or no match gives an empty string.
                                countryInfo?.countryData?.find { it.countryValue == siteInfo.country }?.countryCN ?: ""
                            }
                            else -> {
                                // Same lookup as the Chinese branch, taking the English name of
                                // the matched country.
                                countryInfo?.countryData?.find { it.countryValue == siteInfo.country }?.countryEN ?: ""
                            }
                        },
                        0,
                        enable = true
                    ),
                    OptionItem(
                        "timeZone",
                        getString(R.string.siteEdit_time_zone),
                        when(StaticCache.appLanguage){
                            Locale.SIMPLIFIED_CHINESE.language -> {
                                // Time zones are matched on value against siteInfo.timeZone, with
                                // an empty string when the table is missing or nothing matches.
                                countryInfo?.timeZoneData?.find { it.value == siteInfo.timeZone }?.keyCN ?: ""
                            }
                            else -> {
                                // Same lookup as the Chinese branch, taking the English key of the
                                // matched time zone.
                                countryInfo?.timeZoneData?.find { it.value == siteInfo.timeZone }?.keyEN ?: ""
                            }
                        },
                        0,
                        enable = true
                    ),
                    OptionItem(
                        "electricityPrice",
                        getString(R.string.siteEdit_benchmark_tariff),
                        "${siteInfo.electricityPrice?.toString() ?: ""} ${siteInfo.currencyUnit ?: ""}/kWh",
                        0,
                        enable = true
                    ),
                    OptionItem(
                        "rateUnit",
                        getString(R.string.siteEdit_currency_unit),
                        siteInfo.currencyUnit ?: "",
                        0,
                        enable = true
                    ),
                    OptionItem(
                        "address",
                        getString(R.string.siteEdit_site_address),
                        siteInfo.address ?: "",
                        0,
                        enable = true
                    ),
                    OptionItem(
                        "gatewayInterval",
                        getString(R.string.common_upload_interval),
                        "${
                            siteInfo.uploadInterval?.let { (it / 60).toString() } ?: ""
                        } ${getString(R.string.common_unit_minute)}",
                        0,
                        enable = true
                    ),
                    OptionItem(
                        "installedCapacity",
                        getString(R.string.my_site_setting_capacity),
                        "${siteInfo.installedCapacity?.toString() ?: ""}",
                        0,
                        enable = true
                    ),
                    OptionItem(
                        "siteType",
                        getString(R.string.siteEdit_type),
                        with(siteInfo.type ?: -1) {
                            // Type 5 picks the second entry and any other type, including a null
                            // type, picks the first. The grid row below maps gridType 1 to index 0
                            // and 2 to index 1, while a null gridType becomes -3 and shows empty
                            // text.
                            siteTypeArray.getOrNull(if (this == 5) 1 else 0)
                        },
                        0,
                        enable = true
                    ),
                    OptionItem(
                        "gridType",
                        getString(R.string.my_site_setting_net),
                        gridArray.getOrNull((siteInfo.gridType ?: -2) - 1) ?: "",
                        0,
                        enable = true
                    )
                )
            )
            // The pull-to-refresh spinner stops only after the list has been rebuilt inside the
            // observer.
            refreshLayout?.isRefreshing = false
        }
    }
}
