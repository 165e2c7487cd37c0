/*
 * Backs one gateway's detail screen. getSingleAsset loads the gateway with its inverters into
 * assetLiveData. removeSite and renameSite act on a device and signal through the same removed
 * LiveData, and null replies to them are posted as Unit so the signal still fires.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.assets_management.powercenter.RenameDeviceRq
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * One gateway with its inverters; removing and renaming one of them.
 */
class GateWayDetailViewModel : BaseViewModel() {
    private val _assetLiveData = MutableLiveData<GatewayDetailBean?>()
    val assetLiveData: LiveData<GatewayDetailBean?> = _assetLiveData
    private val removed = MutableLiveData<Any?>()

    fun getremoveSiteLiveData(): LiveData<Any?> = removed

    fun getSingleAsset(id: String) = request({ it: GatewayDetailBean? -> _assetLiveData.postValue(it) }) {
        RemoteDataSource.getSingleAsset(id)
    }

    /**
     * Calls removeDevice rather than removeSite, so id is a device id.
     */
    fun removeSite(id: String) = request({ it: Any? -> removed.postValue(it ?: Unit) }) { RemoteDataSource.removeDevice(id) }

    fun renameSite(body: RenameDeviceRq) = request({ it: Any? -> removed.postValue(it ?: Unit) }) {
        RemoteDataSource.renameDevice(body)
    }
}
