package com.dordatia.operator.smart_link.ui.inv.setting

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.data.model.Grid
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.item.OptionItem
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The write steps of the inverter parameter screen. Each writes with read-back validation (the
 * read-back refreshes registerBean.value) and hands the result to the matching Show* helper on
 * the main thread.
 */

/** SN row: register 10502 written, register 6 read back (see saveOnCreateValue). */
suspend fun InvParamSettingActivity.runSnChange(sn: String, position: Int) {
    saveOnCreateValue(sn, position)
}

/** Grid code row: reads the grid list for this model and offers it as a single choice. */
suspend fun InvParamSettingActivity.runGridCodeUpdate(item: OptionItem<Any>, position: Int) {
    val activity = this
    val model = withContext(Dispatchers.Main) {
        ViewModelProvider(activity).get(InvParamSettingViewModel::class.java)
    }
    // The row key is 0x290C, the grid code register (10508).
    model.loadGridSelection(item.key as Int, activity, item, position)
}

/**
 * An empty grid list (unknown model or country) ends with a failure tip; otherwise the choice
 * dialog opens with the current grid checked.
 */
suspend fun CoroutineScope.applyGridSelection(
    activity: InvParamSettingActivity,
    item: OptionItem<Any>,
    gridList: List<Grid>,
    checkedItem: Ref.IntRef,
    registerBean: RegisterBean?,
    model: InvParamSettingViewModel,
    position: Int
) {
    if (gridList.isEmpty() || registerBean == null) {
        activity.cancelTips(activity)
        activity.showTipsWillUserClose(activity, activity.getString(R.string.get_inverter_basic_failed))
        return
    }
    showGridChoiceDialog(activity, item, gridList, checkedItem, registerBean, model, position)
}

/** Password row: the new password is stored for this session only after it is written. */
suspend fun InvParamSettingActivity.runPasswordChange(
    register: RegisterBean,
    password: String,
    position: Int
) {
    val activity = this
    runCatching {
        InvRepository.repository?.writeRegister(register, password, true)
    }.onSuccess {
        withContext(Dispatchers.Main) { showSetResult(activity, it, position, register) }
    }.onFailure {
        it.printStackTrace()
        withContext(Dispatchers.Main) { showWriteError(activity, it) }
    }
}

/** RS485 row after the RS485 screen: "address / baud rate". */
suspend fun CoroutineScope.onRegisterValuesLoaded(
    activity: InvParamSettingActivity,
    modbusAddress: String?,
    baudRate: String?
) {
    updateRs485Item(activity, modbusAddress, baudRate)
}

/** Clock rows (types "4" and "9"): the picked date is formatted by the register type. */
suspend fun InvParamSettingActivity.updateTimeValue(
    registerBean: RegisterBean,
    date: Date,
    position: Int,
    context: Context
) {
    val activity = this
    runCatching {
        InvRepository.repository?.writeRegister(registerBean, date, true)
    }.onSuccess {
        withContext(Dispatchers.Main) {
            showTimePickerViewResult(it, activity, position, registerBean, context)
        }
    }.onFailure {
        it.printStackTrace()
        withContext(Dispatchers.Main) { showWriteError(activity, it) }
    }
}

/** Number rows (types "1" and "2"). */
suspend fun InvParamSettingActivity.updateEditValue(
    registerBean: RegisterBean,
    value: String,
    position: Int,
    context: Context
) {
    saveEditRegisterValue(registerBean, value, position, context)
}

/** Option rows (type "5"): the index into writeValues (or enumValues) is written. */
suspend fun InvParamSettingActivity.updateListValue(
    registerBean: RegisterBean,
    index: Int,
    position: Int,
    context: Context
) {
    val activity = this
    runCatching {
        require(index >= 0) { "nothing chosen" }
        InvRepository.repository?.writeRegister(registerBean, index, true)
    }.onSuccess {
        withContext(Dispatchers.Main) {
            showListChooseDialogResult(it, activity, position, registerBean, context)
        }
    }.onFailure {
        it.printStackTrace()
        withContext(Dispatchers.Main) { showWriteError(activity, it) }
    }
}

/** SN write confirmed: the row shows the number written. */
fun CoroutineScope.showSaveSuccess(activity: InvParamSettingActivity, position: Int, value: Long) {
    showWrittenValue(activity, position, value)
}

/** A failed write or read-back, as the write-error message of that failure. */
fun InvParamSettingActivity.showSaveError(activity: InvParamSettingActivity, error: Throwable) {
    showWriteError(activity, error)
}
