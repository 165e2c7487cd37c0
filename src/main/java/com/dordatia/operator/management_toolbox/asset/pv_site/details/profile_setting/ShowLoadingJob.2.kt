package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.R
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Shows the loading indicator only if the job has not been cancelled within 50 ms.
suspend fun ProfileSettingsFragment.showLoadingJob() {
    delay(50)
    // A cancel during delay() throws there. This check catches a cancel that lands as the delay
    // resumes.
    if (!coroutineContext.isActive) return
    activity?.let {
        showLoading(it, getString(R.string.loading))
    }
}
