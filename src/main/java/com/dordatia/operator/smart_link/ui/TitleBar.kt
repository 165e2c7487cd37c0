/*
 * Replaces the toolbar's own title with a centred, single-line, fake-bold 17sp TextView that the
 * first setTitle call creates. Text appearance and colour set before then are kept in fields and
 * applied when that view is built; later calls apply them directly. Each setTitle hides the other
 * TextView children, including the title view the base Toolbar adds. The margin setters copy their
 * values onto the custom view before passing them on to Toolbar, and subtitles are ignored.
 */
package com.dordatia.operator.smart_link.ui

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

class TitleBar : Toolbar {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
        attrs,
        defStyleAttr)

    private lateinit var titleView: TextView
    private var titleTextAppearance: Int = 0
    private var titleTextColor: ColorStateList? = null

    /**
     * Left empty, so subtitle text never appears.
     */
    override fun setSubtitle(subtitle: CharSequence?) {

    }

    /**
     * Before the first setTitle the resource id is only stored; the value 0 means none and is
     * never applied.
     */
    override fun setTitleTextAppearance(context: Context?, resId: Int) {
        titleTextAppearance = resId
        if (::titleView.isInitialized) {
            titleView.setTextAppearance(context, resId)
        }
    }

    override fun setTitleTextColor(color: ColorStateList) {
        titleTextColor = color
        if (::titleView.isInitialized) {
            titleView.setTextColor(color)
        }
    }

    override fun setTitle(title: CharSequence?) {
        // The base call still runs, so getTitle returns the value, and Toolbar may add its own
        // title view, which the loop below hides.
        super.setTitle(title)
        if (!::titleView.isInitialized) {
            // Built only once; later calls just update the text, params and visibility.
            titleView = AppCompatTextView(context)
            titleView.setSingleLine()
            titleView.ellipsize = TextUtils.TruncateAt.END
            if (titleTextAppearance != 0) {
                titleView.setTextAppearance(context, titleTextAppearance)
            }
            if (titleTextColor != null) {
                titleView.setTextColor(titleTextColor);
            }
            titleView.gravity = Gravity.CENTER
            titleView.paint.isFakeBoldText = true
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        }
        // Hides every TextView child except the custom one, such as the title view super.setTitle
        // just added.
        for (i in 0..childCount) {
            getChildAt(i).also {
                if (it is TextView && it !== titleView) {
                    it.visibility = View.GONE
                }
            }
        }
        // Uses default params when none exist, converted params when the existing ones are not
        // Toolbar's type, and otherwise the existing params as they are.
        val layoutParams =
            if (titleView.layoutParams == null) generateDefaultLayoutParams() else if (!checkLayoutParams(
                    titleView.layoutParams)
            ) generateLayoutParams(titleView.layoutParams) else titleView.layoutParams as LayoutParams
        // Centre gravity makes Toolbar place the view in the middle of the bar rather than after
        // the navigation icon.
        layoutParams.gravity = Gravity.CENTER
        titleView.layoutParams = layoutParams
        titleView.text = title
        titleView.visibility = View.VISIBLE
        // Adds the view only once; later titles reuse the same child.
        if (titleView.parent != this) {
            addView(titleView)
        }
    }

    override fun setTitleMargin(start: Int, top: Int, end: Int, bottom: Int) {
        if (::titleView.isInitialized) {
            // Margins set before the first setTitle reach only Toolbar, not the custom view;
            // reassigning the params makes the view request a new layout.
            var layoutParams = titleView.layoutParams
            if (layoutParams is MarginLayoutParams) {
                layoutParams.setMargins(start, top, end, bottom)
            }
            titleView.layoutParams = layoutParams
        }
        // The base call still runs, so Toolbar's margin getters report the same values.
        super.setTitleMargin(start, top, end, bottom)
    }

    override fun setTitleMarginStart(margin: Int) {
        if (::titleView.isInitialized) {
            // Same pattern as setTitleMargin, for the start side only.
            var layoutParams = titleView.layoutParams
            if (layoutParams is MarginLayoutParams) {
                layoutParams.marginStart = margin
            }
            titleView.layoutParams = layoutParams
        }
        super.setTitleMarginStart(margin)
    }

    override fun setTitleMarginTop(margin: Int) {
        if (::titleView.isInitialized) {
            var layoutParams = titleView.layoutParams
            // Same pattern, top side only.
            if (layoutParams is MarginLayoutParams) {
                layoutParams.topMargin = margin
            }
            titleView.layoutParams = layoutParams
        }
        super.setTitleMarginTop(margin)
    }

    override fun setTitleMarginEnd(margin: Int) {
        if (::titleView.isInitialized) {
            var layoutParams = titleView.layoutParams
            // Same pattern, end side only.
            if (layoutParams is MarginLayoutParams) {
                layoutParams.marginEnd = margin
            }
            titleView.layoutParams = layoutParams
        }
        super.setTitleMarginEnd(margin)
    }

    override fun setTitleMarginBottom(margin: Int) {
        if (::titleView.isInitialized) {
            // Same pattern, bottom side only.
            var layoutParams = titleView.layoutParams
            if (layoutParams is MarginLayoutParams) {
                layoutParams.bottomMargin = margin
            }
            titleView.layoutParams = layoutParams
        }
        super.setTitleMarginBottom(margin)
    }

}
