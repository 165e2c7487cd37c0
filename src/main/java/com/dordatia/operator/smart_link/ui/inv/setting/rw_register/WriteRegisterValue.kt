package com.dordatia.operator.smart_link.ui.inv.setting.rw_register

import android.content.Context
import com.dordatia.operator.R
import com.dordatia.operator.bean.protocol.RegisterBean
import com.dordatia.operator.mvp.linkit.no_screen.register_rw.RegisterOperating
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import java.util.Date
import kotlinx.android.synthetic.main.activity_smartlink_with_title_list.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/*
 * Writes of the register list. Each write is validated by a read-back, which refreshes
 * registerBean.value; the tapped row then shows that value.
 */

/** Ends the pull-to-refresh and redraws every row after a group read. */
fun refreshRegisterViews(activity: RwRegisterActivity) {
    activity.swipeRefreshLayout?.isRefreshing = false
    activity.myRvAdapter.notifyDataSetChanged()
}

/** Clock registers (types "4" and "9"). */
suspend fun CoroutineScope.writeTimeValue(
    activity: RwRegisterActivity,
    registerBean: RegisterBean,
    date: Date,
    position: Int,
    context: Context
) = writeAndShow(activity, registerBean, date, position, context)

/** Number registers (types "1" and "2"): the text typed in the edit dialog. */
suspend fun CoroutineScope.writeEditValue(
    activity: RwRegisterActivity,
    registerBean: RegisterBean,
    value: String,
    position: Int,
    context: Context
) = writeAndShow(activity, registerBean, value, position, context)

/** Option registers (type "5"): the index into writeValues (or enumValues). */
suspend fun CoroutineScope.writeChooseValue(
    activity: RwRegisterActivity,
    registerBean: RegisterBean,
    index: Int,
    position: Int,
    context: Context
) {
    if (index < 0) {
        withContext(Dispatchers.Main) { with(activity) { context.cancelTips() } }
        return
    }
    writeAndShow(activity, registerBean, index, position, context)
}

private suspend fun <T> CoroutineScope.writeAndShow(
    activity: RwRegisterActivity,
    registerBean: RegisterBean,
    value: T,
    position: Int,
    context: Context
) {
    val result = runCatching {
        InvRepository.repository?.writeRegister(registerBean, value, true)
    }
    if (!isActive) return
    withContext(Dispatchers.Main) {
        with(activity) {
            result.onSuccess { written ->
                if (written == true) {
                    (myRvAdapter.data.getOrNull(position) as? RegisterOperating<*>)?.let {
                        it.value = registerBean.value ?: ""
                        myRvAdapter.notifyItemChanged(position)
                    }
                    context.showTipsByDialog(context.getString(R.string.set_successfully), R.drawable.ic_success_1)
                } else {
                    context.showTipsWillUserClose(context.getString(R.string.http_fail_text))
                }
            }.onFailure {
                it.printStackTrace()
                context.showTipsWillUserClose(context.getString(getWriteErrorMsg(it)))
            }
        }
    }
}
