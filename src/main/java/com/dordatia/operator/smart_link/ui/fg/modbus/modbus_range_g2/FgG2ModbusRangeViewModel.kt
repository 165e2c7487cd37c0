/*
 * Reads the Modbus ID ranges set on the device through FgInfo, turns them into list items, and
 * writes edited ranges back. loadConfig queries each port named under "ser0.dp" and parses its
 * range lines. save clears each port listed under "ser1.rp" and "ser0.dp", re-sends the ranges,
 * then commits. Each method runs on the IO dispatcher, exposes a LiveData and passes errors to
 * postError.
 */
package com.dordatia.operator.smart_link.ui.fg.modbus.modbus_range_g2

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.smart_link.ui.fg.FgInfo
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class FgG2ModbusRangeViewModel : BaseViewModel() {

    /**
     * Falls back to "UnKnow" when the repository has no protocol or no name for this number.
     */
    fun getNameByProtocolId(protocolNumber:String) = ProtocolRepository.takeProtocol(protocolNumber)?.protocolName?:"UnKnow"

    suspend fun loadConfig(): LiveData<LinkedList<FgG2ModbusRangeActivity.ModbusRangeItem>> = flow {
        val listRange = LinkedList<FgG2ModbusRangeActivity.ModbusRangeItem>()
        FgInfo.sendAndTryCacheResult("ser0.dp")
        // With no cached port list, only "modm0" is queried.
        val serArray = FgInfo.getOtherInfoByKey<Array<String>>("ser0.dp") ?: arrayOf("modm0")
        for (ser in serArray){
            FgInfo.sendAndTryCacheResult("mget $ser")
            // each entry is "<start> <end> [name]"
            FgInfo.getOtherInfoByKey<Array<String>>(ser+".List")?.forEach { modbusRangeItem ->
                val ids = modbusRangeItem.split(" ")
                val start = ids.getOrNull(0)?.toIntOrNull()
                val end = ids.getOrNull(1)?.toIntOrNull()
                if (start != null && end != null){
                    // Example: "5 5 pump" gives range "5" and name "pump"; "1 10" gives "1 ~ 10"
                    // and an empty name. Lines whose first two tokens are not integers are
                    // dropped.
                    val range = if (start == end) "$start" else "$start ~ $end"
                    val name = ids.getOrNull(2) ?: ""
                    listRange.add(FgG2ModbusRangeActivity.ModbusRangeItem(range, name, "-1", start..end))
                }
            }
        }
        emit(listRange)
    }.catch {
        // On failure nothing is emitted, so the LiveData gets no value.
        this@FgG2ModbusRangeViewModel.postError(it)
    }.flowOn(Dispatchers.IO).asLiveData()

    suspend fun getProductTypeList() = flow {
        // odd positions of the list hold the type names
        val list = FgInfo.getOtherInfoByKey<Array<String>>("sys.Dtlist")?.filterIndexed { index, s ->
            index%2 == 1
        }
        emit(list)
    }.catch {
        postError(it)
    }.flowOn(Dispatchers.IO).asLiveData()


    suspend fun save(configList: List<FgG2ModbusRangeActivity.ModbusRangeItem>) = flow {
        val serRpList = FgInfo.getOtherInfoByKey<Array<String>>("ser1.rp")
        // A first entry of "none" skips this block, and a null list sends nothing.
        if (serRpList?.getOrNull(0) != "none"){
            serRpList?.forEach { ser ->
                FgInfo.mSet("$ser.idclear")
                configList.forEach { item ->
                    FgInfo.mSet("$ser.ids ${item.idRange.first} ${item.idRange.last}")
                }
            }
        }
        val serDpList = FgInfo.getOtherInfoByKey<Array<String>>("ser0.dp")
        if (serDpList?.getOrNull(0) != "none"){
            serDpList?.forEach { ser ->
                FgInfo.mSet("$ser.idclear")
                configList.forEach { item ->
                    FgInfo.mSet("$ser.ids ${item.idRange.first} ${item.idRange.last} ${item.name}")
                }
            }
        }
        // Commits only after every mSet call has been made, then emits its result.
        emit(FgInfo.commitSave(true))
    }.catch { postError(it) }.flowOn(Dispatchers.IO).asLiveData()





}
