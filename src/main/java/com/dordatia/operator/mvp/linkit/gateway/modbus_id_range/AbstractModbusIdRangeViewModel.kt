package com.dordatia.operator.mvp.linkit.gateway.modbus_id_range

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.bean.LcdLessRegisterConfig
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.datasource.local_datasource.ProtocolDataSource
import com.google.gson.Gson
import java.util.TreeSet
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

    fun loadConfig() {
        val modbusRangeList = configTable?.mapNotNull {
            val idlList = it?.idL
            if (it == null || idlList == null) null
            else {
                val idRangeList = idlList.map { config ->
                    config?.let { IntRange(config.s, config.e) }
                }
                    .filterNotNull()
                val protocolNumber = it.getpId().toString()
                val protocolName = getNameByProtocolId(protocolNumber)
                // 单个 ID 显示为 "1", 区间显示为 "1 ~ 3", 以逗号分隔
                val idRangeBuilder = StringBuilder()
                // Output looks like "1,3 ~ 5". A single ID prints alone, the trailing comma is
                // trimmed, and an empty IDL list gives "".
                idRangeList.forEach { range ->
                    if (range.first == range.last) {
                        idRangeBuilder.append(range.first)
                    } else {
                        idRangeBuilder.append(range.first)
                        idRangeBuilder.append(" ~ ")
                        idRangeBuilder.append(range.last)
                    }
                    idRangeBuilder.append(",")
                }
                ModbusRange(
                    idRangeBuilder.toString().trimEnd(','),
                    protocolName,
                    protocolNumber
                )
            }
        }
        launch {
            // LiveData.value must be set on the main thread.
            withContext(Dispatchers.Main) {
                mutableModbusRangeLiveData.value = modbusRangeList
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
                // merged with it.
                if (newProtocolNumber == oldProtocolNumber) {
                    configTable?.get(oldProtocolNumberIndex)?.idL = ArrayList<ConfigTableBean.IDL>().also { idl ->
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

    fun getProductTypeStringList(): List<String>? {
        // Product types without a displayName are left out.
        return productTypeList?.mapNotNull { it?.displayName } ?: return null
    }

    fun getSameProductProtocol(productType: String): List<Protocols.SameProductProtocolBean>? {
        return productTypeList?.find { it?.displayName == productType }?.sameProductProtocols
            ?: return null
    }
}
