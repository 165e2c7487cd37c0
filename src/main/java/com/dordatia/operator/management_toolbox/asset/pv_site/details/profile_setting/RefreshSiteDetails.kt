/*
 * Reloads the fragment's site details by id, then stores them and redraws the list.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

/**
 * 刷新站点详情
 */
internal suspend fun refreshSiteDetails(
    viewModel: ProfileSettingsViewModel,
    fragment: ProfileSettingsFragment,
) {
    val id = fragment.siteInfo.id ?: return
    viewModel.getSiteDetails(id).observe(fragment.viewLifecycleOwner) { details ->
        details?.siteInfo?.let {
            fragment.siteInfo = it
            fragment.showList()
            // Runs only when the details carry siteInfo; a null result leaves the refresh
            // indicator unchanged.
            fragment.refreshLayout?.isRefreshing = false
        }
    }
}
