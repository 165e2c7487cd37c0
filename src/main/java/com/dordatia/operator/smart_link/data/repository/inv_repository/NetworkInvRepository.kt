/*
 * NetworkInvRepository serves inverter register reads and writes through RemoteDataSource rather
 * than a direct device link, addressing each device by locationId together with a modbus id.
 * Single and batch reads send register ids in a RemoteReadRegisterRequest, match the returned
 * entries back by id, store the raw text in originalValue and then format it through the shared
 * HandleRegister instance. Group reads take a JSON object keyed by register id and fill the
 * matching registers from ProtocolManager's current protocol groups, formatting them with the
 * private formatNetworkRegister. Read failures throw CommandFailedThrowable, while a failed write
 * returns false.
 */
package com.dordatia.operator.smart_link.data.repository.inv_repository

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.httpclient.postparam.WriteRegisterPost
import com.dordatia.operator.mvp.data.datasource.remote_datasource.RemoteDataSource
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.model.RemoteReadRegisterRequest
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.google.gson.JsonElement

class NetworkInvRepository(
    override var modbusId: Int,
    private val locationId: String,
    private val model: String,
    private val sn: String,
    private val status: String,
    val deviceId: String?,
) : InvRepository, IHandleRegister {
    /**
     * One HandleRegister is shared by every formatting and conversion method below, so all of them
     * format registers the same way.
     */
    private val handleRegister = HandleRegister()
    override var timeout: Long = 60000
    /**
     * Sends the value as text for one device key and reports success from the remote result;
     * timeout and retry arguments are not forwarded to the remote call.
     */
    override suspend fun <T> writeRegister(
        register: RegisterBean,
        value: T,
        readValidation: Boolean,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): Boolean {
        val postParam = WriteRegisterPost()
        postParam.keyId = register.id
        postParam.value = value?.toString()
        val list = mutableListOf<String>()
        // Device key joins location and modbus id, e.g. locationId "L1" with modbusId 3 gives
        // "L1-3".
        list.add("$locationId-$modbusId")
        postParam.devices = list
        val result = RemoteDataSource.writeRegister(postParam)
        // A null result counts as a failed write.
        val succeed = result?.isSuccess == true
        if (succeed) {
            // A null value leaves the register's previous value in place.
            register.value = value?.toString() ?: register.value
        }
        return succeed
    }

    override suspend fun readRegister(
        register: RegisterBean,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): RegisterBean {
        // Model and serial number are known locally and need no remote read
        when (register.startAddr) {
            10 -> {
                register.value = model
                return register
            }

            6 -> {
                register.value = sn
                return register
            }
        }
        // Only registers with an id can be requested remotely.
        val id = register.id ?: throw CommandFailedThrowable("读取失败")
        val request = RemoteReadRegisterRequest(locationId, modbusId, listOf(id))
        val listOfResult = RemoteDataSource.readASetOfRegisters(request)
            ?: throw CommandFailedThrowable("读取失败")
        // Entries are matched by id, so extra entries in the response are ignored and a missing
        // one is a failure.
        val readSucceedBean = listOfResult.find { it?.id == id }
            ?: throw CommandFailedThrowable("读取失败")
        // The raw value goes to originalValue first because formatRegister derives the display
        // value from it.
        register.originalValue = readSucceedBean.value
        formatRegister(register)
        return register
    }

    /**
     * Looks the address up in the current protocol's register map and returns the raw remote
     * string without formatting; fCode and registerCount play no part in the lookup.
     */
    override suspend fun readRegister(
        fCode: Int,
        rAddress: Int,
        registerCount: Int,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): String {
        val register = ProtocolManager.currentProtocolRegisterMap?.get(rAddress)
        val id = register?.id ?: throw CommandFailedThrowable("读取失败")
        val request = RemoteReadRegisterRequest(locationId, modbusId, listOf(id))
        val listOfResult = RemoteDataSource.readASetOfRegisters(request)
        val readSucceedBean = listOfResult?.find { it?.id == id }
        return readSucceedBean?.value ?: throw CommandFailedThrowable("读取失败")
    }

    override suspend fun readASetOfRegisters(
        registerArray: List<RegisterBean>,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): List<RegisterBean> {
        // Registers without an id are skipped; if none has one, the read fails before any request
        // is sent.
        val ids = mutableListOf<String>()
        registerArray.forEach {
            it.id?.apply {
                ids.add(this)
            }
        }
        if (ids.isEmpty()) {
            throw CommandFailedThrowable("读取失败")
        }
        val request = RemoteReadRegisterRequest(locationId, modbusId, ids)
        val listOfResult = RemoteDataSource.readASetOfRegisters(request)
            ?: throw CommandFailedThrowable("读取失败")
        // Registers with an id that is missing from the response get a null originalValue and are
        // still formatted. The same list is returned with its beans updated in place.
        registerArray.forEach {
            val id = it.id ?: return@forEach
            val readSucceedBean = listOfResult.find { item -> item?.id == id }
            it.originalValue = readSucceedBean?.value
            formatRegister(it)
        }
        return registerArray
    }

    override suspend fun readRegistersByGroupId(
        groupId: String,
        timeout: Long,
        retryTimes: Int,
        modbusId: Int
    ): List<RegisterBean> {
        val jsonObj = RemoteDataSource.readRegisterGroup(groupId, locationId, modbusId)
            ?: throw CommandFailedThrowable("读取失败")
        // Every protocol group whose id equals groupId contributes registers, and one remote JSON
        // object supplies values for all of them.
        val registerGroupList =
            ProtocolManager.getCurrentProtocolRegisterGroup { it?.id == groupId }
        if (registerGroupList.isNullOrEmpty()) {
            throw CommandFailedThrowable("读取失败")
        }
        // linkedSetOf keeps the first-seen order and drops a register already added from another
        // group, as judged by RegisterBean equality.
        val set = linkedSetOf<RegisterBean>()
        registerGroupList.forEach { registerGroup ->
            registerGroup.templateList?.forEach { item ->
                item ?: return@forEach
                if (jsonObj.has(item.id)) {
                    val jsonValue = jsonObj.get(item.id)
                    formatNetworkRegister(item, jsonValue)
                    set.add(item)
                }
            }
            registerGroup.groupTemplateList?.forEach { groupTemplate ->
                groupTemplate.keys?.forEach { key ->
                    key ?: return@forEach
                    if (jsonObj.has(key.id)) {
                        // Group template keys store the element's JSON text directly and skip
                        // formatNetworkRegister.
                        key.value = jsonObj.get(key.id)?.toString()
                        set.add(key)
                    }
                }
            }
        }
        return set.toList()
    }

    /**
     * Sets value and formattedUnit from a JSON element. For enum type "5", the element is read as
     * an int and compared with each enum value. For example, 2 against enum values ["0","2"] gives
     * index 1 and that entry's name. With no match, or a non-int element, value is "" and
     * valueOfEnumIndex is "-1". Other types use the element's string form, or "" if it has none.
     * Always returns true.
     */
    private fun formatNetworkRegister(registerBean: RegisterBean, originalJsonValue: JsonElement): Boolean {
        registerBean.formattedUnit = registerBean.units
        when (registerBean.type) {
            "5" -> {
                registerBean.value = ""
                var targetValue = -1
                val originalValue =
                    originalJsonValue.runCatching { this.asInt }.getOrNull()?.toString()
                if (originalValue != null) {
                    registerBean.enumValues?.forEachIndexed { index, enumInfo ->
                        if (originalValue == enumInfo?.value) {
                            targetValue = index
                            registerBean.value = enumInfo?.name
                        }
                    }
                }
                registerBean.valueOfEnumIndex = targetValue.toString()
            }

            else -> {
                registerBean.value = originalJsonValue.runCatching { this.asString }.getOrElse { "" }
            }
        }
        // Only types "1" and "2" are scaled. formattedUnit already holds the original unit in case
        // no scaling applies.
        if (registerBean.type == "2" || registerBean.type == "1") {
            // Upper-casing lets "kW", "Kw" or "KW" all hit the same branch.
            when (registerBean.units.uppercase()) {
                "W" -> {
                    // Only whole numbers are scaled. A value such as "12.5" returns early with its
                    // unit unchanged.
                    val curValue = registerBean.value.toIntOrNull() ?: return true
                    if (curValue >= 1000) {
                        // Values of 1000 or more are divided by 1000 and the unit moves up one
                        // step, e.g. 2500 W becomes "2.5" kW; 999 stays as is.
                        registerBean.value = (curValue / 1000f).toString()
                        registerBean.formattedUnit = "kW"
                    }
                }

                "KW" -> {
                    val curValue = registerBean.value.toIntOrNull() ?: return true
                    if (curValue >= 1000) {
                        registerBean.value = (curValue / 1000f).toString()
                        registerBean.formattedUnit = "MW"
                    }
                }

                "WH" -> {
                    val curValue = registerBean.value.toIntOrNull() ?: return true
                    if (curValue >= 1000) {
                        registerBean.value = (curValue / 1000f).toString()
                        registerBean.formattedUnit = "kWh"
                    }
                }

                "KWH" -> {
                    val curValue = registerBean.value.toIntOrNull() ?: return true
                    if (curValue >= 1000) {
                        registerBean.value = (curValue / 1000f).toString()
                        registerBean.formattedUnit = "MWh"
                    }
                }
            }
        }
        return true
    }

    override fun formatRegister(register: RegisterBean): Boolean {
        return handleRegister.formatRegister(register)
    }

    override fun <T> formatValueByRegister(register: RegisterBean, value: T): String {
        return handleRegister.formatValueByRegister(register, value)
    }

    override fun getRegisterGroupList(registerArray: List<RegisterBean>): List<List<RegisterBean>> {
        return handleRegister.getRegisterGroupList(registerArray)
    }

    override fun isCorrectValue(value: String?, registerBean: RegisterBean): Boolean {
        return handleRegister.isCorrectValue(value, registerBean)
    }

    override fun valueStrToRegisterArray(
        value: String?,
        registerArray: List<RegisterBean>
    ): List<RegisterBean> {
        // A null result from the handler becomes an empty list, so callers never receive null.
        return handleRegister.valueStrToRegisterArray(value, registerArray) ?: emptyList()
    }

}
