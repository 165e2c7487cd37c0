package com.dordatia.operator.mvp.dongle_gateway.inverter_setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.bean.ble.BleCommand
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.BleConnecter
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.bleanalysis.BleProtocol
import com.dordatia.operator.util.lin_kit.DongleGwDataHandle
import com.dordatia.operator.util.lin_kit.DongleGwDataHandleDelegate
import com.google.gson.JsonParser
import kotlin.math.max

/**
 * Inverter settings behind a dongle gateway, shared by the overview, initial and other tabs (scoped
 * to the tab host). The gateway names its inverter protocol (pId) and Modbus ID; the register
 * groups come from the local protocol content, and values are read and written over the host's
 * BLE link.
 */
class DongleGwInvSettingViewModel : BaseViewModel(), DongleGwDataHandle by DongleGwDataHandleDelegate() {

    companion object {
        /** Register group types in the protocol content. */
        const val GROUP_SETTING = 3
        const val GROUP_INITIAL = 4
        const val GROUP_OVERVIEW = 5
    }

    private var mainActivity: BleConnecter? = null

    /** Protocol number of the inverter, from the gateway. */
    var pId: String? = null
        private set

    /** Modbus ID of the inverter, from the gateway. */
    var modbusId: Int? = null
        private set

    private val gatewayProtocolMutable = MutableLiveData<String>()

    // Read as a property by the tab fragments and as a getter by the host fragment.
    @get:JvmName("gatewayProtocol")
    val gatewayProtocolLiveData: LiveData<String> get() = gatewayProtocolMutable
    fun getGatewayProtocolLiveData(): LiveData<String> = gatewayProtocolMutable

    private val initialListMutable = MutableLiveData<List<RegisterGroup>>()
    fun getInitialListDataLiveData(): LiveData<List<RegisterGroup>> = initialListMutable

    private val overviewListMutable = MutableLiveData<List<RegisterGroup>>()
    val overviewListDataLiveData: LiveData<List<RegisterGroup>> get() = overviewListMutable

    private val otherGroupMutable = MutableLiveData<List<RegisterGroup>>()
    val otherGroup: LiveData<List<RegisterGroup>> get() = otherGroupMutable

    private val readEndMutable = MutableLiveData<Unit>()
    val readEndLiveData: LiveData<Unit> get() = readEndMutable

    private val writeSuccessMutable = MutableLiveData<RegisterBean>()
    val writeSuccessLiveData: LiveData<RegisterBean> get() = writeSuccessMutable

    private val registerResultMutable = MutableLiveData<RegisterBean>()
    val registerResultLiveData: LiveData<RegisterBean> get() = registerResultMutable

    /** Registers waiting for a reply, by start address. */
    private val pendingRead = hashMapOf<Int, RegisterBean>()
    private val pendingWrite = hashMapOf<Int, RegisterBean>()

    fun setMainActivity(mainActivity: BleConnecter?) {
        this.mainActivity = mainActivity
    }

    /** Asks the gateway which protocol and Modbus ID its inverter has. */
    fun getGatewayProtocol() {
        val connecter = mainActivity
        if (connecter == null) {
            postErrorStringRes2(R.string.http_fail_text)
            return
        }
        connecter.sendCommand(BleCommand(BleProtocol.getGatewayProtocol()))
    }

    fun startGetOverviewData() = startGetData(GROUP_OVERVIEW, overviewListMutable)

    fun startGetInitialData() = startGetData(GROUP_INITIAL, initialListMutable)

    /** Posts the groups of one type and reads every readable register in them. */
    private fun startGetData(groupType: Int, target: MutableLiveData<List<RegisterGroup>>) {
        val protocolId = pId ?: run {
            readEndMutable.postValue(Unit)
            return
        }
        val groups = ProtocolRepository.getRegisterGroupByGroupType(protocolId, groupType)
        target.postValue(groups)
        var queued = 0
        groups.forEach { group ->
            group.templateList?.forEach { register ->
                if (register != null && register.rw?.lowercase()?.contains("r") == true && readRegister(register)) queued++
            }
        }
        if (queued == 0) readEndMutable.postValue(Unit)
    }

