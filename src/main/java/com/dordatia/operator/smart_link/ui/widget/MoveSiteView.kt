/*
 * Shows up to three levels of selectable lists as columns, each a RecyclerView inside a container
 * that slides and resizes as the user drills down or goes back. Callers pass Link groups to
 * setList, and each group's items feed the ListAdapter of the same column. A click in an adapter
 * reaches this view's handler for that column, which either reports it to the parent listener or
 * reports it to the child listener and animates the next column into the right pane. currentParent
 * records which column is the left pane, and the back button reads it to undo one step. The
 * dividingLine fraction of the view's width sets where the left pane ends in every animation.
 */
package com.dordatia.operator.smart_link.ui.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.dordatia.operator.R
import java.util.LinkedList

/**
 * Columns are indexed 0 to 2, and tvArray, llArray, recyclerViewArray and adapterArray hold the
 * title, container, list and adapter for one column at the same index.
 */
class MoveSiteView : ConstraintLayout {
    /**
     * Receives the column index and item position when a click does not open a further column,
     * because the level limit is reached or the clicked column is already the left pane.
     */
    private var onParentListItemClickListener: ((parentPosition: Int, position: Int) -> Unit)? = null
    /**
     * Receives the column index and item position when a click opens the next column, and for
     * every click in column 2.
     */
    private var onChildListItemClickListener: ((parentPosition: Int, position: Int) -> Unit)? = null
    private var noDataTv: AppCompatTextView? = null
    /**
     * Holds at most three groups, because setList drops any beyond the third.
     */
    private val list = LinkedList<Link>()
    private val tvArray = arrayOf<TextView?>(null, null, null)
    private val llArray = arrayOf<View?>(null, null, null)
    private val recyclerViewArray = arrayOf<RecyclerView?>(null, null, null)
    private val adapterArray = arrayOf(ListAdapter(), ListAdapter(), ListAdapter())
    private var backIv: AppCompatImageView? = null//返回
    /**
     * -1 means only column 0 is shown at full width, 0 means columns 0 and 1 share the view, and 1
     * means column 0 is moved off to the left while columns 1 and 2 share the view.
     */
    private var currentParent = -1
    private var currentChild = -1
    /**
     * Read only by the click handlers of columns 0 and 1; values other than 1 and 2 behave like
     * three levels.
     */
    private var count: Int = 3// 默认为3级
    /**
     * Fraction of this view's width taken by the left pane; with a 1000 px view the left pane is
     * 382 px and the right pane 618 px.
     */
    private var dividingLine = 0.382f
    internal var dividingLineView: View? = null//分界线

