/*
 * Lists the Modbus registers of one protocol group, reads their values over a Linkit connection
 * and updates rows as replies and write echoes arrive. setListData builds the adapter list from
 * getRecycleListData, resolves each register against the protocol's register map, computes a
 * read/write mask and stores the results in registerBeanMap and dataMap. It then calls
 * refreshRegistersData, which sends one read per register through mainActivity. receiveModbus
 * matches each reply to a register by the address of the command that was sent and publishes the
 * changed row through LiveData. Frame parsing and value conversion go to LinKitDataHandleDelegate,
 * and precision to NumberHandle.
 */
package com.dordatia.operator.mvp.linkit.no_screen.register_rw

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.dordatia.operator.R
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.INumberHandle
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.NumberHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol

/**
 * Subclasses supply the registers through getRecycleListData. groupId only selects the group
 * published as the title. Every command is sent through mainActivity with a safe call, so nothing
 * is sent while it is null.
 */
abstract class ReadWriteRegisterViewModel constructor(private val groupId: String?) : BaseViewModel(), LinKitDataHandle, INumberHandle {

    private val linKitDataHandleDelegate = LinKitDataHandleDelegate()

    private val numberHandle = NumberHandle()

    /**
     * Keyed by start address, holding the resolved bean that replies are written into.
     * receiveModbus uses it to tell a known register from the special 9732 case.
     */
    private val registerBeanMap: HashMap<Int, RegisterBean> = hashMapOf()

    /**
     * Flat adapter list: one RegisterOperating per register, then a RegisterGroupBar after each
     * inner list. setListData appends to it.
     */
    val data: MutableList<MultiItemEntity> = arrayListOf()

    var mainActivity: Connecter? = null

    /**
     * The same rows as in data, keyed by start address so a reply can find its row. Each row's
     * value is the text shown for the register.
     */
    var dataMap: MutableMap<Int, RegisterOperating<*>> = hashMapOf()

    /**
     * Set with value rather than postValue, so the code that emits it runs on the main thread.
     */
    private val notifyItemChanged: MutableLiveData<RegisterOperating<*>> = MutableLiveData()

    val notifyItemChangedLiveData: LiveData<RegisterOperating<*>> = notifyItemChanged

    private val notifyDataSetChanged: MutableLiveData<Unit> = MutableLiveData()

    val notifyDataSetChangedLiveData: LiveData<Unit> = notifyDataSetChanged

    private val titleLive = MutableLiveData<RegisterGroup>()

    val titleLiveData: LiveData<RegisterGroup> = titleLive

    private val showEditRegisterDialogLive = MutableLiveData<RegisterBean>()

    val showEditRegisterDialogLiveData: LiveData<RegisterBean> = showEditRegisterDialogLive

    private val showListChooseDialogLive = MutableLiveData<RegisterBean>()

    val showListChooseDialogLiveData: LiveData<RegisterBean> = showListChooseDialogLive

    private val showArcEnableLive = MutableLiveData<Boolean>()

    val showArcEnableLiveData: LiveData<Boolean> = showArcEnableLive

    /**
     * Carries a string resource id for the tip to show.
     */
    private val showTipsLive = MutableLiveData<Int>()

    val showTipsLiveData: LiveData<Int> = showTipsLive

    /**
     * Each inner list becomes one section closed by a group bar.
     */
    abstract fun getRecycleListData(): List<List<RegisterBean>>

    /**
     * Resolved once, on first access, for the protocol number current at that moment. A null or
     * blank groupId never matches, so the result is null.
     */
    protected val registerGroup: RegisterGroup? by lazy {
        val protocolNumber = ModbusAnalysis.getInstance().protocolNumber
        ProtocolRepository.takeProtocolContent(protocolNumber)?.list?.firstOrNull { it.id?.isNotBlank() == true && it.id == groupId }
    }

