/*
 * Shows a ProgressDialog with a message via loading and closes it via loaded; a user cancel, when
 * allowed, runs the callback.
 */
package com.dordatia.operator.util.dialog

import android.app.ProgressDialog
import android.content.Context

class LoadDialogDelegate : LoadDialog {
    var loadingDialog: ProgressDialog? = null
    override fun loading(context: Context, msg: String, cancelable: Boolean, dismissCallback: () -> Unit) {
        // Each call replaces the field, so loaded dismisses only the latest dialog.
        loadingDialog = ProgressDialog(context)
        loadingDialog?.apply {
            setMessage(msg)
            setOnCancelListener {
                dismissCallback.invoke()
            }
            setCancelable(cancelable)
            show()
        }
    }

    override fun loaded() {
        loadingDialog?.dismiss()
    }
}
