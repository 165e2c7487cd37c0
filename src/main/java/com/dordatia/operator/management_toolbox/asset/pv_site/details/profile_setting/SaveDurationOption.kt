/*
 * Saves a duration choice to the site profile by sending the site id and the selected value
 * multiplied by 60 under item.key. It shows a saving indicator, then a success tip when the
 * update's LiveData emits.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

internal suspend fun ProfileSettingsFragment.saveDurationOption(
    item: OptionItem<String>, array: Array<Int>, checkedItem: Ref.IntRef
) {
    val json = JsonObject()
    json.addProperty("id", siteInfo.id)
    // For example, an entry of 15 at the checked index is sent as 900. The caller must supply an
    // index within the array.
    json.addProperty(item.key, array[checkedItem.element] * 60)
    activity?.let {
        it.showLoading(getString(R.string.saving))
    }
    viewModel?.updateSiteProfile(json)?.observe(
        viewLifecycleOwner
    ) {
        activity?.let {
            it.showTipsByDialog(getString(R.string.common_save_success))
        }
    }
}
