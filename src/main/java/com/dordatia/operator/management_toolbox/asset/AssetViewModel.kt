/*
 * Fetches the user's site-type map through BaseViewModel's request helper and posts it to
 * siteMapLiveData for screens to observe.
 */
package com.dordatia.operator.management_toolbox.asset

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Which site types ("pv", "ess") the user has.
 */
class AssetViewModel : BaseViewModel() {
    private val _siteMapLiveData = MutableLiveData<Map<String, Boolean>?>()
    val siteMapLiveData: LiveData<Map<String, Boolean>?> = _siteMapLiveData

    /**
     * A null reply is posted as an empty map, so observers never receive null from this call.
     */
    fun getMySite() = request({ it: Map<String, Boolean>? -> _siteMapLiveData.postValue(it ?: mapOf()) }) {
        RemoteDataSource.getMySiteType()
    }
}
