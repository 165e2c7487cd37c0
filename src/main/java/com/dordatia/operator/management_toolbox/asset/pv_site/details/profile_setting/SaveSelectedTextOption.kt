/*
 * Saves a text choice to the site profile by sending the site id and the selected string under
 * item.key. It shows a saving indicator, then a success tip when the update emits.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

suspend fun ProfileSettingsFragment.saveSelectedTextOption(
    item: OptionItem<String>, array: List<String>, checkedItem: Ref.IntRef
) {
    val json = JsonObject()
    json.addProperty("id", siteInfo.id)
    // The index is not checked here; loadTimeZoneOptions validates it before launching this call.
    json.addProperty(item.key, array[checkedItem.element])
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
