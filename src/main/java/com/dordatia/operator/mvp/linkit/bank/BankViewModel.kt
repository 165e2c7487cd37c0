/*
 * Builds Modbus read commands for register addresses looked up in a register map, publishes them
 * for sending, decodes each reply and routes the decoded register to a LiveData chosen by its
 * start address. setTableRegister stores extra addresses and publishes their commands at once.
 * getRegisterValue starts a loop that every 15 seconds merges the fixed address list with those
 * extra addresses and republishes the whole batch. receiveModbus matches a reply to its register
 * entry, formats the value and hands it to showRegister, which posts it on the main thread and
 * then signals isComplete. The loop is driven by the shared refresh flag and refreshJob, and
 * onSupportInvisible ends it.
 */
package com.dordatia.operator.mvp.linkit.bank

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.util.INumberHandle
import com.dordatia.operator.util.InverterUpgrade
import com.dordatia.operator.util.NumberHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandle
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.text.Charsets

/**
 * Implements two interfaces by delegating to fresh helper instances, so their methods are called
 * here as members; launch and cancel run on this ViewModel as a coroutine scope, so every job
 * below belongs to it.
 */
class BankViewModel : BaseViewModel(), LinKitDataHandle by LinKitDataHandleDelegate(),
    INumberHandle by NumberHandle() {
    /**
     * Extra addresses appended after the fixed list on each refresh pass; null until
     * setTableRegister runs, in which case only the fixed list is polled.
     */
    private var tableArray: IntArray? = null
    /**
     * Maps an integer register address to its RegisterBean; replies write their decoded value onto
     * these same bean objects, so a value stays on the entry until the next reply for that
     * address.
     */
    internal val registerInfo = ProtocolRepository.getRegisterMap("19043360")
    /**
     * Latest command batch, index-aligned with the address array it was built from; an address
     * missing from registerInfo leaves a null at its position.
     */
    private val registerListMutable = MutableLiveData<Array<LinkitCommand?>>()
    private val snMutable = MutableLiveData<RegisterBean>()
    private val statusMutable = MutableLiveData<RegisterBean>()
    private val dailyChargeAhMutable = MutableLiveData<RegisterBean>()
    private val dailyChargekWhMutable = MutableLiveData<RegisterBean>()
    private val dailyChargeHoursMutable = MutableLiveData<RegisterBean>()
    private val dailyChargeTimesMutable = MutableLiveData<RegisterBean>()
    private val dailyDischargeAhMutable = MutableLiveData<RegisterBean>()
    private val dailyDischargekWhMutable = MutableLiveData<RegisterBean>()
    private val dailyDischargeHoursMutable = MutableLiveData<RegisterBean>()
    private val dailyDischargeTimesMutable = MutableLiveData<RegisterBean>()
    private val totalChargeAhMutable = MutableLiveData<RegisterBean>()
    private val totalChargekWhMutable = MutableLiveData<RegisterBean>()
    private val totalChargeHoursMutable = MutableLiveData<RegisterBean>()
    private val totalChargeTimesMutable = MutableLiveData<RegisterBean>()
    private val totalDischargeAhMutable = MutableLiveData<RegisterBean>()
    private val totalDischargekWhMutable = MutableLiveData<RegisterBean>()
    private val totalDischargeHoursMutable = MutableLiveData<RegisterBean>()
    private val totalDischargeTimesMutable = MutableLiveData<RegisterBean>()
    private val ratedChargeMutable = MutableLiveData<RegisterBean>()
    private val ratedDischargeMutable = MutableLiveData<RegisterBean>()
    private val modeMutable = MutableLiveData<RegisterBean>()
    private val runningMutable = MutableLiveData<RegisterBean>()
    private val socMutable = MutableLiveData<RegisterBean>()
    private val socMaxMutable = MutableLiveData<RegisterBean>()
    private val socMinMutable = MutableLiveData<RegisterBean>()
    private val sohMaxMutable = MutableLiveData<RegisterBean>()
    private val sohMinMutable = MutableLiveData<RegisterBean>()
    private val modelMutable = MutableLiveData<RegisterBean>()
    private val controlMutable = MutableLiveData<RegisterBean>()
    private val cloudMutable = MutableLiveData<RegisterBean>()
    /**
     * Carries the 16-character binary string built from register 2613, not a RegisterBean.
     */
    private val deviceStateMutable = MutableLiveData<String>()

    /**
     * Table rows grouped by address range in showRegister; 2594 and 2595 are posted to both dc and
     * bank.
     */
    private val dcMutable = MutableLiveData<BankTableElement>()
    private val acMutable = MutableLiveData<BankTableElement>()
    private val otherMutable = MutableLiveData<BankTableElement>()
    private val versionMutable = MutableLiveData<BankTableElement>()
    private val bankMutable = MutableLiveData<BankTableElement>()
    private val rack1Mutable = MutableLiveData<BankTableElement>()

    /**
     * Emits null as an event; only the fact of the emission matters to observers.
     */
    private val commandTimeOutMutable = MutableLiveData<Unit>()
    /**
     * Set to null after every register showRegister dispatches, whichever branch handled it.
     */
    internal val isComplete = MutableLiveData<Unit>()

    /**
     * Fixed 32 addresses polled on every refresh pass, always placed before tableArray in the
     * merged batch.
     */
    private val array = arrayOf(10507, 11035, 2580, 2584, 2579, 2583, 2577,
        2581, 2578, 2582, 10, 6, 2693, 2722, 2714, 2713, 2721, 2618,
        2619, 2688, 2620, 2613, 2565, 2567, 2569, 2570, 2571, 2573,
        2575, 2576, 12459, 12558).toIntArray();

    /**
     * Volatile because onSupportInvisible may write it on another thread while the loop reads it
     * on the Default dispatcher.
     */
    @Volatile
    var refresh = true

    /**
     * Running refresh loop, kept so the next getRegisterValue can cancel it and only one loop
     * polls at a time.
     */
    private var refreshJob: Job? = null

    /**
     * Cancelling the scope stops the refresh loop and any pending decode or dispatch jobs started
     * by this ViewModel.
     */
    override fun onCleared() {
        super.onCleared(); cancel()
    }

    val registerListLiveData: LiveData<Array<LinkitCommand?>>
        get() = registerListMutable

    /**
     * Publishes the table's commands immediately instead of waiting for the next 15-second tick;
     * later refresh passes include the same addresses again through tableArray.
     */
    fun setTableRegister(array: IntArray): Job {
        return launch(Dispatchers.Default) {
            tableArray = array
            setRegister(array)
        }
    }

    /**
     * For each address, builds a read command from the map entry's function code, start address
     * and size / 2 (integer division, so a size of 4 gives 2 and a size of 3 gives 1), with a 4000
     * ms timeout and one retry.
     */
    private fun setRegister(array: IntArray) {
        val commands = arrayOfNulls<LinkitCommand>(array.size)
        for (i in array.indices) {
            commands[i] = registerInfo[array[i]]?.run {
                LinkitCommand().apply {
                    body =
                        ModbusProtocol.getInputModbusCommand(
                            readMultiple,
                            InverterUpgrade.int2CharacterList(startAddr, 2),
                            size / 2
                        )
                    timeOut = 4000L
                    retryTimes = 1
                }
            }
        }
        // LiveData.value must be set on the main thread, so the finished batch is posted there.
        launch(Dispatchers.Main) { registerListMutable.value = commands }
    }

    /**
     * Finds the register first by decoding the sent command to UTF-8 and reading characters 5 to 8
     * as a hex address; if that fails, it rebuilds each map entry's command and compares bytes
     * with the sent one. If neither finds a register, nothing is emitted.
     */
    fun receiveModbus(lastSendCommand: ByteArray?, retData: ByteArray?): Job {
        return launch(Dispatchers.Default) {
            // Without the sent command neither lookup can work, so the reply is dropped.
            if (lastSendCommand == null) return@launch
            (getDataContent(lastSendCommand)?.toString(Charsets.UTF_8)?.let {
                // Needs at least 9 characters; for example "0A15" in positions 5 to 8 parses to
                // address 2581. Text that is not hex, or an address missing from the map, falls
                // through to the byte comparison.
                if (it.length >= 9) it.substring(5, 9)
                    .toIntOrNull(16)?.let { address -> registerInfo[address] }
                else null
            } ?: registerInfo.values.find {
                // Entries without a function code are compared as if it were "4"; entries lacking
                // a hex start address or a size are skipped.
                val readMultiple = it.readMultiple ?: 4.toString(16)
                val startAddr = if (it.startAddrHex != null) {
                    InverterUpgrade.int2CharacterList(it.startAddrHex!!.toInt(16), 2)
                } else return@find false
                val size = it.size ?: return@find false
                lastSendCommand.contentEquals(
                    ModbusProtocol.getInputModbusCommand(
                        readMultiple,
                        startAddr,
                        size / 2
                    )
                )
            })?.let { registerBean ->
                getResultHexValue(retData).let {
                    // For 2564 the hex reply is read as a decimal number padded to five digits and
                    // split 1.2.2: hex "3039" is 12345 and becomes "1.23.45"; an unparseable reply
                    // becomes 0 and shows "0.00.00".
                    when (registerBean.startAddr) {
                        // shown as X.YY.ZZ
                        2564 ->
                            String.format("%05d", it?.toIntOrNull(16) ?: 0)
                                .let { v ->
                                    v.substring(0..0)
                                        .plus(".")
                                        .plus(v.substring(1..2))
                                        .plus(".")
                                        .plus(v.substring(3..4))
                                }.let { v -> registerBean.value = v }

                        // Keeps the raw hex string, because showRegister turns it into bits
                        // itself.
                        2613 ->
                            registerBean.value = it

                        else ->
                            setValue2RegisterBeanByHexValue(it, registerBean)
                    }
                }
                // Dispatches the updated bean; each match triggers exactly one showRegister.
                showRegister(registerBean = registerBean)
            }
        }
    }

    /**
     * Fires once per call to commandTimeOut.
     */
    val commandTimeOutLiveData: LiveData<Unit>
        get() = commandTimeOutMutable

    /**
     * Returns the same object as isComplete, so observers see one event per dispatched register.
     */
    fun handleComplete(): LiveData<Unit> {
        return isComplete
    }

    val snLiveData: LiveData<RegisterBean>
        get() = snMutable
    val statusLiveData: LiveData<RegisterBean>
        get() = statusMutable

    val dailyChargeAhLiveData: LiveData<RegisterBean>
        get() = dailyChargeAhMutable

    val dailyChargekWhLiveData: LiveData<RegisterBean>
        get() = dailyChargekWhMutable

    val dailyChargeHoursLiveData: LiveData<RegisterBean>
        get() = dailyChargeHoursMutable

    val dailyChargeTimesLiveData: LiveData<RegisterBean>
        get() = dailyChargeTimesMutable

    val dailyDischargeAhLiveData: LiveData<RegisterBean>
        get() = dailyDischargeAhMutable

    val dailyDischargekWhLiveData: LiveData<RegisterBean>
        get() = dailyDischargekWhMutable

    val dailyDischargeHoursLiveData: LiveData<RegisterBean>
        get() = dailyDischargeHoursMutable

    val dailyDischargeTimesLiveData: LiveData<RegisterBean>
        get() = dailyDischargeTimesMutable

    val totalChargeAhLiveData: LiveData<RegisterBean>
        get() = totalChargeAhMutable

    val totalChargekWhLiveData: LiveData<RegisterBean>
        get() = totalChargekWhMutable

    val totalChargeHoursLiveData: LiveData<RegisterBean>
        get() = totalChargeHoursMutable

    val totalChargeTimesLiveData: LiveData<RegisterBean>
        get() = totalChargeTimesMutable

    val totalDischargeAhLiveData: LiveData<RegisterBean>
        get() = totalDischargeAhMutable

    val totalDischargekWhLiveData: LiveData<RegisterBean>
        get() = totalDischargekWhMutable

    val totalDischargeHoursLiveData: LiveData<RegisterBean>
        get() = totalDischargeHoursMutable

    val totalDischargeTimesLiveData: LiveData<RegisterBean>
        get() = totalDischargeTimesMutable

    val ratedChargeLiveData: LiveData<RegisterBean>
        get() = ratedChargeMutable

    val ratedDischargeLiveData: LiveData<RegisterBean>
        get() = ratedDischargeMutable

    val modeLiveData: LiveData<RegisterBean>
        get() = modeMutable

    val runningLiveData: LiveData<RegisterBean>
        get() = runningMutable

    val socLiveData: LiveData<RegisterBean>
        get() = socMutable

    val socMaxLiveData: LiveData<RegisterBean>
        get() = socMaxMutable

    val socMinLiveData: LiveData<RegisterBean>
        get() = socMinMutable

    val sohMaxLiveData: LiveData<RegisterBean>
        get() = sohMaxMutable

    val sohMinLiveData: LiveData<RegisterBean>
        get() = sohMinMutable

    val modelLiveData: LiveData<RegisterBean>
        get() = modelMutable

    val controlLiveData: LiveData<RegisterBean>
        get() = controlMutable

    val cloudLiveData: LiveData<RegisterBean>
        get() = cloudMutable

    val deviceStateLiveData: LiveData<String>
        get() = deviceStateMutable

    val dcLiveData: LiveData<BankTableElement>
        get() = dcMutable

    val acLiveData: LiveData<BankTableElement>
        get() = acMutable

    val otherLiveData: LiveData<BankTableElement>
        get() = otherMutable

    val versionLiveData: LiveData<BankTableElement>
        get() = versionMutable

    val bankLiveData: LiveData<BankTableElement>
        get() = bankMutable

    val rack1LiveData: LiveData<BankTableElement>
        get() = rack1Mutable

    /**
     * Branches are tried top to bottom and the first match wins, so single addresses listed above
     * a range take priority: 2594, 2595 and 2597 lie in 2592..2601 but never reach the "other"
     * branch. Addresses matching no branch become a bank row.
     */
    internal fun showRegister(registerBean: RegisterBean): Job {
        return launch(Dispatchers.Main) {
            when (registerBean.startAddr) {
                6 -> with(registerBean) {
                    // Keeps only the last 13 characters when the value is at least that long; a
                    // 16-character value loses its first 3, and shorter values are left unchanged.
                    // The bean itself is modified.
                    if (!value.isNullOrBlank() && value.length >= 13) value = value.substring(value.length - 13)
                    snMutable.value = this
                }

                10 -> statusMutable.value = registerBean
                // Each summary address from the fixed list has its own LiveData, receiving the
                // bean itself rather than a table row.
                2577 -> dailyChargeAhMutable.value = registerBean
                2578 -> dailyChargekWhMutable.value = registerBean
                2579 -> dailyChargeHoursMutable.value = registerBean
                2580 -> dailyChargeTimesMutable.value = registerBean
                2581 -> dailyDischargeAhMutable.value = registerBean
                2582 -> dailyDischargekWhMutable.value = registerBean
                2583 -> dailyDischargeHoursMutable.value = registerBean
                2584 -> dailyDischargeTimesMutable.value = registerBean
                2570 -> totalChargeTimesMutable.value = registerBean
                2569 -> totalChargeHoursMutable.value = registerBean
                2565 -> totalChargeAhMutable.value = registerBean
                2567 -> totalChargekWhMutable.value = registerBean
                2576 -> totalDischargeTimesMutable.value = registerBean
                2575 -> totalDischargeHoursMutable.value = registerBean
                2571 -> totalDischargeAhMutable.value = registerBean
                2573 -> totalDischargekWhMutable.value = registerBean

                // These two rows go to both the dc and the bank tables.
                2594,
                2595,
                -> BankTableElement(
                    registerBean.startAddr,
                    registerBean.name ?: "",
                    value = registerBean.value,
                    getUnitStr(registerBean.units) ?: ""
                ).also {
                    dcMutable.value = it
                    bankMutable.value = it
                }

                // Only to dc, even though 2597 also lies in the "other" range.
                2597,
                -> dcMutable.value = BankTableElement(
                    registerBean.startAddr,
                    registerBean.name ?: "",
                    value = registerBean.value,
                    getUnitStr(registerBean.units) ?: ""
                )

                2618,
                -> ratedChargeMutable.value = registerBean

                2619,
                -> ratedDischargeMutable.value = registerBean

                2620,
                -> modeMutable.value = registerBean

                2688,
                -> runningMutable.value = registerBean

                2693,
                -> socMutable.value = registerBean

                2713,
                -> socMaxMutable.value = registerBean

                2714,
                -> socMinMutable.value = registerBean

                2721,
                -> sohMaxMutable.value = registerBean

                2722,
                -> sohMinMutable.value = registerBean

                10507,
                -> modelMutable.value = registerBean

                12459,
                -> controlMutable.value = registerBean

                12558 -> cloudMutable.value = registerBean

                // value as a 16-digit binary string
                2613 -> registerBean.value.toIntOrNull(16)?.toString(2).let {
                    // Parses the hex value and left-pads its binary form to 16 digits by
                    // overwriting the tail of a zero string: "A5" is 165, "10100101", giving
                    // "0000000010100101". An unparseable value, or one longer than 16 bits, yields
                    // all zeros.
                    StringBuffer("0000000000000000").apply {
                        deviceStateMutable.value = if (it == null) toString()
                        else if (it.length in 0..16)
                            replace(length - it.length, length, it).toString()
                        else toString()
                    }
                }

                in 2585..2591,
                -> acMutable.value = BankTableElement(
                    registerBean.startAddr,
                    registerBean.name ?: "",
                    value = registerBean.value,
                    getUnitStr(registerBean.units) ?: ""
                )

                in 2592..2601,
                2622,
                -> otherMutable.value = BankTableElement(
                    registerBean.startAddr,
                    registerBean.name ?: "",
                    value = registerBean.value,
                    getUnitStr(registerBean.units) ?: ""
                )

                in 2800..2847,
                -> rack1Mutable.value = BankTableElement(
                    registerBean.startAddr,
                    registerBean.name ?: "",
                    value = registerBean.value,
                    getUnitStr(registerBean.units) ?: ""
                )

                // Version rows; 2564 arrives here already formatted as X.YY.ZZ by receiveModbus.
                4,
                2564,
                2563,
                2562,
                2561,
                2621,
                -> versionMutable.value = BankTableElement(
                    registerBean.startAddr,
                    registerBean.name ?: "",
                    value = registerBean.value,
                    getUnitStr(registerBean.units) ?: ""
                )

                else -> bankMutable.value = BankTableElement(
                    registerBean.startAddr,
                    registerBean.name ?: "",
                    value = registerBean.value,
                    getUnitStr(registerBean.units) ?: ""
                )
            }
            // Signalled after every branch, including the fallback, so it marks each handled
            // reply.
            isComplete.value = null
        }
    }

    /**
     * Both arguments are ignored; observers only learn that a timeout happened.
     */
    fun commandTimeOut(lastSendCommand: ByteArray?, errStr: String?) {
        commandTimeOutMutable.value = null
    }

    /**
     * Each call replaces any earlier loop with a new one, which stops once refresh becomes false.
     */
    fun getRegisterValue(): Job {
        // Stops any earlier loop before the new one starts.
        refreshJob?.cancel()
        return launch(Dispatchers.Default) {
            // Set inside the new job so that an earlier onSupportInvisible does not end the fresh
            // loop at once.
            refresh = true
            startAutoRefresh()
        }.also { refreshJob = it }
    }

    /**
     * Each pass republishes the fixed list plus the table; for example, 32 fixed addresses and 3
     * table addresses give a 35-command batch in that order.
     */
    private suspend fun startAutoRefresh() {
        while (refresh) {
            // A local snapshot, so one pass uses a consistent table even if setTableRegister
            // replaces it meanwhile.
            val table = tableArray
            val merged = IntArray(array.size + (table?.size ?: 0)).also { arrayResult ->
                array.copyInto(arrayResult)
                table?.copyInto(arrayResult, array.size)
            }
            setRegister(merged)
            // delay can be cancelled, so refreshJob.cancel() ends the loop during the wait;
            // refresh is checked again only after the wait.
            delay(15_000L)
        }
    }

    /**
     * Only clears the flag; the loop notices at its next check, up to 15 seconds later, and the
     * job itself is not cancelled.
     */
    fun onSupportInvisible() {
        refresh = false
    }
}
