/*
 * Saves one string site-profile field. run puts the site id and the given value under item.key
 * into a JSON body, shows a saving indicator, then observes the view model update. Each emission
 * of that update shows a success tip dialog, whatever the result holds.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.google.gson.JsonObject

class SaveStringProfileJob(
    private val fragment:ProfileSettingsFragment,
    private val item:OptionItem<String>,
    private val value:String
) {
    suspend fun run(){
        val params = JsonObject()
        params.addProperty("id",fragment.siteInfo.id)
        params.addProperty(item.key,value)
        fragment.activity?.apply {
            with(fragment) { showLoading(fragment.getString(R.string.saving)) }
        }
        fragment.viewModel?.updateSiteProfile(params)?.observe(fragment.viewLifecycleOwner){
            showSaveSuccess(fragment)
        }

    }

    private fun showSaveSuccess(fragment: ProfileSettingsFragment) {
        fragment.activity?.apply {
            with(fragment) { showTipsByDialog(fragment.getString(R.string.common_save_success)) }
        }
    }

}
