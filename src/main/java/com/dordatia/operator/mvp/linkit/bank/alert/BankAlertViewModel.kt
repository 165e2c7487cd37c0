/*
 * Drives the bank alarm reads. Each read call records its address array, then sends one
 * single-register Modbus input read per non-null address through the Connecter. When a reply
 * arrives, dataResult takes the address from the sent frame, checks which array holds it, and
 * publishes the decoded alarms on the PCS or BMS LiveData. A timeout only notifies
 * timeOutLiveData. setMainActivity must be called before reading, and every frame-parsing helper
 * is forwarded to LinKitDataHandleDelegate.
 */
package com.dordatia.operator.mvp.linkit.bank.alert

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.data.model.Alarm
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.mvp.linkit.BaseHistoryListViewModel
import com.dordatia.operator.mvp.linkit.HistoryDataHandle
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol

class BankAlertViewModel: BaseViewModel(),BaseHistoryListViewModel,LinKitDataHandle{
    /**
     * Null until setMainActivity runs; while it is null, read calls build commands but send none.
     */
    private var mainActivity: Connecter? = null
    private val linKitDataHandleDelegate: LinKitDataHandleDelegate = LinKitDataHandleDelegate()
    /**
     * Addresses of the latest PCS request. It is replaced on every read, so replies for addresses
     * outside the newest array are ignored.
     */
    private var pcsRegisterArray: Array<Int?> = arrayOfNulls(0)
    private var bmsRegisterArray: Array<Int?> = arrayOfNulls(0)
    private val pcsRegisterResultLiveData = MutableLiveData<List<Alarm>>()
    private val bmsRegisterResultLiveData = MutableLiveData<List<Alarm>>()
    /**
     * Carries no data; setting it only wakes observers.
     */
    private val timeOutLiveData = MutableLiveData<Unit>()

    override fun getMainActivity(): Connecter?{
        return mainActivity
    }

    override fun setMainActivity(mainActivity: Connecter?) {
        this.mainActivity = mainActivity
    }

    fun getTimeOutLiveData():LiveData<Unit>{
        return timeOutLiveData
    }

    fun getPcsRegisterResultLiveData():LiveData<List<Alarm>>{
        return pcsRegisterResultLiveData
    }

    fun getBmsRegisterResultLiveData():LiveData<List<Alarm>>{
        return bmsRegisterResultLiveData
    }

    fun readPcsRegister(array: Array<Int?>){
        // Stored before sending so that dataResult can route the replies to this request.
        pcsRegisterArray = array
        array.forEach {
            it?.let {
                // The address is converted by int2CharacterList(it, 2) and read with a register
                // count of 1. For example, an array of three addresses with one null sends two
                // commands.
                LinkitCommand(ModbusProtocol.getInputModbusCommand(InverterUpgrade.int2CharacterList(it, 2), 1)).apply {
                    timeOut = 4000
                    retryTimes = 2
                }.apply {
                    getMainActivity()?.sendCommand(this)
                }
            }
        }
    }

    fun readBmsRegister(array: Array<Int?>){
        // Same flow as readPcsRegister, but replies are routed to the BMS LiveData.
        bmsRegisterArray = array
        array.forEach {
            it?.let {
                LinkitCommand(ModbusProtocol.getInputModbusCommand(InverterUpgrade.int2CharacterList(it, 2), 1)).apply {
                    timeOut = 4000
                    retryTimes = 2
                }.apply {
                    getMainActivity()?.sendCommand(this)
                }
            }
        }
    }

    override fun dataResult(
        lastSendData: ByteArray?,
        resultData: ByteArray?
    ) {
        // Both the reply content and the sent address must be present; otherwise the reply is
        // dropped without any notice.
        getStrDataContent(resultData)?.let{result->
            getSendCmdAddress(lastSendData)?.let {sendAddress ->
                if (pcsRegisterArray.contains(sendAddress)){
                    pcsRegisterResultLiveData.value = HistoryDataHandle().getBankAlarmRecord(sendAddress,result, ProtocolRepository.takeProtocolContent(
                        "19043360")?.pcs)?.filterNotNull()?:return
                }else if(bmsRegisterArray.contains(sendAddress)){
                    bmsRegisterResultLiveData.value = HistoryDataHandle().getBankAlarmRecord(sendAddress,result, ProtocolRepository.takeProtocolContent(
                        "19043360")?.bms)?.filterNotNull()?:return
                }
            }
        }
    }

    override fun timeOut(lastSendData: ByteArray?) {
        // A Unit LiveData needs no real value, so null is used. The setter still notifies
        // observers and must run on the main thread.
        timeOutLiveData.value = null
    }

    override fun cacheRegisterData(protocolNumber: String, address: Int, data: ByteArray?) {
        return linKitDataHandleDelegate.cacheRegisterData(protocolNumber, address, data)
    }

    override fun getDataContent(retData: ByteArray?): ByteArray {
        // A null result from the delegate becomes an empty array. The hex getters below likewise
        // turn null into an empty string.
        return linKitDataHandleDelegate.getDataContent(retData) ?: ByteArray(0)
    }

    override fun getDataLength(resultData: ByteArray?): Int {
        return linKitDataHandleDelegate.getDataLength(resultData)
    }

    override fun getDataType(byteArray: ByteArray?): Byte {
        return linKitDataHandleDelegate.getDataType(byteArray)
    }

    override fun getResultHexValue(resultData: ByteArray?): String {
        return linKitDataHandleDelegate.getResultHexValue(resultData) ?: ""
    }

    override fun getResultHexValueByDataContent(dataContent: ByteArray?): String {
        return linKitDataHandleDelegate.getResultHexValueByDataContent(dataContent) ?: ""
    }

    override fun getResultHexValueByStrDataContent(strDataContent: String?): String {
        return linKitDataHandleDelegate.getResultHexValueByStrDataContent(strDataContent) ?: ""
    }

    override fun getSendCmdAddress(byteArray: ByteArray?): Int? {
        // Returns null when the delegate finds no address, and dataResult then drops the reply.
        return linKitDataHandleDelegate.getSendCmdAddress(byteArray)
    }

    override fun getStrDataContent(retData: ByteArray?): String? {
        return linKitDataHandleDelegate.getStrDataContent(retData)
    }

    override fun getUnitStr(unit: String?): String? {
        return linKitDataHandleDelegate.getUnitStr(unit)
    }

    override fun hexTo16BInt(hexValue: String?): Int {
        return linKitDataHandleDelegate.hexTo16BInt(hexValue)
    }

    override fun hexTo32BInt(hexValue: String?): Int {
        return linKitDataHandleDelegate.hexTo32BInt(hexValue)
    }

    override fun isCorrectValue(value: String?, registerBean: RegisterBean): Boolean {
        return linKitDataHandleDelegate.isCorrectValue(value, registerBean)
    }

    override fun setValue2RegisterBean(retData: ByteArray?, registerBean: RegisterBean) {
        return linKitDataHandleDelegate.setValue2RegisterBean(retData, registerBean)
    }

    override fun setValue2RegisterBeanByHexValue(hexValue: String?, registerBean: RegisterBean) {
        return linKitDataHandleDelegate.setValue2RegisterBeanByHexValue(hexValue, registerBean)
    }

    override fun splicingData(data: ByteArray?, callback: (ByteArray) -> Unit, isSplicing: Boolean) {
        return linKitDataHandleDelegate.splicingData(data, callback, isSplicing)
    }
}