    /**
     * The reply is tied to a register by the address decoded from lastSendCommand, not from
     * retData. Write echoes (function code 16 or 6) refresh the row and may trigger a follow-up
     * read. Any other reply is parsed into the bean first.
     */
    fun receiveModbus(lastSendCommand: ByteArray?, retData: ByteArray?) {
        var address = getSendCmdAddress(lastSendCommand)
        var registerBean = address?.let { registerBeanMap[it] }
        // The address is unknown or null. Only 9732 is handled: "0000" asks the UI for the arc
        // enable prompt, "0001" reads 9989, and every other value is ignored.
        if (registerBean == null) {
            when (address) {
                // arc detection enable register
                9732 -> {
                    val hexValue = getResultHexValue(retData)
                    if (hexValue == "0000") {
                        showArcEnableLive.value = true
                    } else if (hexValue == "0001") {
                        sendExecuteStatusByAddress(9989)
                    }
                }
            }
            return
        }

        // A reply with no data content is dropped.
        val strDataContent = getStrDataContent(retData)?.toCharArray() ?: return

        // The function code of the reply.
        val type = ModbusProtocol.getType(strDataContent)
        // 16 and 6 are the write function codes
        if (type == 16 || type == 6) {
            if (type == 16 || type == 6) {
                // A write echo counts only if its start address is 11022 or isSettingCommand
                // accepts it.
                val s = ModbusProtocol.getAddrStartChars(strDataContent)
                if (11022 == ModbusProtocol.charArr2Int(s) ||
                    ModbusAnalysis.getInstance().isSettingCommand(null, s)
                ) {
                    // This path does not parse the reply into the bean, so the row shows whatever
                    // registerBean.value already holds.
                    dataMap[address]?.let {
                        // Units are appended unless blank or "N/A" after trimming. For example,
                        // value "230" with units "V" gives "230 V"; with units " N/A " it gives
                        // "230".
                        it.value = if (!registerBean.units.isNullOrBlank() && "N/A" != registerBean.units!!.trim { c -> c <= ' ' }) "${registerBean.value} ${registerBean.units}" else registerBean.value
                        notifyItemChanged.value = it
                    }
                    // After a write to 9989 the 9732 value is read again. A register with exactly
                    // one write or enum value gets its status read back.
                    if (registerBean.startAddr == 9989) {
                        sendReadArcEnable()
                    } else if (registerBean.writeValues?.size == 1 || registerBean.enumValues?.size == 1) {
                        sendExecuteStatus(registerBean)
                    }
                }
            }

        } else {
            // Parsing comes first so that the text built below reflects the new value.
            setValue2RegisterBean(retData, registerBean)
            dataMap[address]?.let {
                it.value = if (!registerBean.units.isNullOrBlank() && "N/A" != registerBean.units!!.trim { c -> c <= ' ' }) "${registerBean.value} ${registerBean.units}" else registerBean.value
                notifyItemChanged.value = it
            }
        }
    }

    /**
     * Reads one holding register at 9732 with one retry and a 2000 ms timeout. Its reply comes
     * back to the 9732 branch of receiveModbus.
     */
    private fun sendReadArcEnable() {
        val modbusCommand =
            ModbusProtocol.getHoldingModbusCommand(
                InverterUpgrade.int2CharacterList(
                    9732, 2
                ), 1
            )
        val linkitCommand = LinkitCommand()
        linkitCommand.body = modbusCommand
        linkitCommand.setRetryTimes(1)
        linkitCommand.setTimeOut(2000)

        mainActivity?.sendCommand(linkitCommand)
    }

    fun setListData() {
        for (registerBeans in getRecycleListData()) {
            for (registerBean in registerBeans) {
                registerBean ?: continue
                val protocolNumber = ModbusAnalysis.getInstance().protocolNumber
                // The protocol map entry wins over the bean from the list, so names, rw and
                // authority come from the protocol definition.
                val registerBeanWarp =
                    ProtocolRepository.getRegisterMap(protocolNumber)[registerBean.startAddr] ?: registerBean

                // authority mask: 0x04 = read, 0x02 = write
                var rw = 0x07

                // With the super password, the mask stays 0x07. Without it, the mask is 0 unless
                // the register has secondary authority. In that case letters in
                // secondaryAuthorityRW set the bits, and a null string keeps 0x07. For example,
                // "r" gives 4 and "RW" gives 6.
                if (!ModbusAnalysis.getInstance().isSuperPasswordInput) {
                    rw = if (registerBeanWarp.isSecondaryAuthority == true) {
                        registerBeanWarp.secondaryAuthorityRW?.let { secondaryAuthorityRW ->
                            (if (secondaryAuthorityRW.lowercase().contains("r")) 4 else 0) or
                                    (if (secondaryAuthorityRW.lowercase().contains("w")) 2 else 0)
                        } ?: 0x07
                    } else {
                        0x00
                    }
                }
                val readable = registerBeanWarp.rw?.let {
                    it.lowercase().contains("r")
                } ?: false
                val writable = registerBeanWarp.rw?.let {
                    it.lowercase().contains("w")
                } ?: false

                // Intersects with the register's own rw. For example, authority 0x07 with rw "r"
                // gives 0x04. Bit 0x01 never survives, because the right side only carries 0x04
                // and 0x02.
                rw = rw and ((if (readable) 0x04 else 0x00) or (if (writable) 0x02 else 0x00))

                // A repeated start address overwrites the map entries, but a second row is still
                // added to data.
                registerBeanMap[registerBeanWarp.startAddr] = registerBeanWarp

                // The value starts as "" until the first read reply fills it.
                val registerOperatingWarp = RegisterOperating(
                    registerBeanWarp.startAddr,
                    registerBeanWarp.name,
                    "",
                    rw
                )

                data.add(registerOperatingWarp)
                dataMap[registerBeanWarp.startAddr] = registerOperatingWarp
            }

            data.add(RegisterGroupBar())
        }
        notifyDataSetChanged.postValue(null)
        // The reads are sent only after the list change has been posted.
        refreshRegistersData()
    }

