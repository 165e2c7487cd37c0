/*
 * Loads the firmware list for a hardware model, optionally narrowed to one module, and publishes
 * it through firmwareInfoListLiveData. Both queries go through load, which runs the repository
 * call on the IO dispatcher and sets the result on the main thread within viewModelScope.
 */
package com.dordatia.operator.mvp.linkit.gateway

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The downloaded firmware files (local database) a firmware list offers, newest first.
 */
class FirmwareListViewModel : ViewModel() {
    private val firmwareInfoList = MutableLiveData<List<FirmwareInfo>>()
    val firmwareInfoListLiveData: LiveData<List<FirmwareInfo>> = firmwareInfoList

    fun getFirmwareListByHardwareModel(hardwareModel: String?) {
        load { FirmwareRepository.takeFirmwareInfoListByHardwareModel(hardwareModel) }
    }

    /** module: "DSP", "LCD", ... */
    fun getFirmwareListByHardwareModelAndModule(hardwareModel: String?, module: String) {
        load { FirmwareRepository.takeFirmwareInfoListByHardwareModelAndModule(hardwareModel, module) }
    }

    private fun load(query: () -> List<FirmwareInfo>?) {
        viewModelScope.launch {
            // A failing query is caught and treated like a null result, so the observer gets an
            // empty list rather than an exception. When sorting, entries without uploadAt compare
            // as an empty string and so come last.
            val list = withContext(Dispatchers.IO) { runCatching(query).getOrNull() }
            // An empty list still stops the list's refresh spinner.
            firmwareInfoList.value = list?.sortedByDescending { it.uploadAt ?: "" } ?: emptyList()
        }
    }
}
