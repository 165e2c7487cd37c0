package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import com.dordatia.operator.R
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
                fragment.showLoading(this,fragment.getString(R.string.loading))
            }
        }
    }
}
