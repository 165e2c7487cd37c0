/*
 * Loads the firmware the cloud offers for one networked device through a callback request. Success
 * replaces the list LiveData, and failure goes to the shared postError handler.
 */
package com.dordatia.operator.mvp.firmware_online_upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import com.dordatia.operator.mvp.data.model.UserFirmwareInfo

/**
 * The firmware the cloud offers for one networked device.
 */
class FirmwareOnlineUpgradeModel : BaseViewModel() {
    private val _list = MutableLiveData<List<UserFirmwareInfo?>>()
    val list: LiveData<List<UserFirmwareInfo?>> = _list

    fun getBroadcastUpgradeFirmwareList(deviceId: String) {
        // Each call replaces the whole list with the callback's result, and nothing is cached
        // between calls.
        RemoteDataSource.getBroadcastUpgradeFirmwareInfo(deviceId, { _list.value = it }, postError)
    }
}
