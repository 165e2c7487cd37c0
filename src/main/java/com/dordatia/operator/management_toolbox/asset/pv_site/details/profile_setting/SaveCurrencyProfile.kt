/*
 * Builds a JSON update holding the site id and the chosen currency string, and shows a saving
 * indicator. It then sends the update through the view model and shows a success dialog each time
 * the result emits.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

internal suspend fun saveCurrencyProfile(
    fragment: ProfileSettingsFragment,
    item: OptionItem<String>,
    itemList: Array<String>,
    checkedItem: Ref.IntRef,
) {
    JsonObject().apply {
        addProperty("id", fragment.siteInfo.id)
        // checkedItem must index itemList; the picker checks this before it calls here.
        addProperty(item.key, itemList[checkedItem.element])
    }.let { jsonObject ->
        fragment.activity?.let {
            with(fragment) {
                it.showLoading(
                fragment.getString(R.string.saving),
            )
            }
        }
        fragment.viewModel?.updateSiteProfile(jsonObject)?.observe(fragment.viewLifecycleOwner) {
            fragment.activity?.let {
                with(fragment) { it.showTipsByDialog(fragment.getString(R.string.common_save_success)) }
            }
        }
    }
}
