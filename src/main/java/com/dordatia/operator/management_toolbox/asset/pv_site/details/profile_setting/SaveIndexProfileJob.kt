/*
 * Saves one integer site-profile field chosen by index. run builds a JSON body with the site id
 * and array[checkedItem] under item.key, shows a saving indicator and observes the view model
 * update. The caller must pass an index within array's bounds.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.google.gson.JsonObject

class SaveIndexProfileJob(
    private val fragment:ProfileSettingsFragment,
    private val item:OptionItem<String>,
    private val array:List<Int>,
    private val checkedItem:Int
) {
    suspend fun run(){
        val params = JsonObject()
        params.addProperty("id",fragment.siteInfo.id)
        // For array [3, 7, 9] and checkedItem 1, the field item.key is set to 7.
        params.addProperty(item.key,array[checkedItem])
        fragment.activity?.apply {
            with(fragment) { showLoading(fragment.getString(R.string.saving)) }
        }
        // The emitted result is not inspected, and each emission shows the success tip.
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
