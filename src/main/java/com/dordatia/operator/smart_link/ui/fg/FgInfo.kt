/*
 * Keeps one process-wide cache of gateway state, built from the text replies to commands sent
 * through FlexGwRepository. Replies to mget and mshow are split into lines, and each line is
 * stored in a key map as null, a String or a string array. The model and version fields, the eth0
 * status map and the G2 checks are all read back from that map. Settings queued by mSet are sent
 * together by commitSave, which caches each accepted one and can then save and reset the gateway.
 */
package com.dordatia.operator.smart_link.ui.fg

import com.dordatia.operator.smart_link.data.repository.FlexGwRepository
import com.dordatia.operator.smart_link.ui.fg.model.FgConfigTable
import com.google.gson.Gson
import java.util.LinkedList
import java.util.TreeMap
import kotlin.reflect.KClass

object FgInfo {
    var model = ""
    var modelId = ""
    var hardwareVer = ""
    var firmwareVer = ""
    /**
     * Each value depends on how many spaces its line had: null for a bare key, a String (or a
     * Boolean from putOtherInfo) for one space, and an Array<String> for more.
     */
    private val otherInfo = HashMap<String, Any?>()
    /**
     * Queued "key value" settings, kept in insertion order until commitSave sends and empties
     * them.
     */
    private val mSetInfo = LinkedList<String>()
    val flexGwRepository: FlexGwRepository by lazy { newFlexGwRepository() }
    /**
     * Recomputed on every read, so it is true before any reply is cached and also while PORTAL is
     * stored without a value.
     */
    val isG2 get() = getOtherInfoByKey(String::class, "PORTAL") == null
    /**
     * Filled cumulatively by cacheG2ActivationInfo and kept sorted by key; only clear resets it.
     */
    var g2ActivationInfo: TreeMap<String, String?>? = null
        private set
    private var fgConfigTable: FgConfigTable? = null

    /**
     * Raw reply text of the last mget all, stored before any line rewriting.
     */
    var mgetAllStr = ""

    /**
     * A cached table is returned unless fromHardwareGet is set; then the cache is dropped, the run
     * block yields null and the elvis branch fetches again. A failed send or parse returns null
     * and leaves the cache empty.
     */
    suspend fun getConfigTable(fromHardwareGet: Boolean = false): FgConfigTable? = fgConfigTable?.run {
        if (fromHardwareGet) {
            fgConfigTable = null
        } else {
            return this
        }
        fgConfigTable
    } ?: runCatching {
        Gson().fromJson(send("").trimEnd(*charArrayOf()), FgConfigTable::class.java)
    }.getOrNull()?.apply { fgConfigTable = this }

    /**
     * Copies the first four elements of one array entry into the fields, with empty strings for
     * missing ones; a single-String entry is wrapped, so it fills only model.
     */
    private fun fillSysInfo() {
        getOtherInfoByKey(Array<String>::class, "").let {
            model = it?.getOrNull(0) ?: ""
            modelId = it?.getOrNull(1) ?: ""
            hardwareVer = it?.getOrNull(2) ?: ""
            firmwareVer = it?.getOrNull(3) ?: ""
        }
    }

    /**
     * Returns the reply unchanged and caches it only for mget and mshow commands. On G2 the entry
     * named by the second word is dropped first; with no exact match, every key starting with that
     * word is dropped, e.g. "mget eth0" removes a cached "eth0.Status".
     */
    suspend fun sendAndTryCacheResult(
        cmd: String,
        timeout: Long = 8000,
        retryTimes: Int = 2
    ): String = flexGwRepository.sendTextCommandToGateway(cmd, timeout, retryTimes).apply {
        if (cmd.startsWith("mget") || cmd.startsWith("mshow")) {
            if (isG2) {
                //对于g2的多级菜单需要先移除原始数据
                cmd.split(" ").getOrNull(1)?.let { key ->
                    if (otherInfo.containsKey(key)) {
                        otherInfo.remove(key)
                    } else {
                        // Keys are collected first and removed afterwards, so the map is not
                        // changed while it is being iterated.
                        ArrayList<String>().apply {
                            otherInfo.forEach { if (it.key.startsWith(key)) add(it.key) }
                        }.forEach { otherInfo.remove(it) }
                    }
                }
            }
            putMultipleOtherInfo(this)
            if (this.startsWith("")) fillSysInfo()
        }
    }

    /**
     * Plain pass-through that leaves the cache untouched.
     */
    suspend fun send(
        cmd: String,
        timeout: Long = 8000,
        retryTimes: Int = 2
    ): String = flexGwRepository.sendTextCommandToGateway(cmd, timeout, retryTimes)


