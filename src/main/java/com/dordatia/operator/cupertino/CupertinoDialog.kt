/*
 * Wraps an AppCompatDialog around an inflated layout and gives it builder-style setters that
 * return the same instance so calls can be chained. Each button click first dismisses the dialog,
 * then calls the listener stored by setLeftButton or setRightButton, passing this wrapper. The
 * icon and the title share the header: the last setter called decides which one shows. When the
 * context resolves to a ComponentActivity, a lifecycle observer dismisses the dialog on
 * ON_DESTROY.
 */
package com.dordatia.operator.cupertino

import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.blankj.utilcode.util.ActivityUtils
import com.dordatia.operator.R

class CupertinoDialog(context: Context) {
    private val dialog = AppCompatDialog(context, R.style.alert_dialog)
    private var contentView: View? = null

    private var iconIv: AppCompatImageView? = null
    private var titleTv: AppCompatTextView? = null
    private var messageTv: AppCompatTextView? = null
    private var leftButton: AppCompatTextView? = null
    private var rightButton: AppCompatTextView? = null
    private var hLine: View? = null

    /**
     * The listeners are read when a click happens, so setting one after show() still takes effect.
     */
    private var leftButtonOnClickListener: ((CupertinoDialog) -> Unit)? = null
    private var rightButtonOnClickListener: ((CupertinoDialog) -> Unit)? = null

    init {
        contentView = View.inflate(context, R.layout.cupertino_dialog_layout, null)
        contentView?.let {
            dialog.setContentView(it)
            iconIv = it.findViewById(R.id.cupertinoDialogIconIv)
            titleTv = it.findViewById(R.id.cupertinoDialogTitleTv)
            messageTv = it.findViewById(R.id.cupertinoDialogMessageTv)

            // dismiss() runs before the listener, so the dialog closes even when no listener was
            // set.
            leftButton = it.findViewById<AppCompatTextView>(R.id.cupertinoDialogLeftButton)?.apply {
                setOnClickListener {
                    dismiss()
                    leftButtonOnClickListener?.let { listener ->
                        listener(this@CupertinoDialog)
                    }
                }
            }
            rightButton = it.findViewById<AppCompatTextView>(R.id.cupertinoDialogRightButton)?.apply {
                setOnClickListener {
                    dismiss()
                    rightButtonOnClickListener?.let { listener ->
                        listener(this@CupertinoDialog)
                    }
                }
            }
            hLine = it.findViewById(R.id.horizontalLine)
        }

        // Only a ComponentActivity gets the observer. For any other context the dialog is not
        // dismissed automatically when its activity is destroyed.
        val activity = ActivityUtils.getActivityByContext(context)
        if (activity is ComponentActivity) {
            val lifecycle = activity.lifecycle
            lifecycle.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    dialog.dismiss()
                }
            })
        }
    }

    fun show() {
        dialog.show()
    }
    fun dismiss() {
        dialog.dismiss()
    }
    /**
     * Unlike dismiss(), cancel() also fires the listener given to setOnCancelListener.
     */
    fun cancel() {
        dialog.cancel()
    }

    fun isShowing(): Boolean {
        return dialog.isShowing
    }

    /**
     * Hides the title so the icon takes the header. This does nothing if the layout has no icon
     * view.
     */
    fun setIconResource(resource: Int): CupertinoDialog = apply {
        iconIv?.let { iconIv ->
            titleTv?.let {
                it.visibility = View.GONE
            }
            iconIv.visibility = View.VISIBLE
            iconIv.setImageResource(resource)
        }
    }

    /**
     * Hides the icon so the title takes the header. Calling this after setIconResource swaps the
     * icon back out.
     */
    fun setTitle(title:CharSequence): CupertinoDialog = apply {
        titleTv?.let { titleTv ->
            iconIv?.visibility = View.GONE
            titleTv.visibility = View.VISIBLE
            titleTv.text = title
        }
    }

    fun setMessage(message: CharSequence): CupertinoDialog = apply {
        messageTv?.text = message
    }

    /**
     * Shows the button and hLine. With a null listener, a click only dismisses the dialog.
     */
    fun setLeftButton(
        text: CharSequence,
        leftButtonOnClickListener: ((CupertinoDialog) -> Unit)? = null
    ): CupertinoDialog = apply {
        leftButton?.let {
            hLine?.visibility = View.VISIBLE
            it.visibility = View.VISIBLE
            it.text = text
            this@CupertinoDialog.leftButtonOnClickListener = leftButtonOnClickListener
        }
    }

    /**
     * Mirrors setLeftButton. Both setters show the same hLine, so calling either one is enough to
     * show it.
     */
    fun setRightButton(
        text: CharSequence,
        rightButtonOnClickListener: ((CupertinoDialog) -> Unit)? = null
    ): CupertinoDialog = apply {
        rightButton?.let {
            hLine?.visibility = View.VISIBLE
            it.visibility = View.VISIBLE
            it.text = text
            this@CupertinoDialog.rightButtonOnClickListener = rightButtonOnClickListener
        }
    }

    /**
     * Replaces any earlier cancel listener. It fires on cancel(), and on a touch outside the
     * dialog when setCanceledOnTouchOutside(true) is set.
     */
    fun setOnCancelListener(onCancelListener: ((CupertinoDialog) -> Unit)?): CupertinoDialog =
        apply {
            dialog.setOnCancelListener {
                onCancelListener?.let { it(this@CupertinoDialog) }
            }
        }

    fun setCanceledOnTouchOutside(cancel: Boolean): CupertinoDialog {
        dialog.setCanceledOnTouchOutside(cancel)
        return this
    }

}
