/*
 * Serves protocol records and parsed register definitions for the connected device, and hands
 * storage to ProtocolDataSource through the Repository base. Protocol JSON is parsed with Gson
 * into LcdLessRegisterConfig and kept in a one-entry LRU cache. getRegisterMap flattens that
 * config's groups into a map from startAddr to register, held in a second one-entry cache.
 * useNewRegister must run after it to add the groupType 11 registers. clearRegisterCache empties
 * both caches, and the next getRegisterMap then rebuilds the map without those registers.
 */
package com.dordatia.operator.mvp.data.repository.local_repository

import androidx.collection.LruCache
import com.dordatia.operator.bean.LcdLessRegisterConfig
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.mvp.data.datasource.local_datasource.ProtocolDataSource
import com.dordatia.operator.mvp.data.repository.Repository
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis
import com.google.gson.Gson

object ProtocolRepository : Repository<ProtocolDataSource>(ProtocolDataSource) {

    /**
     * With capacity 1, only the most recently read protocol stays cached, so alternating between
     * two protocol numbers reparses the JSON each time.
     */
    private val protocolContentCache = LruCache<String, LcdLessRegisterConfig>(1)
    private val registerMapCache = LruCache<String, HashMap<Int, RegisterBean>>(1)

    /**
     * 根据协议号获取协议
     */
    fun takeProtocol(protocolNumber: String): Protocols? = getDataSource().takeProtocol(protocolNumber)

    /**
     * The default version of every stored protocol: one entry per product type.
     */
    fun takeProtocols(): List<Protocols> = getDataSource().takeDefaultVersionProtocols()

    /**
     * 根据协议号获取协议内容
     */
    @Deprecated("弃用", replaceWith = ReplaceWith("takeProtocolContentByClass(protocolNumber: String, clazz: Class<T>)"))
    fun takeProtocolContent(protocolNumber: String): LcdLessRegisterConfig? {
        return takeProtocolContentByClass(protocolNumber, LcdLessRegisterConfig::class.java)
    }

    /**
     * 根据协议号获取协议内容
     */
    fun <T> takeProtocolContentByClass(protocolNumber: String, clazz: Class<T>): T? {
        // Only LcdLessRegisterConfig results are cached; any other class is parsed from the stored
        // JSON on every call.
        val contentCache = if (clazz == LcdLessRegisterConfig::class.java) protocolContentCache.get(protocolNumber) else null
        val config = if (contentCache == null) {
            val json: String? = getDataSource().takeProtocolContent(protocolNumber)
            json?.let {
                // Malformed JSON or a missing record yields null and nothing is cached, so the
                // next call tries again.
                runCatching {
                    Gson().fromJson(it, clazz)?.also { config ->
                        if (clazz == LcdLessRegisterConfig::class.java) {
                            protocolContentCache.put(protocolNumber, config as LcdLessRegisterConfig)
                        }
                    }
                }.getOrNull()
            }
        } else contentCache
        return config as? T
    }


    /**
     * Builds the map once per protocol number and afterwards returns the cached instance, which
     * useNewRegister later adds to. The key does not include the device model, so a map built for
     * one model is reused until clearRegisterCache is called.
     */
    fun getRegisterMap(protocolNumber: String): HashMap<Int, RegisterBean> {
        var registerMap = registerMapCache[protocolNumber]
        if (registerMap == null) {
            registerMap = HashMap()
            val registerConfig = takeProtocolContent(protocolNumber)
            registerConfig?.list?.forEach { group ->
                if (group != null) {
                    var model: String? = null
                    // A group qualifies when it lists no models, or when one of its models equals
                    // the trimmed model from ModbusAnalysis. Because forEach returns Unit, run
                    // yields the captured model, which stays null when nothing matches and so
                    // excludes the group.
                    if (group.models.isNullOrEmpty() || group.models?.forEach { s ->
                            if (s == ModbusAnalysis.getInstance()?.modbusBasicInfoBean?.model?.trim()) {
                                model = s
                                return@forEach
                            }
                        }?.run { model } != null) {
                        //groupType==11 的寄存器由 useNewRegister 加入
                        if (group.groupType != 11) {
                            group.templateList?.forEach { register ->
                                if (register == null) return@forEach
                                // Registers that share a startAddr overwrite each other, so the
                                // last one in list order wins.
                                registerMap[register.startAddr] = register
                            }
                        }
                    }
                }

            }
            registerMapCache.put(protocolNumber, registerMap)
        }
        return registerMap
    }

