package com.dordatia.operator.util.dialog

import android.content.Context

/**
 * A blocking "loading" dialog: loading() shows it, loaded() closes it.
 */
interface LoadDialog {
    /**
     * @param cancelable whether back or an outside tap may close it
     * @param dismissCallback runs when the user cancels it
     */
    fun loading(context: Context, msg: String, cancelable: Boolean = false, dismissCallback: () -> Unit = {})

    fun loaded()
}
