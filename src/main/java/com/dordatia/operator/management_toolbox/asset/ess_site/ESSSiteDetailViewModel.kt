package com.dordatia.operator.management_toolbox.asset.ess_site

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting.SiteDetails
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Activity-scoped model of the ESS site details: the site, its fleet pages and its day chart.
 * Failures go to the error / errorStringRes set the activity shows.
 */
class ESSSiteDetailViewModel : BaseViewModel() {
    private val _siteLiveData = MutableLiveData<SiteDetails?>()
    val siteLiveData: LiveData<SiteDetails?> = _siteLiveData
    private val _liveData = MutableLiveData<Any?>()

    /** The site was removed. */
    val liveData: LiveData<Any?> = _liveData

    /** Bumped after each edit of the site elsewhere, so the pages reload. */
    val sendLiveData = MutableLiveData<Int>()

    private val _siteLiveData_2 = MutableLiveData<ESSDetailBean?>()
    val siteLiveData_2: LiveData<ESSDetailBean?> = _siteLiveData_2
    private val chart = MutableLiveData<ChartBean?>()

    fun getChartliveData(): LiveData<ChartBean?> = chart

    fun getSite(id: String, page: Int) = request({ it: SiteDetails? -> _siteLiveData.postValue(it) }, true) {
        RemoteDataSource.getSite(id, page)
    }

    fun removeSite(id: String) = request({ it: Any? -> _liveData.postValue(it ?: Unit) }, true) {
        RemoteDataSource.removeSite(id)
    }

    fun getEssSite(siteId: String, page: Int, key: String? = null) =
        request({ it: ESSDetailBean? -> _siteLiveData_2.postValue(it) }, true) {
            RemoteDataSource.getESSSite(siteId, page, key)
        }

    fun getChart(siteId: String, startDate: String, endDate: String) =
        request({ it: ChartBean? -> chart.postValue(it) }, true) {
            RemoteDataSource.getChart(ChartGetBean(siteId, startDate, endDate))
        }
}
