/*
 * Shows a fixed list of strings as check boxes laid out in wrapping rows by a
 * FlexboxLayoutManager, and removes an entry when its box is tapped. initView configures the
 * layout manager, attaches it to the RecyclerView and then gives the adapter its data. The adapter
 * binds each string and sets per-item flex parameters.
 */
package com.dordatia.operator.mvp.assets_management.homepage

import android.os.Bundle
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

class FlexBoxActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flexbox)
        initView()
    }

    class FlexBoxListAdapter :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.search_history_tv) {
        /**
         * Called for each bound row, including recycled ones, so the text, layout params and click
         * listener are set again every time.
         */
        override fun convert(holder: BaseViewHolder, item: String) {
            val checkBox = holder.getView<CheckBox>(R.id.checkbox)
            checkBox.text = item
            val layoutParams = checkBox.layoutParams
            // The params are of this type only when the RecyclerView uses FlexboxLayoutManager, as
            // set up in initView. With any other manager the flex settings are skipped.
            if (layoutParams is FlexboxLayoutManager.LayoutParams) {
                // A grow of 1 lets the boxes in a line share its leftover width. FLEX_END places
                // each box at the end of its line's cross axis.
                layoutParams.flexGrow = 1.0f;
                layoutParams.alignSelf = AlignItems.FLEX_END
            }
            checkBox.setOnClickListener {
                // Removes the tapped string from the adapter's data along with its row, so the
                // remaining items reflow into the rows.
                remove(item)
            }
        }
    }

    private fun initView() {
        val dataList = arrayListOf(
            "The advantage of using",
            "is that it recycles the views that",
            "go",
            "off the",
            "screen for reuse",
            "for the views that are",
            "appearing as the user scrolls",
            "instead of inflating every",
            " individual view",
            "which consumes much less memory especially when the number of items contained in",
            "the Flexbox container is large.",
            "Due to some characteristic",
            "of RecyclerView,",
            "some Flexbox attributes",
            "are ",
            "not available",
            "FlexboxLayout是一个Android平",
            "台上与CSS的,",
            "Flexible box",
            "布局模块 ",
            "有相似功能的库",
            "Flexbox 是CSS 的一种布局方案",
            "可以简单、快捷的实现复杂布局",
            "FlexboxLayout可以理解成一个高级版的LinearLayout，因为两个布局都把子view按顺序排列。两者之间最大的差别在于",
            "FlexboxLayout ",
            "具有换行的特性。"
        )
        val layoutManager =
            FlexboxLayoutManager(this)
        //设置主轴排列方式
        layoutManager.flexDirection = FlexDirection.ROW;
        //设置子项排列方式
        layoutManager.justifyContent =  JustifyContent.FLEX_START
        // Items that do not fit on the current row move to a new row instead of being squeezed
        // onto one line.
        layoutManager.flexWrap =FlexWrap.WRAP

        findViewById<RecyclerView>(R.id.rv_homepage).layoutManager =
            layoutManager

        val flexBoxListAdapter =
            FlexBoxListAdapter()
        // The data is filled in before the adapter is attached, so the first layout already has
        // every entry.
        flexBoxListAdapter.setList(dataList)
        findViewById<RecyclerView>(R.id.rv_homepage).adapter =
            flexBoxListAdapter
    }

}
