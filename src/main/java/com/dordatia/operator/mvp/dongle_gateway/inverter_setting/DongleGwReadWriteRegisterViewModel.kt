/*
 * Reads and writes inverter registers through a dongle gateway over BLE and passes the results to
 * a UI as LiveData. getRegisterList builds the register rows from ProtocolRepository and indexes
 * them by start address. readGroupAllRegister then sends one read per register, and receiveFromBle
 * matches each reply to its register through the address in the last sent command. Each read reply
 * or timeout advances a counter, and readEnd fires once the counter reaches the number of reads
 * sent. itemClick opens a dialog that depends on the register type.
 */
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
import com.dordatia.operator.mvp.linkit.no_screen.register_rw.RegisterOperating
import com.dordatia.operator.util.bleanalysis.BleProtocol
import com.dordatia.operator.util.lin_kit.DongleGwDataHandle
import com.dordatia.operator.util.lin_kit.DongleGwDataHandleDelegate

import kotlin.math.max

/**
 * Unqualified helpers such as getSendCmdAddress, getStrDataContent and isSuccessByStrDataContent
 * are not defined in this class, so they come from BaseViewModel or the delegated
 * DongleGwDataHandle.
 */
class DongleGwReadWriteRegisterViewModel : BaseViewModel(), IReadWriteRegister ,
    DongleGwDataHandle by DongleGwDataHandleDelegate()
{
    /**
     * Rows in display order. dataMap points at the same objects keyed by start address, so setting
     * a value through the map also changes the row in this list.
     */
    val data: MutableList<RegisterOperating<*>> = mutableListOf()
    var dataMap: MutableMap<Int, RegisterOperating<*>> = hashMapOf()
    var mainActivity: BleConnecter? = null
    var modbusId: Int? = null
    private val notifyItemChangedMutable = MutableLiveData<RegisterOperating<*>>()
    private val showEditRegisterDialogMutable = MutableLiveData<RegisterBean>()
    private val showListChooseDialogMutable = MutableLiveData<RegisterBean>()
    private val showTimePickerDialogMutable = MutableLiveData<RegisterBean>()
    private val writeSuccessMutable = MutableLiveData<RegisterBean>()
    private val readEndMutable = MutableLiveData<Unit>()
    /**
     * Keyed by startAddr, like dataMap. A second register with the same start address replaces the
     * first, so only one of them is read or matched.
     */
    private val registerBeanMap = hashMapOf<Int, RegisterBean>()
    /**
     * Counts read commands handed out since the last readGroupAllRegister. readRegisterIndex
     * counts the replies and timeouts received against it.
     */
    private var numberOfRegistersToBeRead: Int = 0
    private var readRegisterIndex: Int = 0
    private var dependentRegisterSet: List<RegisterGroup>? = null

    val readEndLiveData: LiveData<Unit> get() = readEndMutable
    val writeSuccessLiveData: LiveData<RegisterBean> get() = writeSuccessMutable
    val showEditRegisterDialogLiveData: LiveData<RegisterBean> get() = showEditRegisterDialogMutable
    val showListChooseDialogLiveData: LiveData<RegisterBean> get() = showListChooseDialogMutable
    val showTimePickerDialogLiveData: LiveData<RegisterBean> get() = showTimePickerDialogMutable
    val notifyItemChangedLiveData: LiveData<RegisterOperating<*>> get() = notifyItemChangedMutable

    @Suppress("UNCHECKED_CAST")
    fun receiveFromBle(lastSendCommand: ByteArray?, retData: ByteArray?) {
        // Only data types 7 and 6 are handled. Replies of any other type change nothing and do not
        // advance the read counter.
        when (BleProtocol.getDataType(lastSendCommand).toInt()) {
            //写入
            7 -> {
                val sendCmdAddress = getSendCmdAddress(lastSendCommand) ?: return
                if (isSuccessByStrDataContent(getStrDataContent(retData))) {
                    val register = registerBeanMap[sendCmdAddress] ?: return
                    writeSuccessMutable.postValue(register)
                    (dataMap[sendCmdAddress] as RegisterOperating<Any?>?)?.apply {
                        // A unit is appended unless it is blank or "N/A" after trimming. For
                        // example, value "230" with units "V" shows "230 V", while units " N/A "
                        // shows just "230".
                        value = if (!register.units.isNullOrBlank() && "N/A" != register.units?.trim()) {
                            register.value + " " + register.units
                        } else {
                            register.value
                        }
                        // This sets the value directly rather than posting it, which LiveData
                        // allows only on the main thread. So receiveFromBle is expected to run
                        // there.
                        notifyItemChangedMutable.value = this
                    }
                } else {
                    errorStringRes.postValue(R.string.http_fail_text)
                }
            }
            //读取
            6 -> {
                val sendCmdAddress = getSendCmdAddress(lastSendCommand)
                if (sendCmdAddress != null) {
                    val strDataContent = getStrDataContent(retData)
                    if (isSuccessByStrDataContent(strDataContent)) {
                        registerBeanMap[sendCmdAddress]?.let { register ->
                            val resultHexValue = getResultHexValueByStrDataContent(strDataContent)
                            setValue2RegisterBeanByHexValue(resultHexValue, register)
                            (dataMap[sendCmdAddress] as RegisterOperating<Any?>?)?.apply {
                                value = if (!register.units.isNullOrBlank() && "N/A" != register.units?.trim()) {
                                    register.value + " " + register.units
                                } else {
                                    register.value
                                }
                                notifyItemChangedMutable.value = this
                            }
                        }
                    }
                }

                // The counter advances even when the address is unknown or the reply failed, so
                // every read reply counts. With 3 reads sent, the third reply makes the index 3
                // and fires readEnd.
                if (++readRegisterIndex == numberOfRegistersToBeRead) {
                    readEndMutable.postValue(null)
                }
            }
        }
    }

    fun commandTimeOut(lastSendCommand: ByteArray?, errStr: String?) {
        // A timed-out command counts as finished, the same as a reply, so readEnd still fires when
        // a read gets no answer.
        if (++readRegisterIndex == numberOfRegistersToBeRead) {
            readEndMutable.postValue(null)
        }
    }

    /**
     * 获取影响寄存器范围的寄存器（分组类型为1）
     */
    private fun getDependentRegisterSet(protocolId: String) = dependentRegisterSet
        ?: ProtocolRepository.getRegisterGroupByGroupType(protocolId, 1)

    /**
     * Rows are appended to data without clearing it first.
     */
    override fun getRegisterList(protocolId: String, groupId: String): List<RegisterOperating<*>> {
        ProtocolRepository.getRegisterByGroupId(protocolId, groupId).forEach {
            //按依赖寄存器的当前值计算取值范围
            if (it.rangeType == 1) {
                // For rangeType 1, each range is scaled by the current value of the register that
                // a type-1 group links to this one. For example, min 0.1 and max 1.2 with a
                // dependent value of "50" give 5 and 60.
                getDependentRegisterSet(protocolId).forEach { influenceRegister ->
                    val depend = influenceRegister.templateList?.firstOrNull { r -> r.id == it.registerId } ?: return@forEach
                    it.valueRange?.forEach { range ->
                        val currentValue = ProtocolRepository.getRegisterMap(protocolId)[depend.startAddr]?.value?.toFloatOrNull() ?: return@forEach
                        range.tempMinValue = range.minValue * currentValue
                        range.tempMaxValue = range.maxValue * currentValue
                    }
                }
            }
            // The rw text is checked without regard to case. Read gives bit 4 and write gives bit
            // 2, so "RW" gives 6. A register with neither bit is left out of all maps.
            val readFunc = if (it.rw?.lowercase()?.contains("r") == true) 4 else 0
            val writeFunc = if (it.rw?.lowercase()?.contains("w") == true) 2 else 0
            val func = readFunc or writeFunc
            if (func != 0) {
                val key = it.startAddr
                registerBeanMap[key] = it
                RegisterOperating<Any>(key, it.name, "", func).apply {
                    data.add(this)
                    dataMap[key] = this
                }
            }
        }

        return data
    }

    override fun writeValue2Register(register: RegisterBean, value: String) {
        val tempModbusId = modbusId
        // size/2 is the register count, at least one. Exactly one register uses writeOne; a size of
        // 1, 2 or 3 gives one.
        val functionCode = if (max(1, register.size / 2) == 1) {
            register.writeOne.toIntOrNull()
        } else {
            register.writeMultiple.toIntOrNull()
        }
        // A null or negative modbusId reports an error and sends nothing.
        if (tempModbusId != null && tempModbusId >= 0) {
            val startAddr = register.startAddr
            // Each register carries 4 hex characters, so only the last count*4 characters of value
            // are sent. For example, size 4 gives 2 registers and keeps the last 8 characters; a
            // shorter value is kept whole.
            val writeModbusRegister = BleProtocol.getWriteModbusRegister(
                tempModbusId,
                startAddr,
                max(1, register.size / 2),
                value.substring(max(0, value.length - max(1, register.size / 2) * 4)),
                functionCode ?: run {
                    // A missing or non-numeric function code stops the write before any command is
                    // built.
                    errorStringRes.postValue(R.string.http_fail_text)
                    return
                }
            )
            val command = BleCommand(writeModbusRegister)
            mainActivity?.sendCommand(command)
        } else {
            errorStringRes.postValue(R.string.http_fail_text)
        }
    }

    /**
     * Reads use function code 3 with 2 retries. The expected count rises even when mainActivity is
     * null, but not when modbusId or startAddr causes an early return.
     */
    override fun readRegister(register: RegisterBean) {
        val modbusId = modbusId ?: return
        if (modbusId >= 0) {
            val startAddr = register.startAddr ?: return
            val readModbusRegister = BleProtocol.getReadModbusRegister(
                modbusId,
                startAddr,
                max(1, register.size / 2),
                3
            )
            val command = BleCommand(readModbusRegister)
            command.retryTimes = 2
            mainActivity?.sendCommand(command)
            numberOfRegistersToBeRead++
        }
    }

    /**
     * Both counters are reset before any command goes out, so the read-end check starts fresh.
     * Every register collected by getRegisterList is read.
     */
    override fun readGroupAllRegister(protocolId: String, groupId: String) {
        numberOfRegistersToBeRead = 0
        readRegisterIndex = 0
        registerBeanMap.values.forEach {
            readRegister(it)
        }
    }

    /**
     * Types "1" and "2" open the edit dialog, "5" opens the list chooser, and "4" and "9" open the
     * time picker. Any other type, or an unknown key, does nothing.
     */
    fun itemClick(registerOperation: RegisterOperating<*>) {
        registerBeanMap[registerOperation.key]?.let {
            when (it.type) {
                "1", "2" -> {
                    showEditRegisterDialogMutable.value = it
                }

                "5" -> {
                    showListChooseDialogMutable.value = it
                }

                "4", "9" -> {
                    showTimePickerDialogMutable.value = it
                }
            }
        }
    }
}
