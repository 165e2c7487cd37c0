package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.R
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ShowLoadingJob (
    private val fragment:ProfileSettingsFragment
){
    // Shows the loading indicator only if the job is still active after a short delay
    suspend fun run(scope: CoroutineScope){
        // A response within 50 ms cancels this job first, so the loading indicator does not flash
        // for quick replies.
        delay(50)
        if (scope.isActive){
            fragment.activity?.apply {
                with(fragment) { showLoading(fragment.getString(R.string.loading)) }
            }
        }
    }
}

// Shows the loading indicator only if the job has not been cancelled within 50 ms.
suspend fun ProfileSettingsFragment.showLoadingJob() {
    delay(50)
    // A cancel during delay() throws there. This check catches a cancel that lands as the delay
    // resumes.
    if (!coroutineContext.isActive) return
    activity?.let {
        it.showLoading(getString(R.string.loading))
    }
}