    /**
     * Every constructor runs init, so the child views and adapters exist before any setter is
     * called.
     */
    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs)
    }

    /**
     * Returns the internal LinkedList itself, so callers see later changes made by setList and
     * clearList.
     */
    fun getList(): List<Link> {
        return list
    }

    fun setOnParentListItemClickListener(onParentListItemClickListener: ((parentPosition: Int, position: Int) -> Unit)?) {
        this.onParentListItemClickListener = onParentListItemClickListener
    }

    fun setOnChildListItemClickListener(onChildListItemClickListener: ((parentPosition: Int, position: Int) -> Unit)?) {
        this.onChildListItemClickListener = onChildListItemClickListener
    }

    /**
     * Inflates the layout into this view, fills the per-column arrays, attaches each adapter to
     * its RecyclerView and installs the click handling; setList and refreshList depend on these
     * arrays being filled here.
     */
    private fun init(attrs: AttributeSet?) {
        setBackgroundColor(Color.WHITE)
        val root = View.inflate(context, R.layout.move_site_layout, this)
        noDataTv = root.findViewById(R.id.noDataTv)
        recyclerViewArray[0] = root.findViewById(R.id.rv1)
        recyclerViewArray[1] = root.findViewById(R.id.rv2)
        recyclerViewArray[2] = root.findViewById(R.id.rv3)
        tvArray[0] = root.findViewById(com.zeninfor.operator.googleMapChint.R.id.tv1)
        tvArray[1] = root.findViewById(com.zeninfor.operator.googleMapChint.R.id.tv2)
        tvArray[2] = root.findViewById(R.id.tv3)
        llArray[0] = root.findViewById(R.id.ll1)
        llArray[1] = root.findViewById(R.id.ll2)
        llArray[2] = root.findViewById(R.id.ll3)
        dividingLineView = root.findViewById(R.id.dividingLine)
        backIv = root.findViewById(R.id.backIv)
        (0 until recyclerViewArray.size).forEach {
            recyclerViewArray[it]?.adapter = adapterArray[it]
        }
        adapterArray[0].setOnItemClickListener { position: Int ->
            if (count == 1) {
                currentParent = 0
                currentChild = 1
                onParentListItemClickListener?.invoke(0, position)
                return@setOnItemClickListener
            }
            if (currentParent == 0) {
                currentParent = 0
                currentChild = 1
                onParentListItemClickListener?.invoke(0, position)
                return@setOnItemClickListener
            }
            // Otherwise this is the first drill-down from the full-width column 0, so the child
            // listener is told before the layout changes.
            currentParent = 0
            currentChild = 1
            onChildListItemClickListener?.invoke(0, position)
            // Shrinks column 0 over 500 ms from its current width to the left-pane width; with a
            // 1000 px view that is 1000 down to 382.
            llArray[0]?.apply {
                val animation = ViewSizeChangeAnimation(
                    this,
                    width,
                    (this@MoveSiteView.width * dividingLine).toInt()
                )
                setAnimation(animation)
                animation.duration = 500L
                animation.start()
            }
            //显示二级目录
            llArray[1]?.apply {
                visibility = View.VISIBLE
                dividingLineView?.visibility = View.VISIBLE
                //移动分界线到分界位置
                val dividingLineViewX = this@MoveSiteView.width * dividingLine
                dividingLineView?.x = dividingLineViewX
                //改变二级目录宽度
                layoutParams?.apply {
                    width = (this@MoveSiteView.width - dividingLineViewX).toInt()
                }
                requestLayout()
                //动画移动二级目录
                ObjectAnimator.ofFloat(this, "x", this@MoveSiteView.width.toFloat(), dividingLineViewX).apply {
                    addUpdateListener {
                        dividingLineView?.x = it.animatedValue as? Float ?: -10f
                    }
                    duration = 500L
                    start()
                }
            }
            backIv?.visibility = View.VISIBLE
        }
        adapterArray[1].setOnItemClickListener { position: Int ->
            if (count == 2) {
                currentParent = 0
                currentChild = 1
                onParentListItemClickListener?.invoke(1, position)
                return@setOnItemClickListener
            }
            if (currentParent == 1) {
                currentParent = 1
                currentChild = 2
                onParentListItemClickListener?.invoke(1, position)
                return@setOnItemClickListener
            }
            // Otherwise the view shifts one level: column 0 leaves to the left, column 1 becomes
            // the left pane and column 2 opens in the right pane.
            currentParent = 1
            currentChild = 2
            onChildListItemClickListener?.invoke(1, position)
            //一级目录移动到屏幕左外，二级目录移动到左侧
            llArray[0]?.let {
                val widthPX = it.width
                // Moves column 0 from x 0 to minus its own width, so it ends fully outside the
                // left edge.
                ObjectAnimator.ofFloat(it, "x", 0f, -widthPX.toFloat()).apply {
                    duration = 500L
                    start()
                }
            }
            llArray[1]?.let {
                val widthPX = this.width * dividingLine
                //改变目录宽度
                it.layoutParams?.width = widthPX.toInt()
                it.requestLayout()
                ObjectAnimator.ofFloat(it, "x", widthPX, 0f).apply {
                    duration = 500L
                    start()
                }
            }

            //显示三级目录
            llArray[2]?.apply {
                visibility = View.VISIBLE
                val widthPX = this@MoveSiteView.width * dividingLine
                // The divider is placed at once at the dividing line, with no update listener,
                // since column 2 only slides into the right pane.
                dividingLineView?.x = widthPX
                //改变三级目录宽度
                layoutParams?.apply {
                    width = (this@MoveSiteView.width - widthPX).toInt()
                }
                requestLayout()
                val animator = ObjectAnimator.ofFloat(llArray[2], "x", this@MoveSiteView.width.toFloat(), widthPX)
                animator.duration = 500L
                animator.start()
            }
        }
        // Column 2 has no further column, so its clicks change no state and are always reported to
        // the child listener.
        adapterArray[2].setOnItemClickListener { position: Int ->
            onChildListItemClickListener?.invoke(2, position)
        }
        backIv?.apply {
            setOnClickListener {
                // currentParent chooses which drill-down step to undo; any other value leaves the
                // view unchanged.
                when (currentParent) {
                    // Returns to column 0 alone and hides the back button.
                    0 -> {
                        visibility = View.GONE
                        currentParent = -1
                        currentChild = 0
                        // Grows column 0 from its current width back to the full width of this
                        // view.
                        llArray[0]?.apply {
                            val animation = ViewSizeChangeAnimation(
                                this,
                                width,
                                this@MoveSiteView.width
                            )
                            setAnimation(animation)
                            animation.duration = 500L
                            animation.start()
                        }
                        // Column 1 slides from the dividing line past the right edge with the
                        // divider following it, and the divider is hidden once the slide ends;
                        // column 1's own visibility is left as it was.
                        var widthPX = this@MoveSiteView.width * dividingLine
                        llArray[1]?.apply {
                            //动画移动二级目录
                            requestLayout()
                            ObjectAnimator.ofFloat(
                                llArray[1], "x",
                                widthPX,
                                this@MoveSiteView.width.toFloat()
                            ).apply {
                                addUpdateListener {
                                    dividingLineView?.x = it.animatedValue as? Float ?: -10f
                                }
                                addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationStart(animation: Animator) {
                                    }

                                    override fun onAnimationEnd(animation: Animator) {
                                        dividingLineView?.visibility = View.GONE
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                    }

                                    override fun onAnimationRepeat(animation: Animator) {
                                    }
                                })
                                duration = 500L
                                start()
                            }
                        }
                    }
                    // Returns to the two-column state that a click in column 0 produces.
                    1 -> {
                        currentParent = 0
                        currentChild = 1
                        //一级目录和二级目录移动到屏幕中
                        llArray[0]?.let {
                            val widthPX = it.width
                            // Brings column 0 back from minus its width to x 0.
                            ObjectAnimator.ofFloat(it, "x", -widthPX.toFloat(), 0f).apply {
                                duration = 500L
                                start()
                            }
                        }
                        llArray[1]?.let {
                            val widthPX = this@MoveSiteView.width * dividingLine
                            //改变目录宽度
                            it.layoutParams?.width = this@MoveSiteView.width - widthPX.toInt()
                            it.requestLayout()
                            ObjectAnimator.ofFloat(it, "x", 0f, widthPX).apply {
                                duration = 500L
                                start()
                            }
                        }
                        //三级目录移动到屏幕右外
                        llArray[2]?.let {
                            // Column 2 is kept visible and slides from the dividing line to the
                            // right edge, leaving it outside the view.
                            it.visibility = View.VISIBLE
                            val widthPX = this@MoveSiteView.width * dividingLine
                            it.layoutParams?.apply {
                                width = (this@MoveSiteView.width - widthPX).toInt()
                            }
                            it.requestLayout()
                            ObjectAnimator.ofFloat(
                                llArray[2], "x",
                                widthPX,
                                this@MoveSiteView.width.toFloat()
                            ).apply {
                                duration = 500L
                                start()
                            }
                        }
                    }
                }
            }
        }
    }

    fun setCount(count: Int) {
        this.count = count
    }

    /**
     * Copies at most the first three groups, then fills each column's adapter and title, refreshes
     * it and updates visibility from the view state.
     */
    fun setList(list: List<Link>?) {
        this.list.clear()
        list?.let { initList ->
            if (initList.size > 3) {
                this.list.addAll(initList.subList(0, 3))
            } else {
                this.list.addAll(initList)
            }
        }
        (0 until this.list.size).forEach {
            adapterArray.getOrNull(it)?.setList(this.list[it].linkListItemList)
            tvArray.getOrNull(it)?.text = this.list[it].name
            refreshList(it)
        }
        // Only null input shows the no-data text; an empty non-null list hides it.
        noDataTv?.visibility =
            if (list == null) View.VISIBLE
            else View.GONE
        // Null input hides every column, the divider and the back button, but leaves currentParent
        // and currentChild unchanged.
        if (list == null) {
            dividingLineView?.visibility = View.GONE
            backIv?.visibility = View.GONE
            llArray.forEach {
                it?.visibility = View.GONE
            }
        } else {
            // The reset to column 0 alone happens only when both currentParent and currentChild
            // are outside 0 to 2, as in the initial -1 and -1 state; otherwise the current layout
            // is kept and the back button is shown.
            if (currentParent < 0 || currentParent > recyclerViewArray.size - 1) {
                if (currentChild < 0 || currentChild > recyclerViewArray.size - 1) {
                    llArray.getOrNull(0)?.visibility = View.VISIBLE
                    currentChild = 0
                    backIv?.visibility = View.GONE
                    dividingLineView?.visibility = View.GONE
                    return
                }
            }
            backIv?.visibility = View.VISIBLE
        }
    }

    /**
     * Clears the items of each given column both in the stored Link and in its adapter; positions
     * outside 0 to 2 are skipped because each lookup uses getOrNull.
     */
    fun clearList(vararg listPositions: Int) {
        listPositions.forEach {
            getList().getOrNull(it)?.linkListItemList = null
            adapterArray.getOrNull(it)?.setList(null)
            refreshList(it)
        }
    }

    /**
     * Saves the layout manager's state before notifyDataSetChanged and restores it after, so that
     * scroll position survives a full rebind.
     */
    private fun refreshList(index: Int) {
        val adapter = adapterArray.getOrNull(index)
        val recyclerView = recyclerViewArray.getOrNull(index)
        recyclerView?.let {
            val savedState = it.layoutManager?.onSaveInstanceState()
            adapter?.notifyDataSetChanged()
            it.layoutManager?.onRestoreInstanceState(savedState)
        }
    }

    /**
     * Each row is a single TextView built in code and tagged, so onBindViewHolder can find it
     * inside the item view.
     */
    class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var data = listOf<LinkListItem>()
        private var onItemClickListener: ((position: Int) -> Unit)? = null
        var recyclerView: RecyclerView? = null
        /**
         * -1 means no selection is recorded; selectItem and the binding of a selected row both
         * update it.
         */
        var currentSelectedItemPosition = -1

        /**
         * Keeps only the last item flagged selected and clears earlier flags on the caller's
         * objects; with flags at indexes 1 and 4, only index 4 stays selected. It does not notify
         * the RecyclerView, which refreshList does afterwards.
         */
        fun setList(list: List<LinkListItem>?) {
            data = list ?: listOf()
            val lastSelectIndex = data.indexOfLast {
                it.selected
            }
            if (lastSelectIndex > 0) {
                (0 until lastSelectIndex).forEach {
                    data.getOrNull(it)?.selected = false
                }
            }
        }

        /**
         * Clears and redraws the previously recorded row before flagging and redrawing the new
         * one, so at most one row drawn by selectItem appears selected.
         */
        private fun selectItem(position: Int) {
            //删除上次选中项目selected
            if (currentSelectedItemPosition >= 0) {
                data.getOrNull(currentSelectedItemPosition)?.selected = false
                notifyItemChanged(currentSelectedItemPosition)
            }
            //记录选择项目并显示selected
            data.getOrNull(position)?.selected = true
            notifyItemChanged(position)
            currentSelectedItemPosition = position
        }

        fun setOnItemClickListener(onItemClickListener: ((position: Int) -> Unit)?) {
            this.onItemClickListener = onItemClickListener
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val textView = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                tag = TEXTVIEW_TAG
                // The padding is given in pixels, so its visual size varies with screen density.
                setPadding(32, 32, 32, 32)
            }
            return object : RecyclerView.ViewHolder(textView) {
            }
        }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            this.recyclerView = recyclerView
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            this.recyclerView = null
        }

        /**
         * A selected row scrolls its text as a marquee, which needs the focus requests below, and
         * is drawn white on gray; other rows end with an ellipsis and gray text on a clear
         * background. Every branch sets all of these properties because row views are reused.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.findViewWithTag<TextView>(TEXTVIEW_TAG)?.let { itemViewTV ->
                val linkListItem = data.getOrNull(position)
                itemViewTV.text = linkListItem?.name ?: ""
                //文字超出显示方式
                if (linkListItem?.selected == true) {
                    itemViewTV.apply {
                        setHorizontallyScrolling(true)
                        setSingleLine()
                        ellipsize = TextUtils.TruncateAt.MARQUEE//不断重复首尾相连滚动
                        isFocusableInTouchMode = true
                        marqueeRepeatLimit = -1
                        isFocusable = true
                        requestFocus()
                        requestFocusFromTouch()
                    }
                    //记录选择项
                    currentSelectedItemPosition = holder.adapterPosition
                    //设置点击颜色
                    itemViewTV.setBackgroundColor(Color.GRAY)
                    itemViewTV.setTextColor(Color.WHITE)
                } else {
                    itemViewTV.apply {
                        ellipsize = TextUtils.TruncateAt.END
                        isFocusable = false
                        isFocusableInTouchMode = false
                        marqueeRepeatLimit = 0
                        setTextColor(Color.GRAY)
                    }
                    //取消设置点击颜色
                    itemViewTV.setBackgroundColor(Color.TRANSPARENT)
                }

                // Reads adapterPosition when the click happens rather than the bound position, so
                // a row reports where it currently sits in the adapter.
                itemViewTV.setOnClickListener {
                    selectItem(holder.adapterPosition)
                    onItemClickListener?.invoke(holder.adapterPosition)
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        companion object {
            private const val TEXTVIEW_TAG = "TEXTVIEW_TAG"
        }
    }

    //model
    data class LinkListItem(val key: String, val name: String, var selected: Boolean)
    data class Link(
        val key: String,
        val name: String,
        var linkListItemList: List<LinkListItem>?
    )

    /**
     * Changes the view's layout width linearly from initialWidth to targetWidth; from 1000 to 382,
     * an interpolated time of 0.5 gives 1000 - 309 = 691. The x captured at construction is
     * applied again on every frame, so the left edge stays in place while the width changes.
     */
    class ViewSizeChangeAnimation(
        var view: View,
        initialWidth: Int,
        targetWidth: Int
    ) : Animation() {
        var targetWidth: Int = 0
        var initialWidth: Int = 0
        private val x: Float

        init {
            x = view.x
            this.targetWidth = targetWidth
            this.initialWidth = initialWidth
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            val width = initialWidth + ((targetWidth - initialWidth) * interpolatedTime).toInt()
            view.layoutParams.width = width
            view.x = x
            view.requestLayout()
        }

        /**
         * Reports that the animation changes the view's bounds, since each frame sets a new layout
         * width and requests layout.
         */
        override fun willChangeBounds(): Boolean {
            return true
        }
    }

}
