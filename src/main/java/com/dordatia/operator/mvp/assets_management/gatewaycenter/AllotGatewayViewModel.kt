/*
 * Backs the screen that moves a gateway to another site. getAllSites searches sites by key and
 * posts the list to allSitesLiveData, and assetMove sends the move and then signals
 * assetMoveLiveData. Each one hands request a callback that posts the reply, along with the
 * RemoteDataSource call.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Sites found by name, and moving a gateway to one of them.
 */
class AllotGatewayViewModel : BaseViewModel() {
    private val _allSitesLiveData = MutableLiveData<List<AllSiteBean?>?>()
    val allSitesLiveData: LiveData<List<AllSiteBean?>?> = _allSitesLiveData
    private val assetMoved = MutableLiveData<Any?>()

    fun assetMoveLiveData(): LiveData<Any?> = assetMoved

    fun getAllSites(key: String) = request({ it: ArrayList<AllSiteBean>? -> _allSitesLiveData.postValue(it) }) {
        RemoteDataSource.getAllSites(key)
    }

    /**
     * it ?: Unit posts a non-null value even when the reply body is null, so observers still learn
     * that the move finished.
     */
    fun assetMove(body: AssetMoveRq) = request({ it: Any? -> assetMoved.postValue(it ?: Unit) }) {
        RemoteDataSource.assetMove(body)
    }
}
