package com.dordatia.operator.mvp.linkit.gateway.modbus_id_range

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.bean.LcdLessRegisterConfig
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.datasource.local_datasource.ProtocolDataSource
import com.dordatia.operator.R
import com.google.gson.Gson
import java.util.TreeSet
import java.util.function.Predicate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class AbstractModbusIdRangeViewModel: BaseViewModel() {

    private val mutableModbusRangeLiveData = MutableLiveData<List<ModbusRange>>()
    val modbusRangeLiveData: LiveData<List<ModbusRange>> get() = mutableModbusRangeLiveData
    protected val saveSuccessLiveData = MutableLiveData<Boolean>()
    val successLiveData: LiveData<Boolean> get() = saveSuccessLiveData

    abstract var configTable: MutableList<ConfigTableBean?>?
    abstract val productTypeList: List<Protocols?>?

    /** The table after each change, for the lists the screen rebuilds at once. */
    private val mutableModbusRangeListLiveData = MutableLiveData<List<ConfigTableBean?>>()
    val modbusRangeListLiveData: LiveData<List<ConfigTableBean?>> get() = mutableModbusRangeListLiveData

    /**
     * Per protocol number: its table entry and one config per shown row, keyed by the row's ID
     * text, so removing a config drops those IDs from the table.
     */
    val idRangesByProtocol = LinkedHashMap<String, ProtocolIdRanges>()

    fun loadConfig() {
        val modbusRangeList = buildModbusRangeList(configTable)
        mutableModbusRangeListLiveData.postValue(configTable?.toList())
        launch {
            // LiveData.value must be set on the main thread.
            withContext(Dispatchers.Main) {
                mutableModbusRangeLiveData.value = modbusRangeList
            }
        }
    }

    /**
     * The rows of a table, and idRangesByProtocol anew: one row per protocol with its ranges joined ("1,3 ~ 5"),
     * but one row per range for energy storage protocols, which take several IDs per range.
     */
    private fun buildModbusRangeList(table: List<ConfigTableBean?>?): List<ModbusRange> {
        idRangesByProtocol.clear()
        val rows = ArrayList<ModbusRange>()
        table?.forEach {
            val idlList = it?.idL
            if (it == null || idlList == null) return@forEach
            val idRangeList = idlList.filterNotNull()
            val protocolNumber = it.getpId().toString()
            val protocolName = getNameByProtocolId(protocolNumber)
            val entry = idRangesByProtocol.getOrPut(protocolNumber) { ProtocolIdRanges(it) }
            if (isAssociationEnergyStorageDevice(it.getpId())) {
                idRangeList.forEach { idl ->
                    val text = idRangeText(idl)
                    entry.configs.add(IdRangeConfig(text, listOf(idl)))
                    rows.add(ModbusRange(text, protocolName, protocolNumber))
                }
            } else {
                // 单个 ID 显示为 "1", 区间显示为 "1 ~ 3", 以逗号分隔
                val text = idRangeList.joinToString(",") { idl -> idRangeText(idl) }
                entry.configs.add(IdRangeConfig(text, idRangeList))
                rows.add(ModbusRange(text, protocolName, protocolNumber))
            }
        }
        return rows
    }

    private fun idRangeText(idl: ConfigTableBean.IDL): String =
        if (idl.s == idl.e) idl.s.toString() else "${idl.s} ~ ${idl.e}"

    /** The rows of the power station's table. */
    open fun getPowerStationModbusRangeList(table: List<ConfigTableBean?>): List<ModbusRange> =
        buildModbusRangeList(table)

    /** The rows of a table holding energy storage protocols (one row per range for those). */
    fun getEnergyStorageModelModbusRangeList(table: List<ConfigTableBean?>): List<ModbusRange> =
        buildModbusRangeList(table)

    /** Energy storage protocols: a range may hold several IDs (one per battery bank). */
    fun isAssociationEnergyStorageDevice(protocolNumber: Int): Boolean =
        protocolNumber in ENERGY_STORAGE_PROTOCOLS

    /**
     * Puts a range chosen in the dialogs into the table. [productTypeOrProtocolNumber] is the
     * product type when adding, the edited row's protocol number when editing; IDs taken by another
     * protocol are refused with an error.
     */
    fun setModbusRange(
        productTypeOrProtocolNumber: String,
        firstId: String,
        lastId: String,
        protocol: Protocols.SameProductProtocolBean
    ) {
        val first = firstId.toIntOrNull() ?: return
        val last = lastId.toIntOrNull() ?: return
        val newIdRange = minOf(first, last)..maxOf(first, last)
        val protocolNumber = protocol.protocolNumber ?: return
        val editing = configTable?.any { it?.getpId()?.toString() == productTypeOrProtocolNumber } == true
        val oldProtocolNumber = if (editing) productTypeOrProtocolNumber else ""
        if (exist(newIdRange, protocolNumber, oldProtocolNumber)) {
            showErrorRes(R.string.fg_modbous_range_not_support)
            return
        }
        if (editing) modify(newIdRange, protocolNumber, oldProtocolNumber)
        else add(newIdRange, protocolNumber)
        mutableModbusRangeListLiveData.value = configTable?.toList()
    }

    /** Shows [message] on the screen's error tip; [tag] names the check that failed. */
    fun showError(message: String?, tag: String) {
        if (message.isNullOrBlank()) return
        @Suppress("UNCHECKED_CAST")
        (error_2 as MutableLiveData<String>).postValue(message)
    }

    protected fun showErrorRes(resId: Int) {
        @Suppress("UNCHECKED_CAST")
        (errorStringRes_2 as MutableLiveData<Int>).postValue(resId)
    }

    /** One row's IDs in the table. */
    class IdRangeConfig(val modbusid: String, val idL: List<ConfigTableBean.IDL>)

    /** A protocol's table entry; removing from [configs] removes those IDs from the table. */
    inner class ProtocolIdRanges(val config: ConfigTableBean) {
        val configs: MutableList<IdRangeConfig> = object : ArrayList<IdRangeConfig>() {
            override fun removeIf(predicate: Predicate<in IdRangeConfig>): Boolean {
                val removed = this.filter { predicate.test(it) }
                if (removed.isEmpty()) return false
                super.removeAll(removed.toSet())
                val gone = removed.flatMap { it.idL }.toSet()
                config.idL = config.idL?.filter { it !in gone }
                if (config.idL.isNullOrEmpty()) {
                    configTable = configTable?.filter { it !== config }?.toMutableList()
                }
                return true
            }
        }
    }

    abstract fun getNameByProtocolId(protocolNumber: String): String

    abstract fun saveConfig()

    var isChange = false
        ;

    fun exist(newIdRange: IntRange, protocolNumber: String, oldProtocolNumber: String): Boolean {
       return configTable?.find {
           val pId = it?.let { it.getpId().toString() }
           // 非修改状态, 边界不判断是否存在
           if (pId == protocolNumber || pId == oldProtocolNumber) {
               return@find false
           }
            val idL = it?.idL
           val findResult = if (it == null || idL == null) null
                else { // 只要有一个交集就返回, 返回交集
               // The check is true as soon as any ID of the new range falls inside any stored IDL
               // of another protocol.
               idL.firstNotNullOfOrNull { idl ->
                   idl?.takeIf { newIdRange.any { it in idl.s..idl.e } }
               }
            }
           return@find findResult != null
        } != null
    }

    /**
     * 合并 IDRange 返回 IDL 列表
     */
    fun mergeIdRange(
        idList: List<ConfigTableBean.IDL>?,
        newIdRange: IntRange): List<ConfigTableBean.IDL> {
        // TreeSet sorts and de-duplicates, so overlapping or unordered input still merges into
        // ascending, non-overlapping ranges.
        val mergeIdSet = TreeSet<Int>()
        idList?.forEach {
            val s = it.s
            val e = it.e
            // Entries with s greater than e add no IDs and are dropped from the merged result.
            if (s <= e) for (id in s..e) {
                mergeIdSet.add(id)
            }
        }
        newIdRange.forEach {
            // ID 0xa5 is dropped from the new range only; IDs already stored in idList are kept as
            // they are.
            if (it != 0xa5) {
                mergeIdSet.add(it)
            }
        }
        var lastId: Int? = null
        val separateIdListString = StringBuilder()
        mergeIdSet.forEach {
            if (lastId == null) lastId = it
            if (it != lastId) {
                lastId = it
                separateIdListString.append(" ")
            }
            separateIdListString.append("$it,")
            // lastId holds the next expected ID, so a gap in the sorted set starts a new
            // space-separated group. For example, {1,2,3,10,12} builds "1,2,3, 10, 12,".
            lastId = it + 1
        }

        // 通过字符串还原, 1 2 3 10 12 -> 1,2,3, 10, 12,
        val separateIdList = separateIdListString
            .toString()
            .split(' ')
            .map {
                // Each group becomes one IDL from its first and last number. "1,2,3," gives 1..3
                // and "10," gives 10..10.
                val onSeparate = it.trim(',')
                val idStringList = onSeparate.split(',')
                if (idStringList.isEmpty()) return@map null
                val e: Int?
                val s: Int?
                if (idStringList.size == 1) {
                    s = idStringList.firstOrNull()?.toIntOrNull()
                    e = s
                } else {
                    s = idStringList.firstOrNull()?.toIntOrNull()
                    e = idStringList.lastOrNull()?.toIntOrNull()
                }
                if (s == null || e == null) null
                else ConfigTableBean.IDL().also { idl ->
                    idl.s = s
                    idl.e = e
                }
            }
            .filterNotNull()
        return separateIdList
    }

    /** The ID text of the row being edited; an energy storage edit replaces only that row's range. */
    var editedIdRange: String? = null

    /**
     * 编辑
     */
    fun modify(newIdRange: IntRange, newProtocolNumber: String, oldProtocolNumber: String): Unit {
        // 原输入已经检查不存在, 如果当前的新的 protocol Number 存在, 表示是合并, 不存在, 则表示修改 protocolNumber
        val oldProtocolNumberIndex = configTable?.indexOfFirst {
            it?.getpId()?.toString() == oldProtocolNumber
        }?.takeIf { it >= 0 }
        if (oldProtocolNumberIndex != null) {
            val ca = configTable?.find {
                it?.getpId()?.toString() == newProtocolNumber
            }
            if(ca != null) {
                // When the protocol is unchanged, its IDs are replaced by the new range, not
                // merged with it; an energy storage protocol keeps its ranges other than the edited row's.
                if (newProtocolNumber == oldProtocolNumber) {
                    configTable?.get(oldProtocolNumberIndex)?.idL = ArrayList<ConfigTableBean.IDL>().also { idl ->
                        if (isAssociationEnergyStorageDevice(ca.getpId()))
                            ca.idL?.filter { it != null && idRangeText(it) != editedIdRange }?.let { idl.addAll(it) }
                        idl.addIdExclusion165(newIdRange)
                    }
                } else {
                    // When switching to a protocol that already has an entry, the range is merged
                    // into that entry and the old entry is removed.
                    ca.idL = mergeIdRange(ca.idL, newIdRange)
                    configTable?.removeAt(oldProtocolNumberIndex)
                }
            } else {
                // When switching to a protocol with no entry, a fresh config is read from its
                // protocol content and replaces the old entry in place.
                ProtocolDataSource.takeProtocolContent(newProtocolNumber)?.let {
                    Gson().fromJson(it, LcdLessRegisterConfig::class.java)
                        ?.config
                        ?.also { cb ->
                           val idl = cb.idL ?: ArrayList<ConfigTableBean.IDL>()
                            idl.addIdExclusion165(newIdRange)
                            cb.idL = idl
                            configTable?.set(oldProtocolNumberIndex, cb)
                        }
                }
            }
        }
        isChange = true
        loadConfig()
    }

    /**
     * 删除
     */
    fun remove(protocolNumber: String) {
        // A new filtered list replaces configTable rather than changing the old list in place.
        configTable = configTable
            ?.filter {
                it?.getpId()?.toString() != protocolNumber
            }
            ?.toMutableList()
        isChange = true
        loadConfig()
    }

    /**
     * 新增
     */
    fun add(newIdRange: IntRange, protocolNumber: String) {
        // An existing entry for this protocol is merged into; otherwise a new entry is built from
        // the protocol content and appended.
        configTable?.find { it?.getpId()?.toString() == protocolNumber }
            ?.let {
                it.idL = mergeIdRange(it.idL, newIdRange)
            } ?: kotlin.run {
            ProtocolDataSource.takeProtocolContent(protocolNumber)
                ?.let {
                    val contentConfig = Gson().fromJson(it, LcdLessRegisterConfig::class.java)
                        ?.config

                    contentConfig?.run {
                       val idl = idL ?: ArrayList<ConfigTableBean.IDL>()
                        idl.addIdExclusion165(newIdRange)
                        idL = idl
                        val realConfigTable = configTable ?: ArrayList<ConfigTableBean?>()
                        realConfigTable.add(this)
                        configTable = realConfigTable
                    }
                }
        }
        isChange = true
        loadConfig()
    }

    private fun MutableList<ConfigTableBean.IDL>.addIdExclusion165(newIdRange: IntRange) {
          // A range that contains 0xa5 is split around it. For example, 160..170 becomes 160..164
          // and 166..170.
          if (!(newIdRange.first <= 0xa5 && 0xa5 <= newIdRange.last)) {
              val newidl = ConfigTableBean.IDL()
              newidl.s = newIdRange.first
              newidl.e = newIdRange.last
              add(newidl)
          } else {
              // A side left empty (the range starts or ends at 165) is not added.
              if (newIdRange.first < 0xa5) {
                  val newidl = ConfigTableBean.IDL()
                  newidl.s = newIdRange.first
                  newidl.e = 0xa4 // only int exclude less reg id
                  add(newidl)
              }

              if (newIdRange.last > 0xa5) {
                  val newidl2 = ConfigTableBean.IDL()
                  newidl2.s = 0xa4 + 2 // skip less reg id
                  newidl2.e = newIdRange.last
                  add(newidl2)
              }
          }
    }

    val productTypeStringList: List<String>?
        // Product types without a displayName are left out.
        get() = productTypeList?.mapNotNull { it?.displayName }

    fun getSameProductProtocol(productType: String): List<Protocols.SameProductProtocolBean>? {
        return productTypeList?.find { it?.displayName == productType }?.sameProductProtocols
            ?: return null
    }

    companion object {
        /** The energy storage (bank) protocol. */
        private val ENERGY_STORAGE_PROTOCOLS = setOf(19043360)
    }
}