    private fun readRegister(register: RegisterBean): Boolean {
        val id = modbusId ?: return false
        val startAddr = register.startAddr ?: return false
        if (id < 0) return false
        val command = BleCommand(BleProtocol.getReadModbusRegister(id, startAddr, max(1, register.size / 2), 3))
        command.retryTimes = 2
        pendingRead[startAddr] = register
        mainActivity?.sendCommand(command) ?: run {
            pendingRead.remove(startAddr)
            return false
        }
        return true
    }

    fun writeValue2Register(register: RegisterBean, value: String) {
        val id = modbusId
        val startAddr = register.startAddr
        // Exactly one register uses the single-write function, more use the multiple-write one.
        val functionCode = if (max(1, register.size / 2) == 1) register.writeOne?.toIntOrNull() else register.writeMultiple?.toIntOrNull()
        if (id == null || id < 0 || startAddr == null || functionCode == null) {
            postErrorStringRes2(R.string.http_fail_text)
            return
        }
        val command = BleCommand(
            BleProtocol.getWriteModbusRegister(
                id, startAddr, max(1, register.size / 2),
                value.substring(max(0, value.length - max(1, register.size / 2) * 4)), functionCode
            )
        )
        pendingWrite[startAddr] = register
        mainActivity?.sendCommand(command)
    }

    fun receiveFromBle(lastSendCommand: ByteArray?, retData: ByteArray?) {
        if (lastSendCommand != null && lastSendCommand.contentEquals(BleProtocol.getGatewayProtocol())) {
            onGatewayProtocol(getStrDataContent(retData))
            return
        }
        when (BleProtocol.getDataType(lastSendCommand).toInt()) {
            // write reply
            7 -> {
                val address = getSendCmdAddress(lastSendCommand) ?: return
                val register = pendingWrite.remove(address) ?: return
                if (isSuccessByStrDataContent(getStrDataContent(retData))) {
                    writeSuccessMutable.postValue(register)
                    // The written value is read back so the list shows what the inverter holds.
                    readRegister(register)
                } else {
                    postErrorStringRes2(R.string.http_fail_text)
                }
            }
            // read reply
            6 -> {
                val address = getSendCmdAddress(lastSendCommand)
                val register = address?.let { pendingRead.remove(it) }
                val content = getStrDataContent(retData)
                if (register != null && isSuccessByStrDataContent(content)) {
                    setValue2RegisterBeanByHexValue(getResultHexValueByStrDataContent(content), register)
                    registerResultMutable.postValue(register)
                }
                if (pendingRead.isEmpty()) readEndMutable.postValue(Unit)
            }
        }
    }

    fun commandTimeOut(lastSendCommand: ByteArray?, errStr: String?) {
        if (lastSendCommand != null && lastSendCommand.contentEquals(BleProtocol.getGatewayProtocol())) {
            postErrorStringRes2(R.string.sl_get_gateway_data_failed)
            readEndMutable.postValue(Unit)
            return
        }
        when (BleProtocol.getDataType(lastSendCommand).toInt()) {
            7 -> {
                getSendCmdAddress(lastSendCommand)?.let { pendingWrite.remove(it) }
                if (errStr.isNullOrBlank()) postErrorStringRes2(R.string.http_fail_text) else postError2(errStr)
            }
            6 -> {
                // A lost read still ends the batch, so the loading tip closes.
                getSendCmdAddress(lastSendCommand)?.let { pendingRead.remove(it) }
                if (pendingRead.isEmpty()) readEndMutable.postValue(Unit)
            }
        }
    }

    /**
     * The gateway answers with a JSON list of protocols; the first entry's pId names the protocol
     * and the first range of its idL gives the Modbus ID (s).
     */
    private fun onGatewayProtocol(json: String?) {
        val first = runCatching { JsonParser().parse(json).asJsonArray.firstOrNull()?.asJsonObject }.getOrNull()
        val protocolId = runCatching { first?.get("pId")?.asString }.getOrNull()
        val id = runCatching { first?.getAsJsonArray("idL")?.firstOrNull()?.asJsonObject?.get("s")?.asInt }.getOrNull()
        if (protocolId.isNullOrBlank() || ProtocolRepository.takeProtocolContent(protocolId) == null) {
            postErrorStringRes2(R.string.sl_get_gateway_data_failed)
            readEndMutable.postValue(Unit)
            return
        }
        pId = protocolId
        modbusId = id
        otherGroupMutable.postValue(ProtocolRepository.getRegisterGroupByGroupType(protocolId, GROUP_SETTING))
        gatewayProtocolMutable.postValue(protocolId)
    }
}
