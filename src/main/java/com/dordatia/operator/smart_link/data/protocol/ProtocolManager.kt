/*
 * Keeps one process-wide choice of inverter protocol and a lookup of its registers by start
 * address. autoProtocol resets the state and picks a protocol number from the values read at
 * 0x0000, 0x290B and 0x2916. It then builds the map from the stored protocol content, filtered by
 * the current model. If the map was not built, the map getter builds it on first access, and the
 * write helpers report a failed write as false.
 */
package com.dordatia.operator.smart_link.data.protocol

import android.util.SparseArray
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.bean.protocol.RegisterGroup
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.inv.ModelManager

object ProtocolManager {
    /**
     * -1 means no protocol is selected; while it holds, the map getter and the builder do nothing.
     */
    var currentProtocolNumber = -1L
    /**
     * Not read inside this object; holds three of the numbers autoProtocol can select.
     */
    var enableGroupingProtocolArray = arrayOf(19035149L, 20038911L,20038943L)
    /**
     * Maps register start address to its definition for the current protocol; null until built or
     * after clear().
     */
    private var registerMap: SparseArray<RegisterBean>? = null
    /**
     * Kept so that a lazy rebuild through getCurrentProtocolRegisterMap uses the same new-register
     * flag that autoProtocol passed.
     */
    private var register0x2916:Int? = null

    fun autoProtocol(register0x0000:Int, register0x290B:Int? = null, register0x2916:Int? = null) {
        // Must run first: the builder returns early when a map already exists, so without it the
        // previous protocol's map would remain.
        clear()
        this.register0x2916 = register0x2916
        currentProtocolNumber = when (register0x0000) {
            16435 -> {
                19043360L
            }

            16438 -> {
                19040909L
            }

            16439 -> {
                19043360L
            }

            16440 -> {
                // For example, 0x1694, 0x1766 or a missing value selects 19035149, while any other
                // value such as 0x1700 selects 20038911.
                val cdi5k = (register0x290B != null && register0x290B == 0x1694)
                        || (register0x290B != null && register0x290B == 0x1766)
                if (cdi5k || (register0x290B == null)) {
                    19035149L
                } else {
                    20038911L
                }
            }
            16441 -> {
                20038943L
            }
            else -> {
                // Any other register0x0000 value falls back to this protocol.
                19046214L
            }
        }
        generateCurrentProtocolRegisterMap(register0x2916 == 1)
    }

    /** Property form of getCurrentProtocolRegisterMap(), used throughout the inverter screens. */
    val currentProtocolRegisterMap: SparseArray<RegisterBean>?
        @JvmName("currentProtocolRegisterMap") get() = getCurrentProtocolRegisterMap()

    fun getCurrentProtocolRegisterMap(): SparseArray<RegisterBean>? {
        // Builds on demand when a number is set but no map exists, for instance when the content
        // was unavailable at the earlier attempt.
        if (registerMap == null && currentProtocolNumber != -1L) {
            generateCurrentProtocolRegisterMap(register0x2916 == 1)
        }
        return registerMap
    }

    private fun generateCurrentProtocolRegisterMap(shouldShowNewRegisterMap:Boolean = false) {
        if (registerMap == null && currentProtocolNumber != -1L) {
            val map: SparseArray<RegisterBean> = SparseArray()
            val config = ProtocolRepository.takeProtocolContent(currentProtocolNumber.toString())
            // If the stored content or its list is missing, registerMap stays null and the next
            // getter call tries again.
            config?.list?.let { registerGroup ->
                registerGroup.forEach { item ->
                    if (item?.groupType == 11) {
                        return@forEach
                    }
                    // A group that lists models is used only when one of them equals the trimmed
                    // ModelManager.modelString; a null or empty list applies to every model.
                    if (item?.models.isNullOrEmpty().not()) {
                        item?.models?.let {
                            if (it.firstOrNull { model -> model == ModelManager.modelString?.trim() } == null) return@forEach
                        }
                    }
                    item?.templateList?.forEach { registerBean ->
                        if (registerBean == null) return@forEach
                        // Keyed by startAddr, so a later register with the same start address
                        // replaces an earlier one.
                        map.put(registerBean.startAddr, registerBean)
                    }
                }
                // Runs after the first pass, so a type 11 register that shares a start address
                // with an ordinary one overrides it.
                if (shouldShowNewRegisterMap) {// register0x2916为1的时候需要使用新寄存器
                    // 添加新协议的分组字段
                    registerGroup.forEach { item ->
                        if (item.groupType == 11 && (item.models.isNullOrEmpty() || item.models.firstOrNull { model -> model == ModelManager.modelString?.trim() } != null)) {
                            item.templateList?.forEach { registerBean ->
                                if (registerBean == null) return@forEach
                                map.put(registerBean.startAddr, registerBean)
                            }
                        }
                    }
                }
                // Assigned only after both passes finish, so the getter never returns a
                // half-filled map.
                registerMap = map
            }
        }
    }

    /**
     * Reads the protocol content again on each call and applies only the predicate, which keeps
     * every group by default; it neither skips type 11 groups nor filters by model.
     */
    fun getCurrentProtocolRegisterGroup(predicate: (RegisterGroup) -> Boolean = {true}): List<RegisterGroup>? {
        return ProtocolRepository.takeProtocolContent(currentProtocolNumber.toString())
            ?.list
            ?.filter(predicate)
    }

    /**
     * 清除寄存器映射关系
     */
    fun clear() {
        currentProtocolNumber = -1L
        // Emptying the array before dropping it also empties any map a caller received earlier.
        registerMap?.clear()
        registerMap = null
        register0x2916 = null
    }

    /**
     * Writes the option at index of writeValues (or enumValues) to the inverter and reads it
     * back, which refreshes register.value. False when it fails or nothing is chosen; null
     * without a repository.
     */
    suspend fun writeListChoice(register: RegisterBean, index: Int): Boolean? {
        // A negative index means nothing was chosen, so no write is attempted.
        if (index < 0) return false
        // Any exception from the write becomes false; a null repository skips the call and yields
        // null.
        return runCatching {
            InvRepository.repository?.writeRegister(register, index, true)
        }.getOrDefault(false)
    }

    /**
     * Writes the typed value (formatted by the register's type and scale) and reads it back.
     */
    suspend fun writeEditValue(register: RegisterBean, value: String): Boolean? {
        // Same result rules as writeListChoice, without the index check: an exception gives false
        // and a missing repository gives null.
        return runCatching {
            InvRepository.repository?.writeRegister(register, value, true)
        }.getOrDefault(false)
    }

}
