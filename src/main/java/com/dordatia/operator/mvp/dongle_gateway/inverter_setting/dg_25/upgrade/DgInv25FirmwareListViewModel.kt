/*
 * Reads an inverter's LCD, boot and DSP versions and its model over a Bluetooth dongle gateway,
 * and supplies firmware lists, all for the device named by currentDevMac. Each query wraps a
 * Modbus command into a gateway packet, waits for the reply on the IO dispatcher, takes a hex
 * string from it and posts the parsed text to LiveData. A failed query posts a string resource to
 * errorStringRes instead. Firmware lists come from the local repository and are routed by module
 * name.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dordatia.g3.utils.CommApi
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.lin_kit.DongleGwDataHandle
import com.dordatia.operator.util.lin_kit.DongleGwDataHandleDelegate
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Packet wrapping and reply conversion come from the delegated DongleGwDataHandle.
 */
class DgInv25FirmwareListViewModel(val currentDevMac: String) : BaseViewModel() ,
    DongleGwDataHandle by DongleGwDataHandleDelegate() {

    private val _lcdFirmwareListLiveData = MutableLiveData<List<FirmwareInfo>>()
    val lcdFirmwareListLiveData : LiveData<List<FirmwareInfo>> = _lcdFirmwareListLiveData

    private val _dspFirmwareListLiveData = MutableLiveData<List<FirmwareInfo>>()
    val dspFirmwareListLiveData : LiveData<List<FirmwareInfo>> = _dspFirmwareListLiveData

    private val _lcdVerLiveData = MutableLiveData<String>()
    val lcdVerLiveData: LiveData<String> = _lcdVerLiveData

    private val _lcdBootVerLiveData = MutableLiveData<String>()
    val lcdBootVerLiveData: LiveData<String> = _lcdBootVerLiveData

    private val _dspVerLiveData = MutableLiveData<String>()
    val dspVerLiveData: LiveData<String> = _dspVerLiveData

    private val _modelLiveData = MutableLiveData<String>()
    val modelLiveData: LiveData<String> = _modelLiveData

    var currentSelectFirmwareId: String? = null

    fun getVer(): Job {
        // The LCD and DSP requests run one after the other in one coroutine, so the DSP query is
        // still sent after an LCD failure and two errors may be posted.
        return launch(Dispatchers.IO) {
            // lcd version
            var dgPacket: ByteArray? = linKITPacket2DGPacket(
                ModbusProtocol.getLcdVersion(),
                1.toByte()
            )
            var res =
                DongleGatewayBleRepository.sendWaitingResultsAsync(
                    currentDevMac,
                    dgPacket
                )
            var pv = LinKitDataHandleDelegate().getResultHexValue(forgeryLinKITReturnData(res))

            if (pv != null) {
                // Hex characters 4–8 give the boot version and 8–12 the LCD version, for example
                // 000001020304 yields boot 01.02 and LCD 03.04; a shorter reply makes substring
                // throw, and an empty string is posted instead.
                _lcdBootVerLiveData.postValue(
                    kotlin.runCatching {
                        "${pv.substring(4, 6)}.${pv.substring(6, 8)}"
                    }.getOrDefault("")
                )
                _lcdVerLiveData.postValue(
                    kotlin.runCatching {
                        "${pv.substring(8, 10)}.${pv.substring(10, 12)}"
                    }.getOrDefault("")
                )
            } else {
                errorStringRes.postValue(R.string.get_inverter_basic_failed)
            }

            // dsp version
            var dspDgPacket: ByteArray? = linKITPacket2DGPacket(ModbusProtocol.getDspVer(),1.toByte())
            var dspRes = DongleGatewayBleRepository.sendWaitingResultsAsync(currentDevMac,dspDgPacket)
            var dsp = LinKitDataHandleDelegate().getResultHexValue(forgeryLinKITReturnData(dspRes))
            if (dsp!=null){
                // Only the first four hex characters are used, so a reply of 0105 shows as 01.05.
                _dspVerLiveData.postValue(
                    kotlin.runCatching {
                        "${dsp.substring(0, 2)}.${dsp.substring(2, 4)}"
                    }.getOrDefault("")
                )
            } else {
                errorStringRes.postValue(R.string.get_inverter_basic_failed)
            }

        }
    }

    fun getModel(): Job {
        return launch(Dispatchers.IO) {
            var dgPacket = linKITPacket2DGPacket(
                ModbusProtocol.getInputModbusCommand(InverterUpgrade.int2CharacterList(10,2),10),
                1.toByte()
            )

            var res =
                DongleGatewayBleRepository.sendWaitingResultsAsync(currentDevMac, dgPacket)
            var model:String? = LinKitDataHandleDelegate().getResultHexValue(forgeryLinKITReturnData(res))

            if (model==null){
                errorStringRes.postValue(R.string.get_inverter_basic_failed)
            } else {
                runCatching {
                    // The hex text is decoded to bytes and read as a string, then trimmed of
                    // spaces and control characters such as zero padding.
                    _modelLiveData.postValue(String(CommApi.hexStrtoBytes(model)).trim { it <= ' ' })
                }.onFailure {
                    errorStringRes.postValue(R.string.get_inverter_basic_failed)
                }
            }
        }
    }

    /**
     * Results are routed by exact module name, so any value other than LCD or DSP is looked up but
     * never posted.
     */
    fun getFirmwareList(hardwareModel: String?, module: String?) {
        var list = FirmwareRepository
            .takeFirmwareInfoListByHardwareModelAndModule(hardwareModel, module)?.toMutableList()

        when {
            module == "LCD" -> {
                _lcdFirmwareListLiveData.postValue(list)
            }
            module == "DSP" -> {
                _dspFirmwareListLiveData.postValue(list)
            }
        }
    }
}
