/*
 * Fetches the summary and the monthly chart for a site type, each call into a LiveData of its own.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Summary and monthly chart of all sites of one type (1 PV, 5 ESS).
 */
class SiteSummaryViewModel : BaseViewModel() {

    /**
     * Each call makes a fresh LiveData, so callers must observe the one returned; one from an
     * earlier call never sees later results.
     */
    fun getSiteSummary(type: Int): LiveData<MySiteSummary?> = MutableLiveData<MySiteSummary?>().also { live ->
        request({ it: MySiteSummary? -> live.postValue(it) }) { RemoteDataSource.getSiteSummary(type) }
    }

    fun getSiteChart(type: Int): LiveData<MySiteChart?> = MutableLiveData<MySiteChart?>().also { live ->
        request({ it: MySiteChart? -> live.postValue(it) }) { RemoteDataSource.getSiteChart(type) }
    }
}
