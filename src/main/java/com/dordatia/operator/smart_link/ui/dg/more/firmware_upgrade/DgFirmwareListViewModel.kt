/*
 * Loads data for the firmware list screen on the IO dispatcher, each item into its own LiveData.
 * It loads the gateway's firmware version, the gateway's model, and the locally stored firmware
 * entries for a given model.
 */
package com.dordatia.operator.smart_link.ui.dg.more.firmware_upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.smart_link.ui.dg.DgInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 网关固件列表：网关的当前版本与型号，以及本地已下载的该型号固件
 */
class DgFirmwareListViewModel : BaseViewModel() {

    private val _verLiveData = MutableLiveData<String?>()
    val verLiveData: LiveData<String?> = _verLiveData

    private val _modelLiveData = MutableLiveData<String?>()
    val modelLiveData: LiveData<String?> = _modelLiveData

    private val _firmwareListLiveData = MutableLiveData<List<FirmwareInfo>?>()
    val firmwareListLiveData: LiveData<List<FirmwareInfo>?> = _firmwareListLiveData

    /** [fromHardwareGet] 为 true 时重新向网关读取 */
    fun getVer(fromHardwareGet: Boolean) = launch(Dispatchers.IO) {
        // When the info can't be obtained, the posted version is null rather than an error.
        _verLiveData.postValue(DgInfo.getGwInfo(fromHardwareGet)?.fwVer)
    }

    fun getModel() = launch(Dispatchers.IO) {
        // Posts null when there is no info or the info has no mdl.
        _modelLiveData.postValue(DgInfo.getGwInfo()?.mdl)
    }

    fun getFirmwareList(model: String) = launch(Dispatchers.IO) {
        // A repository failure is caught and posted as null. Observers must tell this null apart
        // from an empty list.
        _firmwareListLiveData.postValue(
            runCatching { FirmwareRepository.takeFirmwareInfoListByHardwareModel(model) }.getOrNull()
        )
    }
}
