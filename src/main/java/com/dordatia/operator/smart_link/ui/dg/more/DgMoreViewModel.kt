/*
 * Sends the gateway commands that rename its Bluetooth name or restore the default name. Each runs
 * on the IO dispatcher and posts the Boolean from sendDgCommand to that action's own LiveData.
 */
package com.dordatia.operator.smart_link.ui.dg.more

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.ui.dg.DgCommand
import com.dordatia.operator.smart_link.ui.dg.sendDgCommand
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 网关“更多”设置：修改、恢复蓝牙名称
 */
class DgMoreViewModel : BaseViewModel() {

    private val _setBleNameLiveData = MutableLiveData<Boolean?>()
    val setBleNameLiveData: LiveData<Boolean?> = _setBleNameLiveData

    private val _resetGwNameLiveData = MutableLiveData<Boolean?>()
    val resetGwNameLiveData: LiveData<Boolean?> = _resetGwNameLiveData

    fun setBleName(name: String) = launch(Dispatchers.IO) {
        // Builds {"setBleName":{"name":...}}. Gson's JsonObject escapes any quotes or backslashes
        // in the name.
        val json = JsonObject().apply {
            add("setBleName", JsonObject().apply { addProperty("name", name) })
        }.toString()
        _setBleNameLiveData.postValue(sendDgCommand(DgCommand.SET_BLE_NAME, json))
    }

    fun resetGwName() = launch(Dispatchers.IO) {
        // Restoring the default name needs no body, so the content is null.
        _resetGwNameLiveData.postValue(sendDgCommand(DgCommand.RESET_BLE_NAME, null))
    }
}