    /**
     * size counts bytes, so size / 2 is the register count. readOne is consulted when that count
     * is 1 and readMultiple otherwise. A value of 4 selects an input-register read; anything else,
     * including null, selects a holding read. For example, size 4 with readMultiple "4" reads 2
     * input registers. A null size or startAddr skips the register. No retry or timeout is set on
     * these commands.
     */
    fun refreshRegistersData() {
        registerBeanMap.values.forEach {
            val readMultipleType = if (it.size?.let { size -> size / 2 == 1 } == true) {
                it.readOne
            } else {
                it.readMultiple
            }?.let { readMultiple ->
                readMultiple.toIntOrNull() == 4
            } ?: false

            it.startAddr?.let { startAddress ->
                val modbusCommand = if (readMultipleType) {
                    ModbusProtocol.getInputModbusCommand(
                        InverterUpgrade.int2CharacterList(
                            startAddress,
                            2
                        ),
                        it.size?.let { size -> size / 2 } ?: return@let
                    )
                } else {
                    ModbusProtocol.getHoldingModbusCommand(
                        InverterUpgrade.int2CharacterList(
                            startAddress, 2
                        ),
                        it.size?.let { size -> size / 2 } ?: return@let
                    )
                }
                val linkitCommand = LinkitCommand()
                linkitCommand.body = modbusCommand
                mainActivity?.sendCommand(linkitCommand)
            }

        }
    }

    /**
     * Clicks on 9767 and 9987 can be refused with a tip, depending on device type and the cached
     * GRID_STANDARD. Otherwise type "1" or "2" opens the edit dialog and "5" opens the list
     * dialog. Any other type, or null, does nothing.
     */
    fun itemClick(registerOperation: RegisterOperating<*>) {
        val registerBean = registerBeanMap[registerOperation.key] ?: return
        when (registerBean.startAddr) {
            9767 -> {
                // Only device types 0x07 and 0x05 are checked. A missing or non-numeric
                // GRID_STANDARD lets the click through.
                if (ModbusAnalysis.getInstance()?.modbusBasicInfoBean?.deviceType == 0x07 || ModbusAnalysis.getInstance()?.modbusBasicInfoBean?.deviceType == 0x05) {
                    ModbusAnalysis.getInstance().modbusOperatorInfoBean.maps["GRID_STANDARD"]?.toIntOrNull()?.let { gridStandard ->
                        if (gridStandard == 0x0A || gridStandard == 0x13 || gridStandard == 0x15 || gridStandard == 0x14 || gridStandard == 27) {
                            showTipsLive.value = R.string.current_regulations_cannot_operate
                            return
                        }
                    }
                }
            }
            9987 -> {
                val gridStandard = ModbusAnalysis.getInstance().modbusOperatorInfoBean.maps["GRID_STANDARD"]
                // Unlike 9767, a missing or non-numeric GRID_STANDARD also refuses the click here.
                if (gridStandard?.toIntOrNull() != 0x07) {
                    showTipsLive.value = R.string.lcd_msg_only_cei021
                    return
                }
            }

        }

        when (registerBean.type ?: return) {
            "1", "2" -> {
                showEditRegisterDialogLive.postValue(registerBean)
            }
            "5" -> {
                showListChooseDialogLive.postValue(registerBean)
            }
        }
    }

