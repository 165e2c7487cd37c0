/*
 * Loads one firmware record by ID for display and, on an IO coroutine, writes the start-upgrade
 * register to the inverter. showBasicInfo and start both read the same lazily loaded record.
 * Kotlin's default lazy is synchronized, so the repository lookup runs once, whichever thread asks
 * first.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DcInvStartUpgradeViewModel(
    private val firmwareId: String?
) : BaseViewModel() {


    private val _basicInfoLiveData = MutableLiveData<FirmwareInfo>()
    fun showBasicInfo(): LiveData<FirmwareInfo> {
        // Posts on every call, so each caller gets the current record, null included.
        _basicInfoLiveData.postValue(firmwareInfo)
        return _basicInfoLiveData
    }

    private val firmwareInfo: FirmwareInfo? by lazy {
        FirmwareRepository.takeFirmwareInfoById(firmwareId)
    }

    private val firmwareData: ByteArray? by lazy {
        firmwareInfo?.run {
            File(localPath).readBytes()
        }
    }

    fun start() = launch(Dispatchers.IO) {
        // Without a firmware record nothing is written.
        val bean = firmwareInfo ?: return@launch
        runCatching {
            val repository = InvRepository.repository ?: return@runCatching null
            //开始更新命令
            val registerBean = RegisterBean()
            val startAddr = 65295
            registerBean.startAddr = startAddr
            registerBean.writeOne = "6F"
            registerBean.size = 2
            // Example: module DSP with parameter A1B2 gives slave ID 01A1, and another module with
            // no parameter gives 0300. A parameter shorter than two characters throws inside
            // runCatching, so no write happens.
            val modbusId = if (bean.module == "DSP") "01" else "03"
            var firmwareParameter = bean.firmwareParameter?.substring(0, 2) ?: "00"
            //模块前缀 + 固件参数前两位
            val writeSlaveId = (modbusId + firmwareParameter)
            repository.writeRegister(
                registerBean,
                writeSlaveId,
                false,
                2100L,
                5
            )
        }
    }
}
