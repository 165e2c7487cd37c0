/*
 * Sends an APN setting to the gateway and reports the outcome through LiveData. The work runs on
 * the IO dispatcher so the blocking send stays off the main thread.
 */
package com.dordatia.operator.smart_link.ui.dg.network.setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.smart_link.ui.dg.DgCommand
import com.dordatia.operator.smart_link.ui.dg.model.SetCellular
import com.dordatia.operator.smart_link.ui.dg.sendDgCommand
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 保存网关的 APN 设置；成功时发出 true，失败时发出错误文字
 */
class CellularSettingViewModel : BaseViewModel() {

    private val _saveSuccessLiveData = MutableLiveData<Boolean>()
    val saveSuccessLiveData: LiveData<Boolean> = _saveSuccessLiveData

    fun save(setting: SetCellular) = launch(Dispatchers.IO) {
        // Gson turns SetCellular into JSON. A false result posts the save-failed string to the
        // base class's errorStringRes, so saveSuccessLiveData only ever receives true.
        if (sendDgCommand(DgCommand.SET_APN, Gson().toJson(setting))) {
            _saveSuccessLiveData.postValue(true)
        } else {
            errorStringRes.postValue(R.string.common_save_faild)
        }
    }
}
