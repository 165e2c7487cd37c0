/*
 * One Dialog and one TextView are built once and reused. show swaps the text, shows the dialog and
 * schedules an auto-dismiss on the main-thread Handler.
 */
package com.dordatia.operator.mvp.assets_management.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

/**
 * A short message in a rounded dark box that closes itself after the given milliseconds.
 */
class IosTipsDialog(context: Context) {
    private val dialog = Dialog(context)
    private val textView = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        // Converts 16 dp to pixels, for example 32 px at density 2.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        background = GradientDrawable().apply {
            // The hex literal is a Long in Kotlin, so toInt is needed to pass the same 32 bits as
            // a color Int.
            setColor(0xCC000000.toInt())
            cornerRadius = 12 * context.resources.displayMetrics.density
        }
    }
    private val handler = Handler(Looper.getMainLooper())

    init {
        dialog.setContentView(textView)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun show(msg: String, duration: Int) {
        // Clearing pending callbacks stops an earlier timer from closing this new message early.
        handler.removeCallbacksAndMessages(null)
        textView.text = msg
        runCatching { dialog.show() }
        // A duration of zero or less schedules nothing, so the box stays until dismiss is called.
        if (duration > 0) handler.postDelayed({ dismiss() }, duration.toLong())
    }

    fun dismiss() {
        handler.removeCallbacksAndMessages(null)
        runCatching { if (dialog.isShowing) dialog.dismiss() }
    }
}
