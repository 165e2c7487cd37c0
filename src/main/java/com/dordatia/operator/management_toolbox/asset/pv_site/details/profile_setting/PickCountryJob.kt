/*
 * Lets the user choose a site's country from a single-choice dialog and passes the choice to
 * SaveIndexProfileJob. run starts a delayed loading indicator as a child job, then observes the
 * view model's country info. Each time that info arrives, showCountryPicker cancels the loading
 * job and builds name and value pairs. It then closes any open edit dialog and tips and opens the
 * picker with the site's current country preselected. On OK, a valid index is saved through
 * SaveIndexProfileJob using the parallel values list; otherwise a tip dialog is shown.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dordatia.operator.R
import com.dordatia.operator.StaticCache
import com.dordatia.operator.mvp.data.model.CountryAndTimezoneInfo
import com.dordatia.operator.mvp.data.model.CountryData
import com.dordatia.operator.smart_link.ui.item.OptionItem
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PickCountryJob(
    private val fragment: ProfileSettingsFragment,
    private val item: OptionItem<String>,
) {

    suspend fun run(scope:CoroutineScope) {
        // This runs as a separate child job so the picker can cancel it. ShowLoadingJob waits 50
        // ms first, so a fast reply cancels it before any indicator appears.
        val loadingJob = scope.launch {
           ShowLoadingJob(fragment).run(this)
        }
        fragment.viewModel?.getCountryInfo()?.observe(fragment.viewLifecycleOwner){ info ->
            showCountryPicker(loadingJob,info)
        }
    }

    private fun showCountryPicker(job:Job,info:CountryAndTimezoneInfo?){
        job.cancel()
        fun getCountries(info: CountryAndTimezoneInfo?):List<Pair<String,Int>>?{
            // Entries that lack a name in the chosen language, or that lack a value, are dropped.
            // A null info or null countryData returns null, and then no dialog opens.
            return info?.countryData?.mapNotNull { data: CountryData ->
                 val name = if (StaticCache.appLanguage == Locale.SIMPLIFIED_CHINESE.language){
                    data.countryCN
                } else {
                    data.countryEN
                }
                val value = data.countryValue
                if (name != null && value != null) {
                    name to value
                } else null
            }

        }

        fun showCountryPickerInternal(){
            val countries = getCountries(info) ?: return
            fragment.editTextDialog?.apply {
                if (isShowing == true) {
                    dismiss()
                }
            }
            // Both lists come from the same pairs, so dialog row i always maps to values[i].
            val values = countries.map { it.second }
            val names = countries.map { it.first }
            // This is -1 when the site's country is not in the list, which leaves no row checked.
            // If the matching value sits at index 5, row 5 is preselected.
            var checkedItem = values.indexOfFirst {
                it == fragment.siteInfo.country
            }

            fragment.activity?.apply {
                with(fragment) { cancelTips() }
            }

            fragment.activity?.let {
                AlertDialog.Builder(it).apply {
                    setTitle(item.name)
                    setSingleChoiceItems(names.toTypedArray(),checkedItem) { _, which ->
                        checkedItem = which
                    }
                    setPositiveButton(fragment.getString(R.string.common_ok)) { _, _ ->
                        if (checkedItem in 0..values.size-1){
                            fragment.lifecycleScope.launchWhenCreated {
                                SaveIndexProfileJob(fragment,item,values,checkedItem).run()
                            }
                        } else {
                            fragment.activity?.apply {
                                with(fragment) { showTipsByDialog(fragment.getString(R.string.dg_r_returnStatus_2)) }
                            }

                        }
                    }
                    setNegativeButton(fragment.getString(R.string.common_cancel), null)
                }.show()
            }

        }

        showCountryPickerInternal()

    }
}
