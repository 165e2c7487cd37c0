/*
 * Collects the inverters reported by a connected device and marks those whose hardware model
 * matches the firmware chosen by `id`. `sendQryInvModVers` sends the version query through
 * `mainActivity`, and replies are passed back into `receiveAgent`. The reply may arrive in pages:
 * each page is parsed into `inverterList` and the matching device ids go into `idSet`. A page
 * ending in "toBeContinue" triggers another query, and a page ending in "transEnd" publishes a
 * copy of the accumulated list through `inverterListLiveData`. All `LinKitDataHandle` work is
 * forwarded to a private delegate.
 */
package com.dordatia.operator.mvp.firmware_broadcast_upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.util.LinKitProtocol
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import java.util.Arrays

class BroadcastUpgradeSelectModelViewModel(val id: String) : BaseViewModel(), LinKitDataHandle {
    /**
     * Receives outgoing commands; while it is null, `sendQryInvModVers` sends nothing and no reply
     * will reach `receiveAgent`.
     */
    var mainActivity: Connecter? = null
    private val linKitDataHandleDelegate: LinKitDataHandle = LinKitDataHandleDelegate()
    /**
     * Ids of devices whose model equals the selected firmware's model, added while parsing each
     * reply page.
     */
    val idSet: MutableSet<String> = HashSet()
    private val inverterList = ArrayList<Inverter>()
    private val _inverterListLiveData = MutableLiveData<List<Inverter>>()
    private val _titleLiveData = MutableLiveData<String>()
    val inverterListLiveData: LiveData<List<Inverter>>
        get() = _inverterListLiveData
    /**
     * Looked up once on first access and reused by both the title and the per-entry model
     * comparison.
     */
    val selectedFirmware: FirmwareInfo? by lazy {
        FirmwareRepository.takeFirmwareInfoById(id)
    }

    /**
     * Posts the title again on every call, using an empty string when no firmware was found for
     * `id`.
     */
    fun getTitleLiveData(): LiveData<String> {
        _titleLiveData.postValue(selectedFirmware?.hardwareModel ?: "")
        return _titleLiveData
    }

    fun sendQryInvModVers() {
        val qryInvModVersCommand = LinKitProtocol.getQryInvModVersCommand()
        val linkitCommand = LinkitCommand()
        linkitCommand.body = qryInvModVersCommand
        // Waits up to 4000 ms for the reply before the timeout path is taken.
        linkitCommand.timeOut = 4000L
        mainActivity?.sendCommand(linkitCommand)
    }

    fun receiveAgent(lastSendCommand: ByteArray?, retData: ByteArray?) {
        // Compares by content against a freshly built query, so only replies to the version query
        // are parsed here.
        if (Arrays.equals(
                lastSendCommand,
                LinKitProtocol.getQryInvModVersCommand()
            )
        ) {
            val strDataContent = getStrDataContent(retData)
            if (strDataContent != null) {
                // Entries are separated by spaces, and the final token is the transfer marker,
                // e.g. "A1,v1,M_X,p,q B2,v1,M_Y transEnd" yields three tokens, lastIndex 2, and
                // entries 0 and 1.
                val split = strDataContent.split(" ")
                if (split.isNotEmpty()) {
                    val last = split.last()
                    if (last.startsWith("transEnd") || last.startsWith("toBeContinue")) {
                        val max = split.lastIndex
                        // When max is 0 the reply holds only the marker, so no entries are added,
                        // but the marker is still acted on below.
                        if (max > 0) {
                            // the last element is the transfer marker, not a device entry
                            for (i in 0 until max) {
                                val versionDeviceInfo = split[i]
                                // With the example, "A1,v1,M_X,p,q" gives five fields: id "A1",
                                // model "M X" after underscores become spaces, and fields 1, 3 and
                                // 4 passed through. "B2,v1,M_Y" has three fields, so fields 3 and
                                // 4 become "".
                                val versionInfo = versionDeviceInfo.split(",")
                                val hardwareModel =
                                    if (versionInfo.size - 1 >= 2) versionInfo[2].replace(
                                        "_",
                                        " "
                                    ) else ""
                                // `split` always returns at least one field, so the id is the
                                // first field and may be empty.
                                val devId = if (versionInfo.size - 1 >= 0) versionInfo[0] else null
                                val selected =
                                    hardwareModel == selectedFirmware?.hardwareModel
                                if (selected && devId != null) {
                                    idSet.add(devId)
                                }
                                // The match result is passed twice to the constructor.
                                val inverter = Inverter(
                                    devId ?: "",
                                    if (versionInfo.size - 1 >= 1) versionInfo[1] else "",
                                    hardwareModel,
                                    if (versionInfo.size - 1 >= 3) versionInfo[3] else "",
                                    if (versionInfo.size - 1 >= 4) versionInfo[4] else "",
                                    selected,
                                    selected
                                )
                                // Entries from every page of a multi-page reply accumulate until
                                // "transEnd".
                                inverterList.add(inverter)
                            }
                        }
                        // "transEnd" publishes everything collected so far and starts a fresh
                        // list; "toBeContinue" asks for the next page, whose entries are appended.
                        if (last.startsWith("transEnd")) {
                            // A copy is posted because `postValue` delivers later on the main
                            // thread; posting `inverterList` itself would hand observers the list
                            // that is cleared on the next line.
                            _inverterListLiveData.postValue(ArrayList(inverterList))
                            inverterList.clear()
                        } else if (last.startsWith("toBeContinue")) {
                            sendQryInvModVers()
                        }
                    }
                }
            }
        }
    }

    fun commandTimeOut(lastSendCommand: ByteArray, errStr: String?) {
        // Any timeout, whichever command it was for, only surfaces the error text through the base
        // `error` LiveData.
        error.postValue(errStr)
    }

    /**
     * This method and every override after it pass their arguments unchanged to
     * `linKitDataHandleDelegate` and return its result.
     */
    override fun cacheRegisterData(protocolNumber: String, address: Int, data: ByteArray?) {
        linKitDataHandleDelegate.cacheRegisterData(protocolNumber, address, data)
    }

    override fun getDataContent(retData: ByteArray?): ByteArray? {
        return linKitDataHandleDelegate.getDataContent(retData)
    }

    override fun getDataLength(resultData: ByteArray?): Int {
        return linKitDataHandleDelegate.getDataLength(resultData)
    }

    override fun getDataType(byteArray: ByteArray?): Byte {
        return linKitDataHandleDelegate.getDataType(byteArray)
    }

    override fun getResultHexValue(resultData: ByteArray?): String? {
        return linKitDataHandleDelegate.getResultHexValue(resultData)
    }

    override fun getResultHexValueByDataContent(dataContent: ByteArray?): String? {
        return linKitDataHandleDelegate.getResultHexValueByDataContent(dataContent)
    }

    override fun getResultHexValueByStrDataContent(strDataContent: String?): String? {
        return linKitDataHandleDelegate.getResultHexValueByStrDataContent(strDataContent)
    }

    override fun getSendCmdAddress(byteArray: ByteArray?): Int? {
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
        linKitDataHandleDelegate.setValue2RegisterBean(retData, registerBean)
    }

    override fun setValue2RegisterBeanByHexValue(hexValue: String?, registerBean: RegisterBean) {
        linKitDataHandleDelegate.setValue2RegisterBeanByHexValue(hexValue, registerBean)
    }

    override fun splicingData(
        data: ByteArray?,
        callback: (dataContent: ByteArray) -> Unit,
        isSplicing: Boolean
    ) {
        linKitDataHandleDelegate.splicingData(data, callback, isSplicing)
    }
}
