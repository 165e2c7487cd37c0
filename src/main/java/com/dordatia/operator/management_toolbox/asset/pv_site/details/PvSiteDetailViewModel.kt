package com.dordatia.operator.management_toolbox.asset.pv_site.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting.SiteDetails
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Activity-scoped model of the PV site details and their pages.
 */
class PvSiteDetailViewModel : BaseViewModel() {
    private val _siteLiveData = MutableLiveData<SiteDetails?>()
    val siteLiveData: LiveData<SiteDetails?> = _siteLiveData
    private val _liveData = MutableLiveData<Any?>()

    /** The site was removed. */
    val liveData: LiveData<Any?> = _liveData

    /** Bumped after each edit of the site elsewhere, so the pages reload. */
    val sendLiveData = MutableLiveData<Int>()

    fun getSite(id: String, page: Int) = request({ it: SiteDetails? -> _siteLiveData.postValue(it) }) {
        RemoteDataSource.getSite(id, page)
    }

    fun removeSite(id: String) = request({ it: Any? -> _liveData.postValue(it ?: Unit) }) {
        RemoteDataSource.removeSite(id)
    }
}
