/*
 * Saves one site profile field as JSON of the site id plus the option's key set to the new value,
 * then shows a success tip on the view model's reply.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.google.gson.JsonObject

internal suspend fun ProfileSettingsFragment.saveSiteProfileItem(
    item: OptionItem<String>,
    value: String
) {
    val json = JsonObject().apply {
        addProperty("id", siteInfo.id)
        addProperty(item.key, value)
    }
    activity?.let {
        it.showLoading(getString(R.string.saving))
    }

    // Any emitted value counts as success; with no viewModel nothing is sent.
    viewModel?.updateSiteProfile(json)?.observe(viewLifecycleOwner) {
        showSaveSuccess()
    }
}

internal fun ProfileSettingsFragment.showSaveSuccess() {
    activity?.let {
        it.showTipsByDialog(getString(R.string.common_save_success))
    }
}
