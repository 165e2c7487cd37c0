package com.dordatia.operator.mvp.assets_management.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A list row whose first child is the content and whose other children are its menu buttons,
 * hidden until the menu is opened. Only one row's menu is open at a time.
 */
class EasySwipeMenuLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var state: State = State.CLOSE
        private set

    init {
        orientation = HORIZONTAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        showMenu(false)
    }

    private fun showMenu(show: Boolean) {
        for (i in 1 until childCount) getChildAt(i).visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Opens (LEFTOPEN / RIGHTOPEN) or closes the menu; opening a row closes the row opened before.
     */
    fun handlerSwipeMenu(newState: State) {
        if (newState != State.CLOSE) {
            opened?.takeIf { it !== this }?.handlerSwipeMenu(State.CLOSE)
            opened = this
        } else if (opened === this) {
            opened = null
        }
        state = newState
        showMenu(newState != State.CLOSE)
    }

    override fun onDetachedFromWindow() {
        if (opened === this) opened = null
        super.onDetachedFromWindow()
    }

    companion object {
        private var opened: EasySwipeMenuLayout? = null
    }
}
