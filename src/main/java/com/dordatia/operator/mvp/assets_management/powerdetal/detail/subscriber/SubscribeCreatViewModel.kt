/*
 * Loads an existing subscription, the site's devices and the devices tied to a subscription, and
 * saves one. Each call goes through the base request helper and posts to its own LiveData. The
 * same save call serves both create and edit, depending on whether subId is null.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.assets_management.powercenter.DeviceBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource

/**
 * Creating or editing an event subscription and choosing its devices.
 */
class SubscribeCreatViewModel : BaseViewModel() {
    private val subGet = MutableLiveData<SubGetBean?>()
    private val created = MutableLiveData<Any?>()
    private val devices = MutableLiveData<List<DeviceBean?>?>()
    private val subDevices = MutableLiveData<DeviceSubBean?>()

    fun subGetLiveData(): LiveData<SubGetBean?> = subGet
    fun createLiveData(): LiveData<Any?> = created
    fun deviceListLiveData(): LiveData<List<DeviceBean?>?> = devices
    fun subDeviceListLiveData(): LiveData<DeviceSubBean?> = subDevices

    fun subGet(id: String) = request({ it: SubGetBean? -> subGet.postValue(it) }) { RemoteDataSource.subGet(id) }

    /**
     * assetType is passed through to the data source. ReportViewModel uses 1 for gateways with the
     * same call.
     */
    fun deviceList(siteId: String, assetType: Int) = request({ it: List<DeviceBean?>? -> devices.postValue(it) }) {
        RemoteDataSource.deviceList(siteId, assetType)
    }

    fun subDeviceList(siteId: String, subId: String, assetType: Int) =
        request({ it: DeviceSubBean? -> subDevices.postValue(it) }) {
            // Passing assetType by name leaves any other defaulted parameters of subDeviceList at
            // their defaults.
            RemoteDataSource.subDeviceList(siteId, subId, assetType = assetType)
        }

    /**
     * The ArrayLists end up as CreatSub's List fields. The call posts Unit to created when the
     * reply has no body.
     */
    fun creatSuber(
        email: String,
        mobile: String?,
        subId: String?,
        timeZone: Int?,
        receiveTime: List<String?>?,
        notificationIds: ArrayList<String?>,
        notificationType: ArrayList<Int>
    ) = request({ it: Any? -> created.postValue(it ?: Unit) }) {
        RemoteDataSource.creatSuber(CreatSub(email, mobile, subId, timeZone, receiveTime, notificationIds, notificationType))
    }
}