    /**
     * Reads a single holding register at the given address with one retry and a 2000 ms timeout.
     */
    private fun sendExecuteStatusByAddress(address: Int) {
        val modbusCommand =
            ModbusProtocol.getHoldingModbusCommand(
                InverterUpgrade.int2CharacterList(
                    address,
                    2
                ), 1
            )
        val linkitCommand = LinkitCommand()
        linkitCommand.body = modbusCommand
        linkitCommand.setRetryTimes(1)
        linkitCommand.setTimeOut(2000)

        mainActivity?.sendCommand(linkitCommand)
    }

    /**
     * Reads the register's full width, size / 2 registers, so that receiveModbus parses it like
     * any other read reply.
     */
    private fun sendExecuteStatus(registerBean: RegisterBean) {
        val address = registerBean.startAddr

        val modbusCommand =
            ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(address, 2), registerBean.size / 2) //获取发送报文内容
        val linkitCommand = LinkitCommand()
        linkitCommand.body = modbusCommand
        linkitCommand.setRetryTimes(1)
        linkitCommand.setTimeOut(2000)

        mainActivity?.sendCommand(linkitCommand)
    }

    fun getTitle() {
        // Posts null when no group matched groupId.
        titleLive.postValue(registerGroup)
    }

    /**
     * The LinKitDataHandle members forward unchanged to linKitDataHandleDelegate, which keeps no
     * view-model state.
     */
    override fun splicingData(
        data: ByteArray?, callback: (ByteArray) -> Unit, isSplicing: Boolean
    ) {
        linKitDataHandleDelegate.splicingData(data, callback, isSplicing)
    }

    override fun getDataLength(resultData: ByteArray?): Int {
        return linKitDataHandleDelegate.getDataLength(resultData)
    }

    override fun isCorrectValue(value: String?, registerBean: RegisterBean): Boolean {
        return linKitDataHandleDelegate.isCorrectValue(value, registerBean)
    }

    override fun getStrDataContent(retData: ByteArray?): String? {
        return linKitDataHandleDelegate.getStrDataContent(retData)
    }

    override fun getDataContent(retData: ByteArray?): ByteArray? {
        return linKitDataHandleDelegate.getDataContent(retData)
    }

    override fun hexTo32BInt(hexValue: String?): Int {
        return linKitDataHandleDelegate.hexTo32BInt(hexValue)
    }

    override fun getSendCmdAddress(byteArray: ByteArray?): Int? {
        return linKitDataHandleDelegate.getSendCmdAddress(byteArray)
    }

    override fun hexTo16BInt(hexValue: String?): Int {
        return linKitDataHandleDelegate.hexTo16BInt(hexValue)
    }

    override fun setValue2RegisterBeanByHexValue(hexValue: String?, registerBean: RegisterBean) {
        linKitDataHandleDelegate.setValue2RegisterBeanByHexValue(hexValue, registerBean)
    }

    override fun getResultHexValue(resultData: ByteArray?): String? {
        return linKitDataHandleDelegate.getResultHexValue(resultData)
    }

    override fun setValue2RegisterBean(retData: ByteArray?, registerBean: RegisterBean) {
        linKitDataHandleDelegate.setValue2RegisterBean(retData, registerBean)
    }

    /**
     * The only override served by NumberHandle instead of the Linkit delegate.
     */
    override fun getPrecisionByOtherNumber(otherNumber: Double): Int {
        return numberHandle.getPrecisionByOtherNumber(otherNumber)
    }

    override fun getResultHexValueByDataContent(dataContent: ByteArray?): String? {
        return linKitDataHandleDelegate.getResultHexValueByDataContent(dataContent)
    }

    override fun cacheRegisterData(protocolNumber: String, address: Int, data: ByteArray?) {
        linKitDataHandleDelegate.cacheRegisterData(protocolNumber, address, data)
    }

    override fun getDataType(byteArray: ByteArray?): Byte {
        return linKitDataHandleDelegate.getDataType(byteArray)
    }

    override fun getUnitStr(unit: String?): String? {
        return linKitDataHandleDelegate.getUnitStr(unit)
    }

    override fun getResultHexValueByStrDataContent(strDataContent: String?): String? {
        return linKitDataHandleDelegate.getResultHexValueByStrDataContent(strDataContent)
    }

}