    /**
     * Failures are swallowed and fillSysInfo still runs. On G2 the first line break is turned into
     * CRLF so the first line splits off, and each module "<key>.List" entry (modm0 when none is
     * cached) is removed unless the list starts with "none". This keeps appended list values from
     * piling up.
     */
    suspend fun mGetAll() = this.also {
        runCatching {
            if (!isG2) {
                mgetAllStr = sendAndTryCacheResult("mget all")
            } else {
                send("mget all").apply { mgetAllStr = this }
                    .replaceFirst("\n", "\r\n").apply {
                        getOtherInfoByKey(Array<String>::class, "").let { keys ->
                            if (keys?.getOrNull(0) != "none") (keys ?: arrayOf("modm0")).forEach {
                                otherInfo.remove("$it.List")
                            }
                        }
                        putMultipleOtherInfo(this)
                    }
            }
        }
        fillSysInfo()
    }

    /**
     * Errors are swallowed; the cached state simply stays as it was.
     */
    suspend fun mShowAll() = this.also {
        runCatching {
            sendAndTryCacheResult("mshow all")
        }
    }

    fun mSetByKeyValue(key: String, value: String) = this.also { mSet("$key $value") }

    /**
     * Only queues the settings; nothing reaches the gateway until commitSave.
     */
    fun mSet(vararg cmdList: String) = this.also { mSetInfo.addAll(cmdList) }

