/*
 * Implements Tips by routing each kind of prompt to one lazily created, reused widget: a
 * StateDialog for loading and icon messages, a Toast with a custom layout, or a CupertinoDialog
 * the user must close. Every show method first calls cancelTips, so a new prompt replaces
 * whichever one was showing. Each widget is built with the Context of its first use and kept for
 * later calls.
 */
package com.dordatia.operator.util.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.annotation.IntRange
import androidx.appcompat.widget.AppCompatImageView

import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.util.dialog.StateDialog.Companion.WAIT

class TipsDelegate : Tips {
    private lateinit var stateDialog: StateDialog
    private lateinit var toast: Toast
    private lateinit var cupertinoDialog: CupertinoDialog



    /**
     *  显示加载中
     */
    override fun Context.showLoading(msg:String) {
        cancelTips()
        // The dialog keeps the Context of its first creation; later calls from other contexts
        // reuse it.
        if (!::stateDialog.isInitialized)stateDialog = StateDialog(this)
        stateDialog.show(msg, WAIT)
    }

    /**
     * 使用dialog 显示
     * @param msg
     * @param iconRes 图标，默认ERROR
     */
    override fun Context.showTipsByDialog(msg:String, @DrawableRes iconRes: Int?) {
        cancelTips()
        if (!::stateDialog.isInitialized)stateDialog = StateDialog(this)
        stateDialog.show(
            msg,
            iconRes ?: R.drawable.ic_login_error_hint
        )
    }

    override fun Context.showTipsByToast(msg:String, @IntRange(from = 0, to = 1) duration: Int, @DrawableRes iconRes: Int?) {
        cancelTips()
        var toastView : View? = null
        if (!::toast.isInitialized) {
            // Created once with LENGTH_LONG and the custom layout; later calls reuse the same
            // view.
            toast = Toast.makeText(this, "", Toast.LENGTH_LONG)
            toastView = View.inflate(this, R.layout.my_toast_layout,null)
            toast.view = toastView
        } else {
            // 复用已有的提示布局
            toastView = toast.view
        }


        // 0 and 1 map to SHORT and LONG; any other value keeps the duration from the previous
        // call, which is LONG on first use.
        when (duration) {
            Toast.LENGTH_SHORT -> toast.duration = Toast.LENGTH_SHORT
            Toast.LENGTH_LONG -> toast.duration = Toast.LENGTH_LONG
            else -> {
                // 其它值保持原有时长
            }
        }
        toastView?.findViewById<TextView>(R.id.tipsContent)?.text = msg

        val tipsImage: AppCompatImageView? = toastView?.findViewById(R.id.tipsImage)

        // null shows the default error icon, 0 hides the image, and any other value shows that
        // drawable.
        when (iconRes) {

            null -> {tipsImage?.visibility = View.VISIBLE
                tipsImage?.setImageResource(R.drawable.ic_login_error_hint)}
            0 ->{tipsImage?.visibility = View.GONE} // 不显示图片
            else ->{tipsImage?.visibility = View.VISIBLE;tipsImage?.setImageResource(iconRes)}
        }

        toast.setGravity(Gravity.CENTER, 0, 0)

        toast.show()
    }



    override fun Context.cancelTips() {
        if (::toast.isInitialized) toast.cancel()
        if (::stateDialog.isInitialized) stateDialog.cancel()
        if (::cupertinoDialog.isInitialized) cupertinoDialog.cancel()
    }


    override fun Context.showTipsWillUserClose(
        msg: String,
        closeButtonNameStrRes :Int,
        @DrawableRes iconRes: Int?,
        cancelListener: ( CupertinoDialog.() -> Unit)?
    ) {
        // 先取消其它
        cancelTips()

        if (!::cupertinoDialog.isInitialized) cupertinoDialog = CupertinoDialog(this)
        val icon = iconRes?:R.drawable.ic_login_error_hint

        cupertinoDialog.setIconResource(icon)
            .setMessage(msg)
            .setLeftButton(getString(closeButtonNameStrRes), leftButtonOnClickListener = { cancelListener?.invoke(it) })
            .setOnCancelListener(cancelListener)
            .show()

    }


}