    /**
     * Goes through takeProtocolContent, so it reuses the cached config; when there is no config or
     * no matching group, the list is empty.
     */
    fun getRegisterGroupByGroupType(protocolNumber: String, groupType: Int): MutableList<RegisterGroup> {
        val list = ArrayList<RegisterGroup>()
        val registerConfig = takeProtocolContent(protocolNumber)
        registerConfig?.list?.forEach { group ->
            if (group != null && group.groupType == groupType) {
                list.add(group)
            }
        }
        return list
    }

    /**
     * Collects the registers of every group whose id matches, joined in group order.
     */
    fun getRegisterByGroupId(protocolNumber: String, groupId: String): MutableList<RegisterBean> {
        val list = ArrayList<RegisterBean>()
        val registerConfig = takeProtocolContent(protocolNumber)
        registerConfig?.list?.forEach { group ->
            if (group != null && group.id == groupId) {
                group.templateList?.let { list.addAll(it) }
            }
        }
        return list
    }

    fun clearRegisterCache() {
        registerMapCache.evictAll()
        protocolContentCache.evictAll()
    }

    /**
     * 保存协议信息
     */
    fun saveProtocol(vararg protocols: Protocols?) = getDataSource().saveProtocol(*protocols)

    /**
     * 协议是否已更新完成
     */
    fun isLastProtocol(protocol: Protocols): Boolean = getDataSource().isLastProtocol(protocol)

    /**
     * 保存协议内容信息
     * @param protocol 协议信息
     * @param protocolContentJson 协议内容,json
     */
    @Throws(Exception::class)
    fun saveProtocolContent(protocol: Protocols?, protocolContentJson: String): Long =
        getDataSource().saveProtocolContent(protocol, protocolContentJson)


    /**
     * 是否已有协议数据
     */
    fun haveProtocolData(): Boolean = getDataSource().haveProtocolData()

    /**
     * Returns the stored protocolName, or null when the number is null or has no record.
     */
    fun getDeviceTypeByProtocolNumber(protocolNumber: String?): String? {
        var protocolName: String? = null
        if (protocolNumber != null) {
            val protocols = getDataSource().takeProtocol(protocolNumber)
            if (protocols != null) {
                protocolName = protocols.protocolName
            }
        }
        return protocolName
    }


    fun getProtocolListByModel(model: String?): List<Protocols> {
        // A null result from the data source becomes an empty list.
        return getDataSource().getProtocolListByModel(model) ?: listOf()
    }

    fun getProtocolListByModelAndDefaultVersion(model: String?): List<Protocols> {
        return getDataSource().getProtocolListByModelAndDefaultVersion(model) ?: listOf()
    }

    /**
     * 将所有旧协议状态标记为未启用
     */
    fun makeAllProtocolObsolete() = getDataSource().makeAllProtocolObsolete()

    /**
     * Adds the groupType 11 registers of groups matching the current model into the cached map,
     * building the map first if it is absent. The same map instance is changed in place, so
     * callers already holding it see the new entries. A second call only rewrites the same keys.
     */
    fun useNewRegister(protocolNumber: String) {
        var registerMap = registerMapCache[protocolNumber]
        if (registerMap == null) registerMap = getRegisterMap(protocolNumber)
        takeProtocolContent(protocolNumber)?.list?.forEach { group ->
            if (group != null) {
                var model: String? = null
                if (group.models.isNullOrEmpty() || group.models?.forEach { s ->
                        if (s == ModbusAnalysis.getInstance()?.modbusBasicInfoBean?.model?.trim()) {
                            model = s
                            return@forEach
                        }
                    }?.run { model } != null) {
                    //只加入 groupType==11 的寄存器
                    if (group.groupType == 11) {
                        group.templateList?.forEach { register ->
                            if (register == null) return@forEach
                            registerMap[register.startAddr] = register
                        }
                    }
                }
            }
        }
        registerMapCache.put(protocolNumber, registerMap)
    }
}
