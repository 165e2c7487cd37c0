/*
 * Loads one gateway's asset record and its settings into separate LiveData and sends baud rate
 * changes, each through BaseViewModel's request helper. gatewayGet and onEditBaudRate do nothing
 * when the location id is null.
 */
package com.dordatia.operator.management_toolbox.asset.gateway

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.g3.bean.EditBaudRateBean
import com.dordatia.g3.bean.EditBaudRateInfoBean
import com.dordatia.g3.bean.MySiteSettingDetailBean
import com.dordatia.operator.mvp.assets_management.gatewaycenter.GatewayDetailBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.base.request
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import com.google.gson.JsonObject

/**
 * One gateway: its asset record (console, inverters), its settings and the baud rate change.
 * Failures go to the error / errorStringRes set the activity shows.
 */
class GateWayDetailViewModel : BaseViewModel() {
    private val _assetLiveData = MutableLiveData<GatewayDetailBean?>()
    val assetLiveData: LiveData<GatewayDetailBean?> = _assetLiveData
    private val gateway = MutableLiveData<MySiteSettingDetailBean?>()
    private val editBaudRate = MutableLiveData<JsonObject?>()

    fun gatewayLiveData(): LiveData<MySiteSettingDetailBean?> = gateway

    /** The reply of a baud rate change: {"reboot": "1"} when the gateway restarts. */
    fun editBaudRateLiveData(): LiveData<JsonObject?> = editBaudRate

    /**
     * The record is posted as received, null included.
     */
    fun getSingleAsset(id: String) = request({ it: GatewayDetailBean? -> _assetLiveData.postValue(it) }, true) {
        RemoteDataSource.getSingleAsset(id)
    }

    fun gatewayGet(gatewayLocationId: String?) {
        // A null id returns before any request, so no value and no error is posted.
        val id = gatewayLocationId ?: return
        request({ it: MySiteSettingDetailBean? -> gateway.postValue(it) }, true) { RemoteDataSource.gatewayGet(id) }
    }

    fun onEditBaudRate(gatewayLocationId: String?, baudrate: String?, checkType: String?, endLocation: String?) {
        val id = gatewayLocationId ?: return
        // A null reply is posted as an empty JsonObject, which has no reboot key, so observers
        // still get a value.
        request({ it: JsonObject? -> editBaudRate.postValue(it ?: JsonObject()) }, true) {
            // The id and the three settings go in as given; baudrate, checkType and endLocation
            // may each be null.
            RemoteDataSource.onEditBaudRate(
                EditBaudRateBean("1", id, EditBaudRateInfoBean(baudrate, checkType, endLocation))
            )
        }
    }
}
