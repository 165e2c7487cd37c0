/*
 * Backs the inverter center. getInverterStaticData loads the summary, getInverterList loads one
 * filtered page of inverters, and getSiteScreen loads the filter levels. The LiveData fields are
 * private and exposed through getter functions, not properties. removeSite and renameSite act on a
 * device and share one removed LiveData.
 */
package com.dordatia.operator.mvp.assets_management.invertercenter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.assets_management.homepage.ScreenPlantBean
import com.dordatia.operator.mvp.assets_management.powercenter.RenameDeviceRq
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Inverter center: figures, the filtered inverter list, removing and renaming an inverter.
 */
class InverterCenterViewModel : BaseViewModel() {
    /**
     * Filled by getInverterStaticData and read through inverterStaticData().
     */
    private val staticData = MutableLiveData<InvertercenterBean?>()
    private val inverterList = MutableLiveData<InverterBean?>()
    private val siteScreen = MutableLiveData<List<ScreenPlantBean>?>()
    private val removed = MutableLiveData<Any?>()

    /**
     * Each getter returns the private MutableLiveData as read-only LiveData, so only this class
     * posts to it.
     */
    fun inverterStaticData(): LiveData<InvertercenterBean?> = staticData
    fun inverterListLiveData(): LiveData<InverterBean?> = inverterList
    fun getSiteScreenLiveData(): LiveData<List<ScreenPlantBean>?> = siteScreen

    /** An inverter was removed or renamed. */
    fun getremoveSiteLiveData(): LiveData<Any?> = removed

    fun getInverterStaticData() = request({ it: InvertercenterBean? -> staticData.postValue(it) }) {
        RemoteDataSource.getInverterStaticData()
    }

    /**
     * Unlike the gateway list, page is an Int and the last filter is thirdParty, also an Int; null
     * filters are passed on unchanged.
     */
    fun getInverterList(
        page: Int,
        key: String? = null,
        status: String? = null,
        customerAdminId: String? = null,
        customerId: String? = null,
        endUserId: String? = null,
        model: String? = null,
        thirdParty: Int? = null
    ) = request({ it: InverterBean? -> inverterList.postValue(it) }) {
        RemoteDataSource.inverterList(page, key, status, customerAdminId, customerId, endUserId, model, thirdParty)
    }

    /**
     * Fetches the filter levels from getInverterScreen, not from the gateway or user screen calls.
     */
    fun getSiteScreen(customerAdminId: String? = null, customerId: String? = null) =
        request({ it: List<ScreenPlantBean>? -> siteScreen.postValue(it) }) {
            RemoteDataSource.getInverterScreen(customerAdminId, customerId)
        }

    /**
     * Calls removeDevice, so id is an inverter's device id; a null reply is still posted as Unit.
     */
    fun removeSite(id: String) = request({ it: Any? -> removed.postValue(it ?: Unit) }) { RemoteDataSource.removeDevice(id) }

    /**
     * Shares removed with removeSite, so the observer sees the same signal after either action.
     */
    fun renameSite(body: RenameDeviceRq) = request({ it: Any? -> removed.postValue(it ?: Unit) }) {
        RemoteDataSource.renameDevice(body)
    }
}
