package com.dordatia.operator.mvp.download_upgrade_firmware

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.MyApplication
import com.dordatia.operator.R
import com.dordatia.operator.common.Constant
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.httpclient.error.GetHttpErrorInfoDelegate
import com.dordatia.operator.httpclient.error.NetError
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import com.dordatia.operator.mvp.data.model.UserFirmwareInfo
import com.dordatia.operator.mvp.data.model.UserFirmwareListInfo
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.mvp.data.repository.remote_repository.RemoteRepository
import com.dordatia.operator.util.CommApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Activity-scoped model of the firmware screens: the cloud list, the firmware chosen from it,
 * and the download / delete state of its versions.
 */
class FirmwareViewModel : BaseViewModel() {

    private val _firmwareInfoList = MutableLiveData<List<UserFirmwareInfo>>()
    val firmwareInfoList: LiveData<List<UserFirmwareInfo>> = _firmwareInfoList

    private var current: UserFirmwareInfo? = null
    val currentFirmwareInfo: UserFirmwareInfo? get() = current

    private val _listItemRemovedLiveData = MutableLiveData<String?>()
    val listItemRemovedLiveData: LiveData<String?> = _listItemRemovedLiveData

    private val _downloadList = MutableLiveData<List<Firmware>>()
    val downloadList: LiveData<List<Firmware>> = _downloadList

    private val _downloadCompletedNotifyLiveData = MutableLiveData<Firmware?>()
    val downloadCompletedNotifyLiveData: LiveData<Firmware?> = _downloadCompletedNotifyLiveData

    /** Rows of the releases list, updated while they download. */
    private var releasedList: ArrayList<Firmware>? = null

    /** Firmware of the installer list is stored under "INSTALLER", the rest under the user id. */
    private var isInstaller = false

    fun setCurrentFirmwareInfo(info: UserFirmwareInfo) {
        current = info
    }

    fun getUserFirmwareListInfo(templateId: String?, hardwareModel: String?, module: String?) =
        loadList { RemoteDataSource.getUserFirmwareListInfo(templateId, hardwareModel, module) }

    fun getInstallerFirmware(templateId: String?, hardwareModel: String?, module: String?) =
        loadList { RemoteDataSource.getInstallerFirmware(templateId, hardwareModel, module) }

    private fun loadList(request: suspend () -> UserFirmwareListInfo?) = launch(Dispatchers.IO) {
        runCatching { request() }
            .onSuccess { _firmwareInfoList.postValue(it?.firmwareInfo?.filterNotNull() ?: listOf()) }
            .onFailure { postError(it) }
    }

    private fun ownerId(): String? =
        if (isInstaller) "INSTALLER"
        else MyApplication.getInstance().applicationContext
            .getSharedPreferences("share_data", Context.MODE_PRIVATE)
            .getString(Constant.USER_ID, "INSTALLER")

    private fun versions(): List<FirmwareInfo> =
        current?.sameTypeFirmware?.filterNotNull()?.filter { it.crc32 != null } ?: listOf()

    private fun FirmwareInfo.toRow(state: Int) = Firmware(
        crc32!!, state, version = firmwareVersion,
        time = kotlin.runCatching { CommApi.myStrToDate(uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ") }.getOrNull()
            ?: uploadAt
    )

    /**
     * Fills list with the versions of the current firmware already stored on the phone.
     */
    fun showAlreadyDownloadedList(list: ArrayList<Firmware>, isInstaller: Boolean) {
        this.isInstaller = isInstaller
        val owner = ownerId()
        list.clear()
        versions().filter { FirmwareRepository.hasDownloaded(it, owner) }
            .forEach { list.add(it.toRow(1)) }
        _downloadList.value = list
    }

    /**
     * Fills list with every version of the current firmware: stored ones can be used at once,
     * the others wait for their download.
     */
    fun showReleasedList(list: ArrayList<Firmware>, isInstaller: Boolean) {
        this.isInstaller = isInstaller
        val owner = ownerId()
        list.clear()
        versions().forEach {
            list.add(it.toRow(if (FirmwareRepository.hasDownloaded(it, owner)) 3 else 0))
        }
        releasedList = list
        _downloadList.value = list
    }

    /**
     * Fills list with the versions a networked device can be upgraded to by the cloud.
     */
    fun showOnlineFirmwareList(list: ArrayList<Firmware>) {
        list.clear()
        versions().forEach { list.add(it.toRow(4)) }
        _downloadList.value = list
    }

    /**
     * Downloads one version, checks its crc32 and stores it under the current owner.
     */
    fun download(firmware: Firmware) {
        val info = versions().firstOrNull { it.crc32 == firmware.id } ?: return
        val owner = ownerId()
        firmware.state = 2
        firmware.failMsg = null
        _downloadList.value = releasedList ?: listOf(firmware)
        launch(Dispatchers.IO) {
            runCatching {
                val bytes = RemoteRepository.downloadSmallFile(info.fullFilePath)
                    ?: return@runCatching R.string.http_fail_text
                val path = FirmwareRepository.saveFirmware(info, bytes, owner)
                    ?: return@runCatching R.string.unknown_error
                info.localPath = path
                FirmwareRepository.saveFirmwareInfo(owner, info)
                null
            }.onSuccess { failMsg ->
                if (failMsg == null) {
                    firmware.state = 3
                    _downloadCompletedNotifyLiveData.postValue(firmware.copy(state = 1))
                } else {
                    firmware.state = -1
                    firmware.failMsg = failMsg
                }
            }.onFailure {
                firmware.state = -1
                firmware.failMsg =
                    if (GetHttpErrorInfoDelegate().getHttpErrorInfo(it) is NetError) R.string.network_error
                    else R.string.http_fail_text
            }
            _downloadList.postValue(releasedList ?: listOf(firmware))
        }
    }

    /**
     * Deletes the stored file and row of one version, then tells every list to drop it.
     */
    fun notifyAllListItemRemoved(id: String, userId: String?) {
        FirmwareRepository.takeFirmwareInfo(id, userId)?.let {
            FirmwareRepository.deleteFirmwareById(it._id)
        }
        _listItemRemovedLiveData.value = id
    }
}
