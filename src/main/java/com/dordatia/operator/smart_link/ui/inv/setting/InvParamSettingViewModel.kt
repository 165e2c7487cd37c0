/*
 * Reads inverter registers for a list of setting options on the IO dispatcher, writes each
 * option's display name and value back into the same objects, and posts the list through
 * refreshLiveData. Int keys are register addresses looked up in ProtocolManager's current register
 * map: they are batch-read first, then each value is taken from its register bean. The String keys
 * "RS485" and "SN" each trigger their own single-register reads. Register 10508 is shown as a grid
 * name, resolved by readGridList from the model code, country code and installation method.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.model.Grid
import com.dordatia.operator.mvp.data.repository.local_repository.PowerGridRegulationsRepository
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.item.OptionItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InvParamSettingViewModel : BaseViewModel() {

    /**
     * Updated only with postValue, because getItemValue runs its work on Dispatchers.IO.
     */
    private val _refreshLiveData = MutableLiveData<MutableList<OptionItem<Any>>>()
    val refreshLiveData: LiveData<MutableList<OptionItem<Any>>> = _refreshLiveData

    /**
     * 获取数据
     * 传全部的设置项进来，再修改
     */
    fun getItemValue(itemList: MutableList<OptionItem<Any>>, isAdmin: Boolean = false) {
        launch(Dispatchers.IO) {
            // Only Int-keyed items that have an entry in the register map are batch-read; String
            // keys and unmapped addresses are dropped here.
            val registerList = itemList
                .mapNotNull {
                    when (val key = it.key) {
                        is Int -> {
                            ProtocolManager.currentProtocolRegisterMap?.get(key)
                        }
                        else -> {
                            null
                        }
                    }
                }
            // A failed batch read is swallowed, and the loop below then uses whatever values the
            // register beans already hold.
            runCatching {
                InvRepository.repository?.readASetOfRegisters(registerList)
            }
            for (item in itemList) {
                when (val key = item.key) {
                    is Int -> {
                        if (key == 10508) {
                            // The grid register shows the name of the matching grid, not its raw value
                            ProtocolManager.currentProtocolRegisterMap?.get(key)?.name?.let {
                                item.name = it
                            }
                            item.value = getGridValueByRegister(isAdmin)?.gridName ?: ""
                        } else {
                            // With no mapped register the item is skipped and keeps its previous
                            // name and value.
                            val registerBean =
                                ProtocolManager.currentProtocolRegisterMap?.get(key) ?: continue
                            registerBean.name?.let {
                                item.name = it
                            }
                            // A null register value skips the item after its name has already been
                            // replaced, so the old value stays.
                            item.value = registerBean.value ?: continue
                        }
                    }
                    is String -> {
                        when (key) {
                            "RS485" -> {
                                val modbusAddress = ProtocolManager.currentProtocolRegisterMap?.get(11014)
                                    ?.let {
                                        runCatching {
                                            InvRepository.repository?.readRegister(it)
                                        }.getOrNull()?.value
                                    }
                                val baudRate = ProtocolManager.currentProtocolRegisterMap?.get(11015)
                                    ?.let {
                                        runCatching {
                                            InvRepository.repository?.readRegister(it)
                                        }.getOrNull()?.value
                                    }
                                // A missing part leaves that side empty, e.g. address 1 with an
                                // unreadable baud rate shows "1 / ".
                                item.value = "${modbusAddress ?: ""} / ${baudRate ?: ""}"
                            }
                            "SN" -> {
                                val sn = runCatching {
                                    ProtocolManager.currentProtocolRegisterMap?.get(6)
                                        ?.let {
                                            InvRepository.repository?.readRegister(it)
                                        }
                                }.getOrNull()
                                // Only a failed or absent read shows "--". A null or non-numeric
                                // value becomes 0, which formats as thirteen zeros.
                                item.value = if (sn != null) {
                                    // Zero-pads to 13 digits, e.g. "12345" becomes
                                    // "0000000012345".
                                    String.format("%013d", sn.value?.toLongOrNull() ?: 0L)
                                } else {
                                    "--"
                                }
                            }
                        }
                    }
                }
            }
            // Posts the same list instance that the loop changed in place.
            _refreshLiveData.postValue(itemList)
        }
    }

    suspend fun getGridValueByRegister(isAdmin:Boolean): Grid? {
        val originalValue: String? = ProtocolManager.currentProtocolRegisterMap?.get(10508)
            ?.let {
                runCatching {
                    InvRepository.repository?.readRegister(it)?.originalValue
                }.getOrNull()
            }
        // The raw value is parsed as hex, e.g. "1A" gives 26. A missing or non-hex value gives -1.
        val gridCode = originalValue?.toIntOrNull(16) ?: -1
        return readGridList(isAdmin).find { it.gridValue == gridCode }
    }

    suspend fun readGridList(isAdmin:Boolean): List<Grid> {
        // Uses the cached value of register 0 when it is not blank, and otherwise reads it
        // directly. Any failure leaves the model code null.
        val modelCode = kotlin.runCatching {
            ProtocolManager.currentProtocolRegisterMap?.get(0)?.value
                ?.takeIf { it.isNotBlank() }
                ?: InvRepository.repository?.readRegister(4, 0, 1)
        }.getOrNull()
        // A failed read passes null to the regulations repository instead of aborting the lookup.
        val countryCodeString = ProtocolManager.currentProtocolRegisterMap?.get(10507)
            ?.let {
                runCatching {
                    InvRepository.repository?.readRegister(it)?.originalValue
                }.getOrNull()
            }
        val installationMethod = ProtocolManager.currentProtocolRegisterMap?.get(11035)
            ?.let {
                runCatching {
                    InvRepository.repository?.readRegister(it)?.originalValue
                }.getOrNull()
            }
        val gridList = PowerGridRegulationsRepository.getCurrentInverterGridList(
            modelCode,
            countryCodeString,
            installationMethod,
            isAdmin
        )
        // An empty result becomes a single Grid("NONE", 0), so a raw grid value of "0" resolves to
        // "NONE".
        return if (gridList.isNullOrEmpty()) {
            arrayListOf(Grid("NONE", 0))
        } else {
            gridList
        }
    }
}
