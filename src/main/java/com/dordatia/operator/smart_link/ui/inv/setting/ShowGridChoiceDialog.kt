/*
 * Shows a single-choice dialog of grid options and, when the user confirms, writes the chosen grid
 * value to a register and reads it back to check that it was saved. The caller's IntRef holds the
 * selected index: it sets the row that starts checked and is updated on each tap, so the confirm
 * handler reads the latest choice. The write and the check run on the IO dispatcher inside
 * runCatching. On success the list row at position is updated and a tip is shown on the main
 * thread; any failure shows a save error instead. Nothing is shown if the calling coroutine is no
 * longer active.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import androidx.appcompat.app.AlertDialog
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.data.model.Grid
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.ui.inv.AuthorityManagement
import com.dordatia.operator.smart_link.ui.item.OptionItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 选择下网方式(需要写寄存器)
 */
suspend fun CoroutineScope.showGridChoiceDialog(
    activity: InvParamSettingActivity,
    item: OptionItem<Any>,
    gridList: List<Grid>,
    checkedItem: Ref.IntRef,
    registerBean: RegisterBean?,
    model: InvParamSettingViewModel,
    position: Int
) {
    currentCoroutineContext().run {

        // If the caller's coroutine context is cancelled, the dialog is never built.
        if (isActive) {
            activity.cancelTips(activity)
        } else {
            return@run
        }
        // Grids whose gridName is null are left out of the choices.
        val gridArray: Array<CharSequence> =
            gridList.mapNotNull { it.gridName }.map { it as CharSequence }.toTypedArray()
        activity.gridDialog = AlertDialog.Builder(activity)
            .setTitle(item.name)
            .setSingleChoiceItems(gridArray, checkedItem.element) { _, index ->
                checkedItem.element = index
            }
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                activity.showLoading(activity)
                // Runs in the activity's scope on IO rather than in the calling scope.
                activity.launch(Dispatchers.IO) {
                    val result: Result<Grid?> = runCatching {
                        // 获取寄存器
                        val setupRegister: RegisterBean = registerBean
                            ?: throw IllegalArgumentException("协议中找不到该寄存器")

                        // 需要写寄存器
                        val gridValue = gridList.getOrNull(checkedItem.element)?.gridValue
                            ?: throw IllegalArgumentException("非法参数")

                        // Formats as lowercase hex padded to four digits, e.g. 10 becomes "000a".
                        // A value above 0xFFFF gives more than four digits and is rejected below.
                        val newSet = String.format("%04x", gridValue)
                        if (newSet.length != 4) {
                            throw IllegalArgumentException("非法参数")
                        }
                        // If repository is null, no write happens, but the read-back check below
                        // still runs.
                        InvRepository.repository?.writeRegister(
                            setupRegister,
                            newSet,
                            false
                        )
                        // Waits half a second before reading the value back.
                        delay(500)
                        // 判断是否写成功
                        val value = model.getGridValueByRegister(
                            AuthorityManagement.isSuperAdministrator() == true
                        )
                        // 回读值与写入值不一致表示保存失败
                        if ((value?.gridValue ?: Int.MIN_VALUE) == gridValue) {
                            // A null read-back falls back to Int.MIN_VALUE, so it counts as a
                            // mismatch. On a match, the read-back Grid becomes the success value.
                            return@runCatching value
                        } else {
                            throw CommandFailedThrowable("保存失败")
                        }
                    }
                    result.onSuccess {
                        // Checks the launched coroutine; if it was cancelled, the result is
                        // dropped without touching the UI.
                        if (isActive) {
                            withContext(Dispatchers.Main) {
                                if (it != null) {
                                    // The row at position shows the grid name that was read back,
                                    // not the label that was tapped.
                                    activity.listAdapter.data[position].value = it.gridName
                                    activity.listAdapter.notifyItemChanged(position)

                                    activity.showTipsByDialog(
                                        activity,
                                        activity.getString(R.string.set_successfully),
                                        R.drawable.ic_success_1
                                    )
                                } else {
                                    activity.showTipsWillUserClose(
                                        activity,
                                        activity.getString(R.string.http_fail_text)
                                    )
                                }
                            }
                        } else {
                            return@launch
                        }
                    }.onFailure {
                        if (isActive) {
                            // Failures include a missing register, an invalid index, an
                            // out-of-range value and a read-back mismatch. Each is printed and
                            // then shown through showSaveError.
                            it.printStackTrace()
                            withContext(Dispatchers.Main) {
                                activity.showSaveError(activity, it)
                            }
                        } else {
                            return@launch
                        }
                    }

                }
            }
            .show()
    }
}
