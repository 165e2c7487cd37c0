/*
 * Lets the user pick a site time zone from a single-choice dialog and saves the choice. The zone
 * list comes from the view model's country info, with labels in Chinese or English depending on
 * the app language. A loading indicator runs until the observer fires. The observer then dismisses
 * any open edit dialog, builds parallel label and value arrays whose indices match the dialog
 * rows, and opens the picker. A shared Ref.IntRef carries the selected index from the row listener
 * to the OK handler, which passes it to saveSelectedTextOption.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dordatia.operator.R
import com.dordatia.operator.StaticCache
import com.dordatia.operator.smart_link.ui.item.OptionItem
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.loadTimeZoneOptions(
    fragment: ProfileSettingsFragment, item: OptionItem<String>
) {
    // The loading indicator runs in its own child job so the observer can cancel it as soon as
    // data arrives.
    val loadingJob = launch {
        fragment.showLoadingJob()
    }
    fragment.viewModel?.getCountryInfo()?.observe(
        fragment.viewLifecycleOwner
    ) {
        loadingJob.cancel()
        // Each zone becomes a value-to-label pair, and pairs with a null value or null label are
        // dropped. A null zone list ends the observer without showing any dialog.
        val optionsData = it?.timeZoneData?.map { zone ->
            val label = if (StaticCache.getAppLanguage() == Locale.SIMPLIFIED_CHINESE.language) {
                zone.keyCN
            } else {
                zone.keyEN
            }
            (zone.value to label)
        }?.filter { pair ->
            pair.first != null && pair.second != null
        }?.map { pair ->
            pair.first!! to pair.second!!
        } ?: return@observe
        fragment.editTextDialog?.let { dialog ->
            if (dialog.isShowing == true) {
                dialog.dismiss()
            }
        }

        val labels = optionsData.map { pair -> pair.second }.toTypedArray()
        val values = optionsData.map { pair -> pair.first }.toTypedArray()
        val checkedItem = Ref.IntRef()
        // If the site's current timeZone is not in values, indexOfFirst returns -1 and no row
        // starts checked.
        checkedItem.element = values.indexOfFirst { it == fragment.siteInfo.timeZone }
        fragment.activity?.let { with(fragment) { it.cancelTips() } }
        // The dialog needs an attached activity; without one, the observer returns here.
        val activity = fragment.activity ?: return@observe
        AlertDialog.Builder(activity)
            .setTitle(item.name)
            .setSingleChoiceItems(labels, checkedItem.element,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Tapping a row only records its index; nothing is saved until OK is
                        // pressed.
                        checkedItem.element = which
                    }
                })
            .setPositiveButton(fragment.getString(R.string.common_ok)) { _, _ ->
                if (checkedItem.element >= 0 && checkedItem.element <= values.size - 1) {
                    fragment.lifecycleScope.launchWhenCreated {
                        fragment.saveSelectedTextOption(
                            item,
                            values.toList(),
                            checkedItem
                        )
                    }
                } else {
                    fragment.activity?.let { it ->
                        with(fragment) { it.showTipsByDialog(fragment.getString(R.string.dg_r_returnStatus_2)) }
                    }
                }
            }
            .setNegativeButton(fragment.getString(R.string.common_cancel), null)
            .show()
    }
}