    /**
     * On G2 "mconf ze" is sent first and its reply is ignored. Each queued setting is sent as
     * "mset …", and the ones whose reply passes the prefix check are cached under their key. The
     * queue is emptied whatever the outcome, and a single rejection returns false without sending
     * msave.
     */
    suspend fun commitSave(needReboot: Boolean = false): Boolean {
        var bAllSuccess = true
        if (isG2) {
            send("mconf ze")
        }
        for (it in mSetInfo) {
            val res = send("mset $it")
            if (res.startsWith("", true))
                it.putOtherInfo()
            else bAllSuccess = false
        }
        mSetInfo.clear()
        return if (!bAllSuccess) {
            false
        }
        else {
            // An msave reply starting with "Err" in any case gives false. Without needReboot the
            // result is true; otherwise mreset decides, either by waiting on the reboot result or
            // by checking for a reply starting with "Started".
            send("msave").let { String ->
                when {
                    String.startsWith("Err", true) -> {
                        false
                    }

                    !needReboot -> {
                        true
                    }

                    else -> {
                        send("mreset").let {
                            when {
                                it.startsWith("", true) -> flexGwRepository.waitRebootResult()
                                else -> it.startsWith("Started", true)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * mgetAllStr and the repository are not reset here.
     */
    fun clear() {
        mSetInfo.clear()
        otherInfo.clear()
        model = ""
        modelId = ""
        hardwareVer = ""
        firmwareVer = ""
        fgConfigTable = null
        g2ActivationInfo = null
    }

    /**
     * For example, "a 1\r\nb 2\r\n" splits into three parts and stores a and b, while "a 1\r\nb 2"
     * stores only a.
     */
    fun putMultipleOtherInfo(string: String) {
        // the last segment after the final line break is not stored
        string.split("\r\n").apply { if (size == 1) this[0].putOtherInfo() else ((0 until size - 1).forEach { this[it].putOtherInfo() }) }
    }

    /**
     * With one space, the text after it is stored, or a Boolean for certain words. With more
     * spaces the first word is the key: "ip 1 2" stores ["1","2"], replacing any old value. For a
     * "<modm/mods key>.List" key, the whole remainder is appended as one element instead, so
     * "modm0.List a b" twice gives ["a b","a b"].
     */
    private fun String.putOtherInfo() {
        val len = count { it == ' ' }
        when (len) {
            0 -> otherInfo[this] = null
            1 -> otherInfo[substringBefore(" ")] =
                substringAfter(" ").run { if (equals("", true) || equals("", true)) this.equals("", true) else this }

            else -> {
                val filterWord = this.split(" ")[0]
                val modmKeys = getOtherInfoByKey(Array<String>::class, "")
                val modsKeys = getOtherInfoByKey(Array<String>::class, "")
                val specialKey =
                    (if (modmKeys?.getOrNull(0) != "none") (modmKeys ?: arrayOf("modm0")).firstOrNull { it + ".List" == filterWord } else null)
                        ?: (if (modsKeys?.getOrNull(0) != "none") (modsKeys ?: arrayOf("mods0")).firstOrNull { it + ".List" == filterWord } else null)
                when {
                    //对于g2的一些复合信息,需要进行删除多余的关键字，如果未曾遗规删除旧关键字，该段代码表现为累加
                    specialKey != null -> kotlin.runCatching {
                        @Suppress("UNCHECKED_CAST")
                        val oldValues = otherInfo[filterWord] as Array<String>?
                        val newValue = substring(indexOf(" ") + 1)
                        otherInfo[filterWord] = Array((oldValues?.size ?: 0) + 1) { index ->
                            if (oldValues != null && index in oldValues.indices) oldValues[index] else newValue
                        }
                    }

                    else -> split(" ").let { it.subList(1, it.size).toTypedArray().apply { otherInfo[filterWord] = this } }
                }

            }
        }
    }

    /** Reified form of getOtherInfoByKey(clazz, key). */
    inline fun <reified T : Any> getOtherInfoByKey(key: String): T? = getOtherInfoByKey(T::class, key)

    /**
     * Returns null for absent keys and for keys stored as null. An exact class match is returned
     * as is; a String can become a Boolean or a one-element array, and an array can become a
     * space-joined String. Other mismatched combinations return null or throw.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(ClassCastException::class)
    fun <T : Any> getOtherInfoByKey(clazz: KClass<T>, key: String): T? = otherInfo[key]?.let {
        when (clazz) {
            it::class -> {
                it as? T
            }

            Boolean::class -> {
                //bit,byte,short,int,long,float,double,string, array,blob,枚举(int)
                if (it is String) {
                    when {
                        it.equals("", true) -> true
                        it.equals("", true) -> false
                        else -> null
                    }
                } else {
                    null
                }
            }

            Array<String>::class -> {
                if (it is String) {
                    arrayOf(it)
                } else {
                    null
                }
            }

            String::class -> {
                if (it::class == Array<String>::class) {
                    (it as? Array<*>)?.joinToString(" ")
                } else {
                    null
                }
            }

            else -> {
                throw ClassCastException("传入的类型和值的实际类型不匹配")
            }
        } as T?
    }

    /**
     * Parses the version reply like any other reply, then refreshes the four system fields from
     * it.
     */
    fun putVerInfo(verResult: String) {
        putMultipleOtherInfo("" + verResult.trimStart(*charArrayOf()))
        fillSysInfo()
    }

    /**
     * Each element is split on ':' into key and value, keeping everything after the first colon,
     * so "mac:aa:bb" maps mac to "aa:bb"; an element with no colon maps to null.
     */
    fun mShowEth0Status(): Map<String, String?> {
        val map = HashMap<String, String?>()
        getOtherInfoByKey(Array<String>::class, "eth0.Status")?.also {
            when {
                // The first element goes under a fixed key. A second pass then maps each
                // even-index element to the next one and overwrites earlier results:
                // ["x","ip:1.2","up"] ends with x→"ip:1.2", ip→"1.2" and up→null.
                isG2 -> {
                    var checkJson = 0
                    it.forEach {
                        when {
                            checkJson++ == 0 -> {
                                map.put("", it)
                            }

                            else -> {
                                it
                                    .split(":")
                                    .apply {
                                        when {
                                            this.size == 2 -> {
                                                map.put(this[0], this[1])
                                            }

                                            this.size > 2 -> {
                                                val valueIndex = this[0].length + 1
                                                if (valueIndex in 0..it.length - 1) map.put(
                                                    this[0],
                                                    it.substring(valueIndex)
                                                )
                                            }

                                            this.size == 1 -> {
                                                //example,status
                                                map.put(this[0], null)
                                            }
                                        }

                                    } //network key values

                            }
                        }
                    }

                    it.forEachIndexed { index, s ->
                        if (index % 2 == 0) map.put(s, it.getOrNull(index + 1))
                    }
                }

                else -> it.forEach {
                    it
                        .split(":")
                        .apply {
                            when {
                                this.size == 2 -> {
                                    map.put(this[0], this[1])
                                }

                                this.size > 2 -> {
                                    val valueIndex = this[0].length + 1
                                    map.put(this[0], it.substring(valueIndex))
                                }

                                this.size == 1 -> {
                                    //example,status
                                    map.put(this[0], null)
                                }
                            }

                        } //network key values
                }
            }
        }

        return map
    }

    /**
     * Tokens come from splitting on spaces and CRLF, and each is cut at its first underscore into
     * a prefix and a value. A value counts as a time if it has exactly one underscore or contains
     * "Time".
     */
    fun cacheG2ActivationInfo(result: String) {
        result.split(" ", "\r\n")
            .forEach { activationStr ->
                // 不进行按标识符解析的key
                // MQTTTIME
                // SUNSTIME
                // INVxx:yyyyy_zzzzzzzz
                val itemSet = activationStr.split("_", limit = 2)
                val itemMemory = g2ActivationInfo ?: TreeMap()
                itemSet.getOrNull(0)?.apply {
                    val value = itemSet.getOrNull(1)
                    val isTime = value != null && (value.count { it == '_' } == 1 || value.contains("Time"))
                    when {
                        this == "" && isTime -> itemMemory["MQTTTIME"] = value

                        this == "SUNS" && isTime -> itemMemory["SUNSTIME"] = value

                        // "INV01_ab_cd" has value "01_ab_cd", which is cut again and stored as
                        // "INV:01" → "ab_cd".
                        this == "INV" ->
                            value?.split("_", limit = 2)?.run {
                                getOrNull(0)?.let {
                                    itemMemory[this@apply + ":" + it] = getOrNull(1)
                                }
                            }

                        else -> {
                            // Any other token is stored under its prefix, so a token with no
                            // underscore is stored with a null value.
                            itemMemory[this] = value
                        }
                    }
                    g2ActivationInfo = itemMemory
                }
            }
    }
}
