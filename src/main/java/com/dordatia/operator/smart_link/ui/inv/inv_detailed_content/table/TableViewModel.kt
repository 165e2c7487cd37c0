/*
 * Turns an array of mixed table cells into display strings on the IO dispatcher and posts them on
 * queryEndLiveData. Integer cells are register addresses. They are looked up in the current
 * protocol's register map and read from the device in one bulk call, and then every cell is
 * rendered in order. A new queryData call or stopQuery cancels the running job, and a cancelled
 * job posts nothing. Register 10508 is handled on its own: its hex value is matched against a grid
 * list built from further register reads.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.model.Grid
import com.dordatia.operator.mvp.data.repository.local_repository.PowerGridRegulationsRepository
import com.dordatia.operator.smart_link.data.handle.HandleRegister
import com.dordatia.operator.smart_link.data.handle.IHandleRegister
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.NameAndUtil
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.SpecialCellName
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.special_cell.SpecialRegisterCell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TableViewModel : BaseViewModel(), IHandleRegister by HandleRegister() {

    /**
     * Holds the only running query so that the next queryData call or stopQuery can cancel it.
     */
    private var queryJob: Job? = null

    private val _queryEndLiveData = MutableLiveData<List<String>>()
    val queryEndLiveData: LiveData<List<String>> = _queryEndLiveData

    fun queryData(cellArray: Array<out Any?>) {
        queryJob?.cancel()
        queryJob = launch(Dispatchers.IO) {
            // Only Int cells found in the register map are collected, so missing addresses,
            // non-Int cells and a null map all drop out of the bulk read.
            val registers = cellArray.mapNotNull {
              if (it is Int) {
                  ProtocolManager.currentProtocolRegisterMap?.get(it)
              } else {
                  null
              }
            }

            // A failed bulk read posts an empty list, which the fragment shows as a load failure
            // with its retry, instead of a table of the values the register map held before.
            kotlin.runCatching {
                // With a null repository the read is skipped without failure, and rendering falls
                // back to whatever values the map already holds.
                InvRepository.repository?.readASetOfRegisters(registers)
            }.onFailure {
                it.printStackTrace()
                // A job cancelled by a newer query must not overwrite that query's result, so
                // nothing is posted once the coroutine is inactive.
                if (isActive) {
                    _queryEndLiveData.postValue(emptyList())
                }
                return@launch
            }

            val result = arrayListOf<String>()
            for (cell in cellArray) {
                // Stopping here leaves a partial list, and the final isActive check keeps it from
                // being posted.
                if (!isActive) {
                    break
                }
                when (cell) {
                    is String -> {
                        result.add(cell)
                    }
                    is Int -> {
                        // register 10508 holds the code of the current grid
                        if (cell == 10508) {
                            result.add(getGridValueByRegister())
                        } else {
                            val register = ProtocolManager.currentProtocolRegisterMap?.get(cell)
                            when {
                                // A value is shown only when the register exists and
                                // formatRegister returns true; every other case gets the "- -"
                                // placeholder.
                                register != null && formatRegister(register) -> {
                                    result.add(register.value)
                                }
                                else -> {
                                    result.add("- -")
                                }
                            }
                        }
                    }
                    is NameAndUtil -> {
                        result.add(cell.toString())
                    }
                    is SpecialRegisterCell -> {
                        result.add(cell.getValue() ?: "- -")
                    }

                    is SpecialCellName -> {
                        result.add(cell.getName())
                    }
                    else -> {
                    }
                }
            }
            if (isActive) {
                _queryEndLiveData.postValue(
                    result
                )
            }
        }
    }

    fun stopQuery() {
        queryJob?.cancel()
    }

    /**
     * Reads 10508 fresh from the device and parses its originalValue as hexadecimal, so "1A" gives
     * 26. A missing register makes the !! throw inside runCatching, which gives -1, as does an
     * unparsable value. When no grid matches, the result is an empty string.
     */
    private suspend fun getGridValueByRegister(): String {
        val gridRegister = ProtocolManager.currentProtocolRegisterMap?.get(10508)
        val checkCodeId =
            kotlin.runCatching { InvRepository.repository?.readRegister(gridRegister!!)?.originalValue }.getOrNull()
        val currentCheckCodeId = checkCodeId?.toIntOrNull(16)?:-1
        return readGridList().find { it.gridValue == currentCheckCodeId }?.gridName ?: ""
    }

    /**
     * Each input is fetched in its own runCatching, so a failed read nulls only that argument
     * instead of aborting the list lookup.
     */
    private suspend fun readGridList(): List<Grid> {
        // use the cached inverter type when present, otherwise read it from the device
        val invTypeId =
            kotlin.runCatching {
                // A blank or absent cached type triggers a device read of one register at address
                // 0 with function code 4.
                ProtocolManager.currentProtocolRegisterMap?.get(0x00)?.value?.takeIf { it.isNotBlank() }
                    ?: InvRepository.repository
                        ?.readRegister(
                            fCode = 4,
                            rAddress = 0x0,
                            registerCount = 1
                        )
            }.getOrNull()

        val checkCodeIdRegister =
            kotlin.runCatching {
                ProtocolManager.currentProtocolRegisterMap?.get(10507)
            }
                .getOrNull()
        val checkCodeId =
            kotlin.runCatching {
                checkCodeIdRegister?.let{ it ->
                    InvRepository.repository
                        ?.readRegister(it
                        )?.originalValue
                }

            }.getOrNull()
        val voltageLevelIdRegister =
            kotlin.runCatching {
                ProtocolManager.currentProtocolRegisterMap?.get(11035)

            }.getOrNull()
        val voltageLevelId =
            kotlin.runCatching {
                voltageLevelIdRegister?.let { it ->
                    InvRepository.repository
                        ?.readRegister(it
                        )?.originalValue
                }
            }.getOrNull()

        // The inverter type, check code (10507) and voltage level (11035) are passed as read, and
        // any of them may be null.
        val result = PowerGridRegulationsRepository.getCurrentInverterGridList(
            invTypeId,
            checkCodeId,
            voltageLevelId,
            true
        )
        // A null or empty lookup becomes a single "NONE" entry, so callers always receive at least
        // one grid.
        return if (result == null || result.isEmpty()) {
            arrayListOf(Grid("NONE", 0))
        } else {
            result
        }
    }
}
