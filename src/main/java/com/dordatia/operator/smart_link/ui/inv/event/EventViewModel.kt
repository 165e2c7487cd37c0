/*
 * Loads inverter and storage event records from the connected device and hands them to the UI
 * through LiveData. Each fetch runs on the IO dispatcher, works out a function code once through
 * getFCode and keeps it in fCode, reads registers through InvRepository, turns them into records
 * with EventDataHandle and posts the result. The BMS and PCS fetches walk an address list taken
 * from protocol content, publish one address's records at a time on the main thread, then post an
 * end flag. queryBasicInfo reads the model and serial registers one call at a time under a mutex,
 * and the IHandleRegister methods pass straight through to a HandleRegister.
 */
package com.dordatia.operator.smart_link.ui.inv.event

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.model.Alarm
import com.dordatia.operator.mvp.data.model.BankHistoryAlarmRecord
import com.dordatia.operator.mvp.data.model.BankHistoryRunRecord
import com.dordatia.operator.mvp.data.model.NoScreenHistoryAlarmRecord
import com.dordatia.operator.mvp.data.model.NoScreenHistoryRunRecord
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.inv.ModelManager

import java.text.ParseException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EventViewModel : BaseViewModel(), IHandleRegister {

    /**
     * Function code shared by every register fetch. It is null until the first fetch fills it and
     * is never reset afterwards, so later fetches keep the first value even if the connected model
     * changes.
     */
    private var fCode: Int? = null

    private val handleRegister = HandleRegister()

    /**
     * Used only by queryBasicInfo, so that overlapping calls read the model and serial one after
     * another.
     */
    private val mutex = Mutex()

    /**
     * Gets the same kind of records as the history list below, read the same way. Only the
     * LiveData the result goes to differs.
     */
    private val _currentAlarmListLiveData = MutableLiveData<List<NoScreenHistoryAlarmRecord>>()

    val currentAlarmListLiveData: LiveData<List<NoScreenHistoryAlarmRecord>>
        get() = _currentAlarmListLiveData

    private val _alarmListLiveData = MutableLiveData<List<NoScreenHistoryAlarmRecord>>()

    val alarmListLiveData: LiveData<List<NoScreenHistoryAlarmRecord>>
        get() = _alarmListLiveData

    private val _runStatusListLiveData =
        MutableLiveData<List<NoScreenHistoryRunRecord>>()
    val runStatusListLiveData: LiveData<List<NoScreenHistoryRunRecord>>
        get() = _runStatusListLiveData

    private val _esAlarmListLiveData = MutableLiveData<List<BankHistoryAlarmRecord>>()

    val esAlarmListLiveData: LiveData<List<BankHistoryAlarmRecord>>
        get() = _esAlarmListLiveData

    private val _esRunStatusListLiveData = MutableLiveData<List<BankHistoryRunRecord>>()

    val esRunStatusListLiveData: LiveData<List<BankHistoryRunRecord>>
        get() = _esRunStatusListLiveData

    private val _esBmsAlarmListLiveData = MutableLiveData<List<Alarm>>()

    val esBmsAlarmListLiveData: LiveData<List<Alarm>>
        get() = _esBmsAlarmListLiveData

    private val _esPcsListLiveData = MutableLiveData<List<Alarm>>()

    val esPcsListLiveData: LiveData<List<Alarm>>
        get() = _esPcsListLiveData

    /**
     * Set to true once every BMS address has been read, whether or not any of them gave records.
     */
    private val _esBmsAlarmListEndLiveData = MutableLiveData<Boolean>()

    val esBmsAlarmListEndLiveData: LiveData<Boolean>
        get() = _esBmsAlarmListEndLiveData

    private val _esPcsListEndLiveData = MutableLiveData<Boolean>()

    val esPcsListEndLiveData: LiveData<Boolean>
        get() = _esPcsListEndLiveData

    private val _modelLiveData = MutableLiveData<String>()

    val modelLiveData: LiveData<String>
        get() = _modelLiveData

    private val _snLiveData = MutableLiveData<String>()

    /**
     * Carries the serial number padded to 13 digits by queryBasicInfo.
     */
    val snlLiveData: LiveData<String>
        get() = _snLiveData

    private val eventDataHandle = EventDataHandle()

    /**
     * Only the two storage models look at firmware. They get 73 when the register map has no entry
     * 2562, when the read fails or when the value is not numeric. Every other model gets 66.
     */
    private suspend fun getFCode(): Int {
        val currentlyConnectedModel = ModelManager.currentlyConnectedModel
        // 931机型根据固件版本选择功能码：低于2.28时为66，否则为73
        if (currentlyConnectedModel == ModelManager.CPS_TYPE_30KW_STORAGE || currentlyConnectedModel == ModelManager.CPS_TYPE_125KW_STORAGE) {
            val firmwareReg = ProtocolManager.getCurrentProtocolRegisterMap()?.get(2562)
                ?: return 73
            // A failed read is treated as an unknown firmware value, which leads to 73 instead of
            // an exception.
            val firmwareValueRegister = runCatching {
                InvRepository.repository?.readRegister(firmwareReg)
            }.getOrNull()
            val firmwareValue = firmwareValueRegister?.value?.toDoubleOrNull()
            // The value is a Double and 2.28F widens to about 2.2799999714. So "2.27" gives 66,
            // while "2.28" is slightly larger than that and gives 73.
            if (firmwareValue != null && firmwareValue < 2.28F) {
                return 66
            }
            return 73
        }
        return 66
    }


    /**
     * 获取告警数据
     */
    fun getAlarmList(currentAddress: Int, pageSize: Int) {
        // Reads pageSize registers starting at currentAddress. If the read throws or there is no
        // repository, null goes to getNoScreenHistoryAlarmRecord, and whatever it returns is still
        // posted.
        launch(context = Dispatchers.IO) {
            if (fCode == null) {
                fCode = getFCode()
            }
            // A mutable property cannot be smart-cast, so a local non-null copy is taken before
            // the read.
            val resultFCode = fCode ?: return@launch
            val reportArray = try {
                InvRepository.repository
                    ?.readRegister(resultFCode, currentAddress, pageSize)
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
            _alarmListLiveData.postValue(eventDataHandle.getNoScreenHistoryAlarmRecord(reportArray))
        }
    }


    /**
     * 获取当前告警数据
     */
    fun getCurrentAlarmList(currentAddress: Int, pageSize: Int) {
        // Does the same read as getAlarmList but posts to the current-alarm LiveData, so the two
        // screens do not overwrite each other.
        launch(context = Dispatchers.IO) {
            if (fCode == null) {
                fCode = getFCode()
            }
            val resultFCode = fCode ?: return@launch
            val reportArray =
                try {
                    InvRepository.repository
                        ?.readRegister(resultFCode, currentAddress, pageSize)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
            _currentAlarmListLiveData.postValue(eventDataHandle.getNoScreenHistoryAlarmRecord(reportArray))
        }
    }

    /**
     * 获取运行数据
     */
    fun getRunStatusList(currentAddress: Int, pageSize: Int) {
        // runCatching turns a failed read into null without printing the stack trace, unlike the
        // alarm fetches.
        launch(context = Dispatchers.IO) {
            if (fCode == null) {
                fCode = getFCode()
            }
            val resultFCode = fCode ?: return@launch
            val reportArray =
                runCatching {
                    InvRepository.repository
                        ?.readRegister(resultFCode, currentAddress, pageSize)
                }.getOrNull()
            _runStatusListLiveData.postValue(eventDataHandle.getNoScreenHistoryRunRecord(reportArray))
        }
    }

    /**
     * 获取告警数据
     */
    fun getEsAlarmList(currentAddress: Int, pageSize: Int) {
        // Same read path as getAlarmList, but the result is parsed as bank history alarm records.
        launch(context = Dispatchers.IO) {
            if (fCode == null) {
                fCode = getFCode()
            }
            val resultFCode = fCode ?: return@launch
            val reportArray = try {
                InvRepository.repository
                    ?.readRegister(resultFCode, currentAddress, pageSize)
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
            _esAlarmListLiveData.postValue(eventDataHandle.getBankHistoryAlarmRecord(reportArray))
        }
    }


    /**
     * 获取运行数据
     */
    fun getEsRunStatusList(currentAddress: Int, pageSize: Int) {
        // Failures are dropped silently, as in getRunStatusList, and the result is parsed as bank
        // history run records.
        launch(context = Dispatchers.IO) {
            if (fCode == null) {
                fCode = getFCode()
            }
            val resultFCode = fCode ?: return@launch
            val reportArray =
                runCatching {
                    InvRepository.repository
                        ?.readRegister(resultFCode, currentAddress, pageSize)
                }.getOrNull()
            _esRunStatusListLiveData.postValue(eventDataHandle.getBankHistoryRunRecord(reportArray))
        }
    }

    /**
     * 获取bms故障记录
     */
    fun getEsBmsData() {
        // The address list is built on the calling thread before the coroutine starts. With no
        // protocol content or no bms entries it is empty, so the loop does nothing and only the
        // end flag is posted.
        val protocolList = ProtocolRepository.takeProtocolContent("19043360")
        val bms = protocolList?.bms
        val addressList: Array<Int?> =
            Array(bms?.size ?: 0) { bms?.get(it)?.address }
        launch(context = Dispatchers.IO) {
            if (fCode == null) {
                fCode = getFCode()
            }
            // Each address is read as a single register and set on the main thread on its own,
            // so every address's records reach observers.
            addressList.forEach { address ->
                if (address == null) return@forEach
                val resultFCode = fCode ?: return@forEach
                val reportArray =
                    runCatching {
                        InvRepository.repository
                            ?.readRegister(resultFCode, address, 1)
                    }.getOrNull()
                // Each address is read as one register and parsed against the full bms definition
                // list. Null entries are removed, and the whole result may still be null.
                val records = eventDataHandle.getBankAlarmRecord(
                    address,
                    reportArray,
                    bms
                )?.filterNotNull()
                withContext(Dispatchers.Main) { _esBmsAlarmListLiveData.value = records }
            }
            // The main-thread sets above have all finished by this point, so observers get the end
            // flag after the last address's records.
            _esBmsAlarmListEndLiveData.postValue(true)
        }
    }

    /**
     * 获取pcs故障记录
     */
    fun getEsPcsData() {
        // Works like getEsBmsData but takes its addresses from the pcs entries of the same
        // protocol content.
        val protocolList = ProtocolRepository.takeProtocolContent("19043360")
        val pcs = protocolList?.pcs
        val addressList: Array<Int?> =
            Array(pcs?.size ?: 0) { pcs?.get(it)?.address }
        launch(context = Dispatchers.IO) {
            if (fCode == null) {
                fCode = getFCode()
            }
            addressList.forEach { address ->
                if (address == null) return@forEach
                val resultFCode = fCode ?: return@forEach
                val reportArray =
                    runCatching {
                        InvRepository.repository
                            ?.readRegister(resultFCode, address, 1)
                    }.getOrNull()
                val records = eventDataHandle.getBankAlarmRecord(
                    address,
                    reportArray,
                    pcs
                )?.filterNotNull()
                // postValue would keep only the latest value if several were posted before the
                // main thread ran, so each address's list is set directly on the main thread.
                withContext(Dispatchers.Main) { _esPcsListLiveData.value = records }
            }
            _esPcsListEndLiveData.postValue(true)
        }
    }

    /**
     * Returns the launched Job. The model and serial reads run in order inside the lock.
     */
    fun queryBasicInfo() = launch(context = Dispatchers.IO) {
        mutex.withLock(this) {
            val modelPnReadRegister = runCatching {
                val modelPnReg = ProtocolManager.getCurrentProtocolRegisterMap()?.get(10)
                    ?: return@runCatching null
                InvRepository.repository?.readRegister(modelPnReg)
            }.onFailure { it.printStackTrace() }.getOrNull()

            // The model is posted only when the register was read and formatRegister accepts it.
            // Any failure is printed and skipped.
            if (modelPnReadRegister != null && formatRegister(modelPnReadRegister)) {
                // 机型
                _modelLiveData.postValue(modelPnReadRegister.value)
            }

            val snReadRegister = runCatching {
                val snReg = ProtocolManager.getCurrentProtocolRegisterMap()?.get(6)
                    ?: return@runCatching null
                InvRepository.repository?.readRegister(snReg)
            }.getOrNull()

            if (snReadRegister != null && formatRegister(snReadRegister)) {
                // 序列号
                _snLiveData.postValue("%013d".format(snReadRegister.value.toLongOrNull() ?: 0L))
            }

        }
    }

    /**
     * Each IHandleRegister method here hands its work to the shared handleRegister.
     */
    override fun formatRegister(register: RegisterBean): Boolean {
        return handleRegister.formatRegister(register)
    }

    @Throws(ParseException::class)
    override fun <T> formatValueByRegister(register: RegisterBean, value: T): String {
        return handleRegister.formatValueByRegister(register, value)
    }

    override fun valueStrToRegisterArray(
        value: String?,
        registerArray: List<RegisterBean>
    ): List<RegisterBean> {
        // A null result from the helper becomes an empty list, so callers always get a list.
        return handleRegister.valueStrToRegisterArray(value, registerArray) ?: emptyList()
    }

    override fun isCorrectValue(value: String?, registerBean: RegisterBean): Boolean {
        return handleRegister.isCorrectValue(value, registerBean)
    }

    override fun getRegisterGroupList(registerArray: List<RegisterBean>): List<List<RegisterBean>> {
        return handleRegister.getRegisterGroupList(registerArray)
    }
}
