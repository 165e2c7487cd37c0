/*
 * Loads country data, collects each distinct currency name and shows a single-choice dialog
 * preselected with the site's current currency. Confirming a valid choice launches the save on the
 * fragment's lifecycle scope. Confirming with nothing selected shows an error tip instead. The
 * selected index lives in an IntRef that the dialog updates and the save reads.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.CountryAndTimezoneInfo
import com.dordatia.operator.smart_link.ui.item.OptionItem
import kotlin.jvm.internal.Ref

internal suspend fun showCurrencyPicker(
    fragment: ProfileSettingsFragment,
    item: OptionItem<String>,
) {
    fragment.viewModel?.getCountryInfo()?.observe(fragment.viewLifecycleOwner) { countryData ->
        showCurrencyChoices(fragment, item, countryData)
    }
}

private fun showCurrencyChoices(
    fragment: ProfileSettingsFragment,
    item: OptionItem<String>,
    countryData: CountryAndTimezoneInfo?,
) {
    // The HashSet drops duplicate rate names, so the dialog order follows hash order, not country
    // order.
    val currencySet = HashSet<String>().apply {
        countryData?.countryData?.forEach { item ->
            item.rateName?.let {
                add(it)
            }
        }
    }
    // Closes an edit dialog first if one is showing.
    fragment.editTextDialog?.takeIf { it.isShowing == true }?.dismiss()
    val itemList = currencySet.toTypedArray()
    val checkedItem = Ref.IntRef().apply {
        // indexOfFirst gives -1 when the current currency is absent or null, so no row starts
        // checked.
        element = itemList.indexOfFirst { it == fragment.siteInfo.currencyUnit }
    }
    fragment.activity?.let {
        with(fragment) { it.cancelTips() }
    }
    // If the fragment has no activity, the function returns without showing a dialog.
    AlertDialog.Builder(fragment.activity ?: return)
        .setTitle(item.name)
        .setSingleChoiceItems(itemList, checkedItem.element) { _, which ->
            checkedItem.element = which
        }
        .setPositiveButton(
            fragment.getString(R.string.common_ok),
        ) { _, _ ->
            if (checkedItem.element in itemList.indices) {
                fragment.lifecycleScope.launchWhenCreated {
                    saveCurrencyProfile(fragment, item, itemList, checkedItem)
                }
            } else {
                fragment.activity?.let {
                    with(fragment) {
                        it.showTipsByDialog(
                        fragment.getString(R.string.dg_r_returnStatus_2),
                    )
                    }
                }
            }
        }
        .setNegativeButton(fragment.getString(R.string.common_cancel), null)
        .show()
}
