/*
 * Loads the names of all sites of one type, optionally narrowed by a search key, and publishes
 * them in allSitesLiveData.
 */
package com.dordatia.operator.management_toolbox.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.assets_management.gatewaycenter.AllSiteBean2
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Names of the user's sites of one type, searchable.
 */
class AllSiteNameViewModel : BaseViewModel() {
    private val _allSitesLiveData = MutableLiveData<ArrayList<AllSiteBean2?>?>()
    val allSitesLiveData: LiveData<ArrayList<AllSiteBean2?>?> = _allSitesLiveData
    private val assetMove = MutableLiveData<Any?>()

    fun assetMoveLiveData(): LiveData<Any?> = assetMove

    /**
     * A null result is posted as an empty list, so observers get a list after each answer; the
     * copy only widens the element type to nullable.
     */
    fun getAllSites(siteType: Int, key: String? = null) =
        request({ it: ArrayList<AllSiteBean2>? ->
            _allSitesLiveData.postValue(it?.let { list -> ArrayList<AllSiteBean2?>(list) } ?: arrayListOf())
        }) { RemoteDataSource.getAllSiteName(siteType, key) }
}
