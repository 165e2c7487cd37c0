/*
 * Saves a two-choice profile option by mapping the selected index to a stored code. It then
 * follows the same loading, update and success-dialog path as the currency save.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

/**
 * 保存站点配置选项：第 0 项保存为 1，第 1 项保存为 5
 */
internal suspend fun saveProfileOption(
    fragment: ProfileSettingsFragment,
    item: OptionItem<String>,
    checkedItem: Ref.IntRef,
) {
    // The id goes alongside the changed key so the update names the site it targets.
    JsonObject().apply {
        addProperty("id", fragment.siteInfo.id)
        addProperty(
            item.key,
            when (checkedItem.element) {
                0 -> 1
                1 -> 5
                else -> null
            },
        )
    }.let { jsonObject ->
        fragment.activity?.let {
            with(fragment) {
                it.showLoading(
                fragment.getString(R.string.saving),
            )
            }
        }
        fragment.viewModel?.updateSiteProfile(jsonObject)?.observe(fragment.viewLifecycleOwner) {
            fragment.activity?.let {
                with(fragment) { it.showTipsByDialog(fragment.getString(R.string.common_save_success)) }
            }
        }
    }
}
