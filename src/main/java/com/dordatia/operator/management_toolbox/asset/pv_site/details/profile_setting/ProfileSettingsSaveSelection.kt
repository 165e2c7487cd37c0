/*
 * Saves a chosen option by sending the Int at the checked index, with the site id, to the view
 * model's profile update.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

internal suspend fun ProfileSettingsFragment.saveSiteProfileSelection(
    item: OptionItem<String>,
    array: Array<Int>,
    checkedItem: Ref.IntRef
) {
    val json = JsonObject().apply {
        addProperty("id", siteInfo.id)
        // For array [10, 20, 30] and element 1 the field is 20; an out-of-range index throws
        // before loading shows.
        addProperty(item.key, array[checkedItem.element])
    }
    activity?.let {
        it.showLoading(getString(R.string.saving))
    }
    viewModel?.updateSiteProfile(json)?.observe(viewLifecycleOwner) {
        showSaveSuccess()
    }
}
