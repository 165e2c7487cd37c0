/*
 * Backs a screen for picking which inverters get a firmware upgrade. The firmware record is looked
 * up once by the constructor id and drives the title, the upgrade type and which devices may be
 * picked. getList polls the device with a query command until it reports the end of the transfer,
 * parses each reply into Inverter rows and fills idSet with the addresses of matching rows. Both
 * getters build a flow on the IO dispatcher, route errors to postError and expose the result as
 * LiveData.
 */
package com.dordatia.operator.smart_link.ui.fg.more.upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.mvp.firmware_broadcast_upgrade.Inverter
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class FgUpgradeSelectModelViewModel : BaseViewModel {
    private lateinit var id: String

    constructor(id: String) {
        this.id = id
    }

    /**
     * Addresses of rows whose hardware model matches the selected firmware; getList only adds to
     * it and never clears it, so calling it again keeps earlier entries.
     */
    val idSet: MutableSet<String> = HashSet()
    /**
     * Computed once, on first read: a null firmware or any module other than "DSP" gives "InvLCD".
     */
    val upgradeType: String by lazy {
        if (selectedFirmware?.module == "DSP")
            "InvDSP"
        else
            "InvLCD"
    }

    /**
     * Repository lookup runs on first access and is cached; a null result leaves the title empty
     * and makes no row selectable.
     */
    val selectedFirmware: FirmwareInfo? by lazy {
        FirmwareRepository.takeFirmwareInfoById(id)
    }

    /**
     * Emits a single value, the firmware's hardware model or "" when none is found; on failure
     * postError is called and the LiveData gets no value.
     */
    suspend fun getTitle(): LiveData<String> {
        return flow {
            emit(selectedFirmware?.hardwareModel ?: "")
        }.catch {
            postError(it)
        }
            .flowOn(Dispatchers.IO)
            .asLiveData()
    }

    suspend fun getList(): LiveData<ArrayList<Inverter>> {
        return flow {
            val list = ArrayList<Inverter>()
            // Keep querying until the device reports the end of the transfer
            while (isActive) {
                // Each query returns space-separated records followed by a status token as the
                // last word.
                val commandMode = FgInfo.send(cmd = "qryInvModVers")
                val strings = commandMode.split(" ")
                if (strings.isNotEmpty()) {
                    val replyTip = strings[strings.lastIndex]
                    if (replyTip.startsWith("transEnd") || replyTip.startsWith("toBeContinue")) {
                        // The index of the last word equals the number of records before the
                        // status token, e.g. "A,3,X_1,M,V transEnd" has one record.
                        val size = strings.lastIndex
                        if (size > 0) {
                            for (i in 0 until size) {
                                val cmdStrings = strings[i].split(",")
                                // Record fields by position are SN, address, hardware model, model
                                // and software version; missing trailing fields fall back to ""
                                // (null for SN). With "SN1,3,ABC_10K,M1,V2" the hardware model is
                                // "ABC 10K".
                                val hardWareModel = if (2 <= cmdStrings.lastIndex) {
                                    cmdStrings[2].replace("_", " ")
                                } else
                                    ""
                                val software = if (4 <= cmdStrings.lastIndex)
                                    cmdStrings[4]
                                else
                                    ""
                                // Rows count as matching only when their model, with underscores
                                // turned into spaces, equals the firmware's model exactly; they
                                // are then both preselected and selectable.
                                val isAllowedSelectedItem = (hardWareModel == selectedFirmware?.hardwareModel)
                                val sn = if (0 <= cmdStrings.lastIndex)
                                    cmdStrings[0]
                                else null
                                val addr = if (1 <= cmdStrings.lastIndex)
                                    cmdStrings[1]
                                else ""
                                // The upgrade names its hosts by Modbus address (as the list
                                // taps do), so the preselection keeps the address too.
                                if (isAllowedSelectedItem && addr.isNotEmpty()) {
                                    // A set, so an address repeated across replies is kept once,
                                    // while the list keeps every record.
                                    idSet.add(addr)
                                }
                                list
                                        .add(
                                                Inverter(
                                                        modbusId = addr,//设备地址
                                                        sn = sn
                                                                ?: "",//设备SN
                                                        model = if (3 <= cmdStrings.lastIndex)
                                                            cmdStrings[3]
                                                        else "",//机型
                                                        lcdVersion = software,//软件版本
                                                        dspVersion = "",
                                                        check = isAllowedSelectedItem,//true，已选中
                                                        selectable = isAllowedSelectedItem//true:可选项
                                                )
                                        )
                            }
                        }
                        // "toBeContinue" sends another query, and any other status repeats the
                        // query without adding rows.
                        if (replyTip.startsWith("transEnd")) {
                            break
                        }
                    }
                }
            }
            // The whole accumulated list is emitted once, after the last reply.
            emit(list)
        }
            .catch {
                // Errors end the flow without emitting, so observers see no list.
                postError(it)
            }
            .flowOn(Dispatchers.IO)
            .asLiveData()
    }
}
