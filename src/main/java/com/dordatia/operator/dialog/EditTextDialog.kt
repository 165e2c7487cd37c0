/*
 * Shows a single-line text input in an AlertDialog built from an inflated layout that holds
 * optional title and message views and a TextInputLayout. Callers chain the setters, which write
 * straight into the views, and then call show. The OK button passes the current text to the stored
 * listener, and Cancel only closes the dialog. When the context resolves to a ComponentActivity, a
 * lifecycle observer dismisses the dialog when that activity is destroyed.
 */
package com.dordatia.operator.dialog

import android.app.Activity
import android.content.Context
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.EditText

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.blankj.utilcode.util.ActivityUtils
import com.dordatia.operator.R
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textfield.TextInputLayout.END_ICON_CLEAR_TEXT
import com.google.android.material.textfield.TextInputLayout.END_ICON_PASSWORD_TOGGLE

/**
 * @ClassName: EditTextDialog
 */
class EditTextDialog(private val context: Context) {

    private val builder: AlertDialog.Builder =
        AlertDialog.Builder(context)
    /**
     * This is null until the first show, so before then isShowing returns null rather than false,
     * and dismiss and cancel do nothing.
     */
    private var dialog: AlertDialog? = null
    private var editText: EditText? = null
    private var okListener: ((String?) -> Unit)? = null
    private var messageTv: AppCompatTextView? = null
    private var titleTv: AppCompatTextView? = null
    private var inputLayout: TextInputLayout? = null


    val isShowing: Boolean?
        get() = dialog?.isShowing


    init {
        val dialogView = View.inflate(context, R.layout.edit_text_view, null)
        dialogView?.apply {
            inputLayout = findViewById(R.id.inputLayout)
            // LinkMovementMethod makes links inside a message passed to setMessage respond to
            // taps.
            messageTv = findViewById<AppCompatTextView>(R.id.cupertinoDialogMessageTv)?.apply {
                movementMethod = LinkMovementMethod.getInstance()
            }
            titleTv = findViewById(R.id.cupertinoDialogTitleTv)
            editText = findViewById(R.id.et)
            editText?.apply {
                maxLines = 1
                inputType = InputType.TYPE_CLASS_TEXT
            }
            // The setters change these views directly, and show reuses the same view, so changes
            // made before or after show both appear.
            builder.setView(this)
            builder.setNegativeButton(context.getString(R.string.common_cancel), null)
            // The listener is read when OK is pressed, not when the button is set, so
            // setOkListener can be called at any time before the tap.
            builder.setPositiveButton(context.getString(R.string.common_ok)) { _, _ ->
                okListener?.invoke(editText?.text?.toString())
            }
        }
        // Only a ComponentActivity is given an observer here, so a dialog on any other context is
        // never dismissed automatically.
        val activity = ActivityUtils.getActivityByContext(context)
        if (activity is ComponentActivity) {
            activity.lifecycle.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    // Dismissing here keeps the dialog window from staying attached to an activity
                    // that has been destroyed.
                    dialog?.dismiss()
                }
            })
        }
    }

    fun show() {
        // The dialog is built once: its view can have one parent, so later calls show it again.
        dialog = (dialog ?: builder.create()).apply { show() }
    }

    /**
     * This replaces the input type set in init and picks the end icon. For example,
     * TYPE_CLASS_NUMBER or TYPE_NUMBER_VARIATION_PASSWORD keeps the password toggle.
     * TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_CAP_WORDS masks down to TYPE_CLASS_TEXT and gets the clear
     * icon.
     */
    fun setInputType(type: Int): EditTextDialog {
        editText?.inputType = type
        when (type and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)) {
            // The match is on the class and variation only, so a password variation gets the
            // toggle with or without its class and extra flags.
            InputType.TYPE_NUMBER_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD -> inputLayout?.endIconMode =
                END_ICON_PASSWORD_TOGGLE
            else -> inputLayout?.endIconMode = END_ICON_CLEAR_TEXT
        }
        return this
    }


    fun dismiss() {
        dialog?.dismiss()
    }

    fun cancel() {
        dialog?.cancel()
    }

    /**
     * Text set here is what OK returns if the user leaves it unchanged.
     */
    fun setValue(value: String): EditTextDialog {
        editText?.setText(value)
        return this
    }


    fun setOkListener(listener: ((String?) -> Unit)?): EditTextDialog {
        okListener = listener
        return this
    }

    /**
     * Each setter makes its view visible, and nothing in this class hides it again.
     */
    fun setTitle(title: String): EditTextDialog {
        titleTv?.apply {
            visibility = View.VISIBLE
            text = title
        }
        return this
    }

    fun setMessage(message: CharSequence): EditTextDialog {
        messageTv?.apply {
            visibility = View.VISIBLE
            text = message
        }
        return this
    }

    /**
     * Assigning filters replaces any earlier filters with this single character limit.
     */
    fun setEditTextMaxLength(maxLength: Int): EditTextDialog {
        editText?.filters = arrayOf<InputFilter>(LengthFilter(maxLength))
        return this
    }
}
