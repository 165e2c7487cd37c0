/*
 * Builds a vertical layout with a 44 dp tab bar on top and a frame below it. The frame stacks the
 * page content, a mask and the popup area in that order, so the popup lies above the mask and both
 * lie above the content. setDropDownMenu creates one tab per text and adds the matching popup view
 * at the same index, which onTab relies on to show the right list. currentTab records the open
 * tab, or -1 when none is open, and closeMenu resets it.
 */
package com.dordatia.operator.management_toolbox.util

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of filter tabs above the page content. A tap on a tab drops its list down over the
 * content (a dimmed mask closes it); the tab at the enabled index opens nothing and reports the
 * tap to the tab click listener instead.
 */
class DropDownMenu @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val tabBar = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val containerView = FrameLayout(context)
    private val popupContainer = FrameLayout(context)
    private val maskView = View(context).apply { setBackgroundColor(0x88888888.toInt()) }
    private val tabs = ArrayList<TextView>()
    private var currentTab = -1
    /**
     * -1 matches no tab, so by default every tab opens its list.
     */
    private var enableIndex = -1
    private var tabClickListener: ((TextView) -> Unit)? = null

    /** True while a tab's list is dropped down. */
    val isShowing: Boolean
        get() = currentTab != -1

    init {
        orientation = VERTICAL
        addView(tabBar, LayoutParams(LayoutParams.MATCH_PARENT, dp(44)))
        // Height 0 with weight 1 lets the frame take all the height left under the tab bar.
        addView(containerView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun setDropDownMenu(tabTexts: List<String>, popupViews: List<View>, contentView: View) {
        // A size mismatch throws IllegalArgumentException before anything is changed.
        require(tabTexts.size == popupViews.size) { "tabTexts and popupViews differ in size" }
        tabBar.removeAllViews()
        tabs.clear()
        popupContainer.removeAllViews()
        tabTexts.forEachIndexed { index, text ->
            val tab = TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                setSingleLine()
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setTextColor(Color.DKGRAY)
                setOnClickListener { onTab(index) }
            }
            tabs.add(tab)
            tabBar.addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            popupViews[index].visibility = View.GONE
            popupContainer.addView(
                popupViews[index],
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            )
        }
        (contentView.parent as? ViewGroup)?.removeView(contentView)
        // Clearing the frame also removes the old mask and popup area, so calling setDropDownMenu
        // again does not stack duplicates. The content view was first detached from any earlier
        // parent because a view can have only one.
        containerView.removeAllViews()
        containerView.addView(contentView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        maskView.visibility = View.GONE
        maskView.setOnClickListener { closeMenu() }
        containerView.addView(maskView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        popupContainer.visibility = View.GONE
        popupContainer.setBackgroundColor(Color.WHITE)
        containerView.addView(popupContainer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    private fun onTab(index: Int) {
        // Checked first, so this tab never shows a list even if it has a popup view; any open list
        // is closed before the listener runs.
        if (index == enableIndex) {
            closeMenu()
            tabClickListener?.invoke(tabs[index])
            return
        }
        // Tapping the open tab again closes it. Tapping another tab while one is open switches
        // directly: going from tab 1 to tab 2 shows popup 2 and hides popup 1.
        if (currentTab == index) {
            closeMenu()
            return
        }
        for (i in 0 until popupContainer.childCount) {
            popupContainer.getChildAt(i).visibility = if (i == index) View.VISIBLE else View.GONE
        }
        tabs.forEachIndexed { i, tab -> tab.setTextColor(if (i == index) 0xFF019944.toInt() else Color.DKGRAY) }
        popupContainer.visibility = View.VISIBLE
        maskView.visibility = View.VISIBLE
        currentTab = index
    }

    /** Shows text on the tab whose list is open. */
    fun setTabText(text: String) {
        // With no list open, currentTab is -1, getOrNull gives null and nothing changes, so call
        // this before closeMenu.
        tabs.getOrNull(currentTab)?.text = text
    }

    fun closeMenu() {
        if (currentTab == -1) return
        tabs.getOrNull(currentTab)?.setTextColor(Color.DKGRAY)
        popupContainer.visibility = View.GONE
        maskView.visibility = View.GONE
        currentTab = -1
    }

    /** The tab at index opens no list; its taps go to the tab click listener. */
    fun setEnableIndex(index: Int) {
        enableIndex = index
    }

    fun setOnTabClickListener(listener: (TextView) -> Unit) {
        tabClickListener = listener
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
