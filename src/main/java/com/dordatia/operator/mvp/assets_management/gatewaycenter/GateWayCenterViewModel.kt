/*
 * Backs the gateway center list. getSiteListData fetches one page with an optional search key and
 * filters, then posts the whole GatewayCenterBean, counts and top lists included. getSiteScreen
 * fetches the filter levels for the filter panel. removeSite and renameSite both signal through
 * one LiveData, so an observer reacts the same way after either. Each method passes request a
 * posting callback and a RemoteDataSource call.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.assets_management.homepage.ScreenPlantBean
import com.dordatia.operator.mvp.assets_management.powercenter.RenameDeviceRq
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Paged, filtered gateway list with its counts; removing and renaming a gateway.
 */
class GateWayCenterViewModel : BaseViewModel() {
    private val _homepageLiveData = MutableLiveData<GatewayCenterBean?>()
    val homepageLiveData: LiveData<GatewayCenterBean?> = _homepageLiveData
    private val _siteScreenLiveData = MutableLiveData<List<ScreenPlantBean>?>()
    val siteScreenLiveData: LiveData<List<ScreenPlantBean>?> = _siteScreenLiveData
    private val _removeSiteLiveData = MutableLiveData<Any?>()

    /** A gateway was removed or renamed. */
    val removeSiteLiveData: LiveData<Any?> = _removeSiteLiveData

    /**
     * Returns the very same LiveData as removeSiteLiveData.
     */
    fun getremoveSiteLiveData(): LiveData<Any?> = _removeSiteLiveData

    /**
     * Each filter defaults to null and is passed on to getGatewayCenter unchanged; the page is a
     * Long here, while the inverter list takes an Int.
     */
    fun getSiteListData(
        page: Long,
        key: String? = null,
        status: String? = null,
        customerAdminId: String? = null,
        customerId: String? = null,
        endUserId: String? = null,
        model: String? = null,
        version: String? = null
    ) = request({ it: GatewayCenterBean? -> _homepageLiveData.postValue(it) }) {
        RemoteDataSource.getGatewayCenter(page, key, status, customerAdminId, customerId, endUserId, model, version)
    }

    fun getSiteScreen(customerAdminId: String? = null, customerId: String? = null) =
        request({ it: List<ScreenPlantBean>? -> _siteScreenLiveData.postValue(it) }) {
            RemoteDataSource.getGatewayScreen(customerAdminId, customerId)
        }

    /**
     * postValue from a background thread: if two results post before the main thread runs,
     * LiveData delivers only the last one. A null reply is posted as Unit.
     */
    fun removeSite(id: String) = request({ it: Any? -> _removeSiteLiveData.postValue(it ?: Unit) }) {
        RemoteDataSource.removeDevice(id)
    }

    /**
     * Shares _removeSiteLiveData with removeSite, so an observer cannot tell which of the two
     * actions has finished.
     */
    fun renameSite(body: RenameDeviceRq) = request({ it: Any? -> _removeSiteLiveData.postValue(it ?: Unit) }) {
        RemoteDataSource.renameDevice(body)
    }
}
