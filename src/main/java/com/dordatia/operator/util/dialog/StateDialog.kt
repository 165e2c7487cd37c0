/*
 * Wraps a styled Dialog that shows a message with a spinner, an icon or no graphic, reusing one
 * inflated layout across calls. show picks the visible views from the icon argument. For anything
 * but the loading state, it also starts a 3-second coroutine on the main scope that closes the
 * dialog; dismiss and cancel stop that timer first. When the context belongs to a
 * ComponentActivity, the dialog is also dismissed on the activity's destroy event.
 */
package com.dordatia.operator.util.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.blankj.utilcode.util.ActivityUtils
import com.dordatia.operator.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StateDialog(val context: Context) : CoroutineScope by MainScope() {

    companion object {
        /**
         * Passed as icon to request the loading state; Android resource ids are never 0, so it
         * cannot clash with a real drawable.
         */
        const val WAIT = 0
    }

    private val dialog = Dialog(context, R.style.alert_dialog)
    private val view: View = View.inflate(context, R.layout.my_state_dialog_layout, null)

    init {
        //添加页面布局
        dialog.setContentView(view)
        // Tapping outside cancels by default; setCanceledOnTouchOutside can change this later.
        dialog.setCanceledOnTouchOutside(true)
        view.apply {
            contextTv = findViewById(R.id.content)
            tipsStateView = findViewById(R.id.tipsStateView)
            progressBar = findViewById(com.zeninfor.operator.googleMapChint.R.id.progressBar)
            tipsImage = findViewById(R.id.tipsImage)
        }

        // 如果是组件Activity , 可监听生命周期管理
        ActivityUtils.getActivityByContext(context).let {
            if (it is ComponentActivity) {
                // Dismissing on destroy keeps the dialog window from outliving its activity.
                it.lifecycle.addObserver(object : LifecycleObserver {
                    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    fun onDestroy() {
                        dialog.dismiss()
                    }
                })
            }
        }

    }

    private lateinit var contextTv: TextView
    private lateinit var tipsStateView: View
    private lateinit var progressBar: ProgressBar
    private lateinit var tipsImage: AppCompatImageView


    /**
     * Timer job from the last non-loading show, kept so a later call can stop it.
     */
    private var autoDismiss : Job? = null
    /**
     * icon 为 null 时不显示图标，为 WAIT 时显示加载中，其它值显示对应图标并在 3 秒后自动关闭
     */
    @SuppressLint("SetTextI18n")
    fun show(msg: String, @DrawableRes icon: Int? = null) {
        // Stops an older timer. For example, an error shown at 0 s followed by a loading state at
        // 2 s would otherwise close the loading dialog at 3 s.
        autoDismiss?.cancel()
        contextTv.visibility = View.VISIBLE
        when (icon) {
            WAIT -> {
                tipsStateView.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE
                tipsImage.visibility = View.GONE
                if (msg.isBlank()) contextTv.visibility = View.GONE
            }
            null -> {
                tipsStateView.visibility = View.GONE
                progressBar.visibility = View.GONE
                tipsImage.visibility = View.GONE
            }
            else -> {
                tipsStateView.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                tipsImage.visibility = View.VISIBLE
                tipsImage.setImageResource(icon)
            }
        }


        // Loading states stay until dismissed; every other state, including no icon, closes after
        // 3000 ms.
        if (icon != WAIT) {
            autoDismiss  = launch {
               delay(3000)
                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                }
            }
        }

        if (msg.isBlank()) {
            contextTv.visibility = View.GONE
        } else {
            contextTv.visibility = View.VISIBLE
            contextTv.text = msg
        }

        // Calling show on a dialog that is already visible just updates its content.
        dialog.show()
    }

    /**
     * 设置点击外侧是否可以关闭
     */
    fun setCanceledOnTouchOutside(cancel: Boolean) {
        dialog.setCanceledOnTouchOutside(cancel)
    }
    /**
     * 设置取消监听
     */
    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }


    fun dismiss(){
        autoDismiss?.cancel()
        dialog.dismiss()
    }

    /**
     * Unlike dismiss, cancel also runs the listener set through setOnCancelListener.
     */
    fun cancel() {
        autoDismiss?.cancel()
        dialog.cancel()
    }
    fun isShowing() = dialog.isShowing

}
