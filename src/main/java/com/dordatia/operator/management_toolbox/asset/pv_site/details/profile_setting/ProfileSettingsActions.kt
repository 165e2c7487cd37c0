package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.app.Activity
import android.net.Uri
import com.blankj.utilcode.util.UriUtils
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.smart_link.ui.item.OptionItem
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref
import com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting.showList as showProfileList

// The actions the profile settings page names, each run by the helper that does the work.

/** Reloads the site and redraws the list. */
internal suspend fun refreshProfile(viewModel: ProfileSettingsViewModel, fragment: ProfileSettingsFragment) =
    refreshSiteDetails(viewModel, fragment)

/** Builds the list of profile rows from the site info. */
internal suspend fun loadList(fragment: ProfileSettingsFragment) = fragment.showProfileList()

/** A picture picked from the album goes to the upload page, like a taken photo. */
internal suspend fun uploadPickedImage(fragment: ProfileSettingsFragment, uri: Uri) {
    val file = runCatching { UriUtils.uri2File(uri) }.getOrNull() ?: return
    fragment.photoTempFile = file
    fragment.gotoUploadImage()
}

/** Closing the "illegal operation" notice leaves the page. */
internal fun illegalOperationListener(activity: Activity): CupertinoDialog.() -> Unit = { activity.finish() }

/** Saves a text field as typed. */
internal fun textOkListener(fragment: ProfileSettingsFragment, item: OptionItem<String>): (String?) -> Unit = { value ->
    val text = value?.trim()
    if (text.isNullOrEmpty()) {
        fragment.activity?.let { with(fragment) { it.showTipsByDialog(fragment.getString(R.string.dg_r_returnStatus_2)) } }
    } else {
        fragment.lifecycleScopeLaunch { fragment.saveSiteProfileItem(item, text) }
    }
}

/** Saves a number field (price, capacity); anything but a non-negative number is refused. */
internal fun numberOkListener(fragment: ProfileSettingsFragment, item: OptionItem<String>): (String?) -> Unit = { value ->
    val text = value?.trim()
    val number = text?.toDoubleOrNull()
    if (text == null || number == null || number < 0) {
        fragment.activity?.let { with(fragment) { it.showTipsByDialog(fragment.getString(R.string.dg_r_returnStatus_2)) } }
    } else {
        fragment.lifecycleScopeLaunch { fragment.saveSiteProfileItem(item, text) }
    }
}

/** Index 0 is a PV site (type 1), index 1 an ESS site (type 5). */
internal suspend fun saveSiteType(fragment: ProfileSettingsFragment, item: OptionItem<String>, index: Int) =
    saveProfileOption(fragment, item, Ref.IntRef().apply { element = index })

/** The upload interval is picked in minutes and saved in seconds. */
internal suspend fun saveGatewayInterval(
    fragment: ProfileSettingsFragment, item: OptionItem<String>, values: Array<Int>, index: Int
) = fragment.saveDurationOption(item, values, Ref.IntRef().apply { element = index })

/** Saves the grid type chosen from values. */
internal suspend fun saveGridType(
    fragment: ProfileSettingsFragment, item: OptionItem<String>, values: Array<Int>, index: Int
) = fragment.saveSiteProfileSelection(item, values, Ref.IntRef().apply { element = index })

internal suspend fun loadTimeZone(fragment: ProfileSettingsFragment, item: OptionItem<String>) =
    coroutineScope { loadTimeZoneOptions(fragment, item) }

internal suspend fun loadRateUnit(fragment: ProfileSettingsFragment, item: OptionItem<String>) =
    showCurrencyPicker(fragment, item)

internal suspend fun loadCountry(fragment: ProfileSettingsFragment, item: OptionItem<String>) =
    coroutineScope { PickCountryJob(fragment, item).run(this) }

private fun ProfileSettingsFragment.lifecycleScopeLaunch(block: suspend () -> Unit) {
    lifecycleScope.launchWhenCreated { block() }
}
