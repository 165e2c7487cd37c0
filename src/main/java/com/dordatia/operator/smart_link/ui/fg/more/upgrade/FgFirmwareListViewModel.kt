/*
 * Gets the gateway's firmware version and model from the FgInfo cache, and gets the locally stored
 * firmware for a model from FirmwareRepository. When the cache is empty, or a refresh is asked
 * for, "mget all" refreshes it first. Each getter launches on the IO dispatcher and posts to its
 * own LiveData. An empty cached string is posted as null, and so is a failed repository lookup.
 * getFirmwareList takes the model as a parameter and does not read modelLiveData.
 */
package com.dordatia.operator.smart_link.ui.fg.more.upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FlexGateway 固件列表：网关的当前版本与型号，以及本地已下载的该型号固件
 */
class FgFirmwareListViewModel : BaseViewModel() {

    private val _verLiveData = MutableLiveData<String?>()
    val verLiveData: LiveData<String?> = _verLiveData

    private val _modelLiveData = MutableLiveData<String?>()
    val modelLiveData: LiveData<String?> = _modelLiveData

    private val _firmwareListLiveData = MutableLiveData<List<FirmwareInfo>?>()
    val firmwareListLiveData: LiveData<List<FirmwareInfo>?> = _firmwareListLiveData

    /** [fromHardwareGet] 为 true 时重新向网关读取版本 */
    fun getVer(fromHardwareGet: Boolean) = launch(Dispatchers.IO) {
        // An empty firmwareVer means nothing is cached, so the query also runs when
        // fromHardwareGet is false. A failed query is swallowed, and whatever is cached is posted.
        if (fromHardwareGet || FgInfo.firmwareVer.isEmpty()) {
            // "mget all" carries the system information (model, SN, hardware and firmware version)
            runCatching { FgInfo.sendAndTryCacheResult("mget all", 2_000, 0) }
        }
        // Posting null for an empty version lets observers tell "unknown" apart from a real value.
        _verLiveData.postValue(FgInfo.firmwareVer.takeIf { it.isNotEmpty() })
    }

    fun getModel() = launch(Dispatchers.IO) {
        // Unlike getVer, there is no forced refresh: a model that is already cached is reused.
        if (FgInfo.model.isEmpty()) {
            runCatching { FgInfo.sendAndTryCacheResult("mget all", 2_000, 0) }
        }
        _modelLiveData.postValue(FgInfo.model.takeIf { it.isNotEmpty() })
    }

    /**
     * Any repository exception posts null, the same as having no list.
     */
    fun getFirmwareList(model: String) = launch(Dispatchers.IO) {
        _firmwareListLiveData.postValue(
            runCatching { FirmwareRepository.takeFirmwareInfoListByHardwareModel(model) }.getOrNull()
        )
    }
}
