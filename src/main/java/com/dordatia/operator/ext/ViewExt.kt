/*
 * Wraps ClickUtils single debouncing, so repeated clicks within duration milliseconds are ignored.
 */
package com.dordatia.operator.ext

import android.view.View

import com.blankj.utilcode.util.ClickUtils

fun View.click(duration: Long = 1000L, listener: View.OnClickListener?) {
    ClickUtils.applySingleDebouncing(this, duration)
    {
        listener?.onClick(it)
    }
}
