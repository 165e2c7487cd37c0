/*
 * Shows a list of Link entries as one or two side-by-side columns. Each column is a ViewPager2
 * whose pages show a Link title above a RecyclerView of its LinkListItem rows. setList picks the
 * layout from the list size (nothing, one start column, or a start and an end column) and resizes
 * aView with ViewSizeChangeAnimation when switching between one and two columns. Swiping is turned
 * off, so the code moves pages itself, mostly through setCurrentItem, which fake-drags a pager
 * over a timed animation. Each ViewPagerAdapter caches one ListAdapter per page, so the back
 * button can read row selections and restore them when it steps both pagers one page back.
 */
package com.dordatia.operator.smart_link.ui.widget

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.dordatia.operator.R
import com.google.android.material.tabs.TabLayout

import java.util.ArrayList
import java.util.LinkedList

class LinkListView : ConstraintLayout {

    /**
     * True while a single column is shown. setList clears it when it shows two columns, and the
     * back button sets it again on page 0. It decides which listener gets start-column row clicks
     * and whether a two-entry list takes the animated branch of setList.
     */
    private var onlyParent = true
    private var startViewPagerAdapter: ViewPagerAdapter = ViewPagerAdapter()
    private var endViewPagerAdapter: ViewPagerAdapter = ViewPagerAdapter()
    /**
     * Both listeners receive the pager page index and the row index within that page's list.
     */
    private var onChildListItemClickListener: ((viewPagerItemPosition: Int, itemPosition: Int) -> Unit)? = null
    private var onParentListItemClickListener: ((viewPagerItemPosition: Int, itemPosition: Int) -> Unit)? = null
    private var backIv: AppCompatImageView? = null
    private var startViewPager2: ViewPager2? = null
    private var endViewPager2: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    private var dividingLine: View? = null
    private var aView: View? = null
    /**
     * Holds the last non-null list passed to setList; setData does not write to it.
     */
    var data: List<Link>? = null

    fun setOnParentListItemClickListener(onParentListItemClickListener: ((viewPagerItemPosition: Int, itemPosition: Int) -> Unit)?) {
        this.onParentListItemClickListener = onParentListItemClickListener
    }

    fun setOnChildListItemClickListener(onChildListItemClickListener: ((viewPagerItemPosition: Int, itemPosition: Int) -> Unit)?) {
        this.onChildListItemClickListener = onChildListItemClickListener
    }

    /**
     * Moves the start pager to page item with a 500 ms fake-drag scroll, and does nothing while
     * the pager is null.
     */
    fun setParentItem(item: Int) {
        startViewPager2?.let {
            setCurrentItem(it, item, 500)
        }
    }

    fun setChildItem(item: Int) {
        endViewPager2?.let {
            setCurrentItem(it, item, 500)
        }
    }

    @JvmOverloads
    constructor(context: Context) : super(context) {
        init(null)
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    @JvmOverloads
    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // Inflates the layout into this view, then looks up child views; each lookup may give
        // null, and later code reaches them only through safe calls.
        View.inflate(context, R.layout.link_list_layout, this).apply {
            setBackgroundColor(Color.WHITE)
            aView = findViewById(R.id.view)
            tabLayout = findViewById(com.zeninfor.operator.googleMapChint.R.id.tabLayout)
            dividingLine = findViewById(R.id.dividingLine)

            startViewPager2 = findViewById<ViewPager2?>(R.id.vp1)?.apply {
                offscreenPageLimit = 1
                // With swiping off, pages change only when this class sets them.
                isUserInputEnabled = false
                adapter = startViewPagerAdapter

                backIv = this@LinkListView.findViewById(R.id.backIv)
                backIv?.setOnClickListener {
                    // On the first start page, back returns to one-column mode: it hides itself
                    // and posts a 300 ms animation that widens aView from its current width to
                    // this view's full width.
                    if(currentItem == 0) {
                        setBackViewVisibility(false)
                        onlyParent = true
                        aView?.let {
                            it.visibility = View.VISIBLE
                            this@LinkListView.post {
                                ViewSizeChangeAnimation(it, it.width, this@LinkListView.width).apply {
                                    duration = 300
                                }.let{animation ->
                                    it.startAnimation(animation)
                                }
                            }
                        }
                    }
                    else {
                        // Otherwise both pagers step back one page. The end pager's previous page
                        // gets the row that is selected on the start pager's current page, read
                        // before the start pager is moved.
                        endViewPager2?.let {vp2 ->
                            val item = vp2.currentItem - 1
                            endViewPagerAdapter.setListSelectedPosition(item, startViewPagerAdapter.getListSelectedPosition(currentItem))
                            setCurrentItem(vp2, item, 500)
                        }

                        val item = currentItem - 1
                        // The start pager's previous page reselects its own stored row, which also
                        // scrolls that row into view; a page with no stored selection (-1) is left
                        // alone.
                        startViewPagerAdapter.setListSelectedPosition(item, startViewPagerAdapter.getListSelectedPosition(item))
                        setCurrentItem(this, item, 500)
                    }
                }

                // In one-column mode, start-column clicks go to the child listener; in two-column
                // mode they go to the parent listener.
                startViewPagerAdapter.setOnItemClickListener { viewPagerItemPosition, itemPosition ->
                    if (onlyParent)
                        onChildListItemClickListener?.invoke(viewPagerItemPosition, itemPosition)
                    else
                        onParentListItemClickListener?.invoke(viewPagerItemPosition, itemPosition)
                }
            }

            endViewPager2 = findViewById<ViewPager2?>(R.id.vp2)?.apply {
                offscreenPageLimit = 1
                isUserInputEnabled = false
                adapter = endViewPagerAdapter

                // End-column clicks always go to the child listener.
                endViewPagerAdapter.setOnItemClickListener { viewPagerItemPosition, itemPosition ->
                    onChildListItemClickListener?.invoke(viewPagerItemPosition, itemPosition)
                }
            }
        }
    }

    // Scrolls the pager with a fake drag so the page change duration can be controlled
    private fun setCurrentItem(
        pager: ViewPager2,
        item: Int, duration: Long,
        interpolator: TimeInterpolator = AccelerateDecelerateInterpolator(),
        pagePxWidth: Int = pager.width,
        onAnimationEnd: () -> Unit = {}
    ) {
        // The distance is one page width per page moved, e.g. width 1080 from page 3 to page 1
        // gives -2160. With zero width, or with item equal to the current page, the distance is 0
        // and the pager stays put.
        val pxToDrag: Int = pagePxWidth * (item - pager.currentItem)
        var previousValue = 0
        ValueAnimator.ofInt(0, pxToDrag).apply {
            // Each frame drags only by the change since the last frame. The value is negated
            // because ViewPager2 moves to later pages on negative drag offsets, e.g. values 0,
            // 400, 1080 give drags of -400 and then -680.
            addUpdateListener { valueAnimator ->
                val currentValue = valueAnimator.animatedValue as Int
                val currentPxToDrag = (currentValue - previousValue).toFloat()
                pager.fakeDragBy(-currentPxToDrag)
                previousValue = currentValue
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // beginFakeDrag has to run before any fakeDragBy call, and the start callback
                    // comes before the first update.
                    pager.beginFakeDrag()
                }

                override fun onAnimationEnd(animation: Animator) {
                    // endFakeDrag releases the drag so the pager settles on a page, and then the
                    // caller's callback runs.
                    pager.endFakeDrag()
                    onAnimationEnd()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }.apply {
            this.interpolator = interpolator
            this.duration = duration
            start()
        }
    }

    fun setData(position: Int, data: Link) {
        // position is a page index shared by both pagers. Each adapter replaces and rebinds that
        // page only if it has one, so a position out of range is ignored.
        if (position >= 0 && position <= startViewPagerAdapter.data.size - 1) {
            startViewPagerAdapter.data[position] = data
            startViewPagerAdapter.notifyItemChanged(position)
        }

        if (position >= 0 && position <= endViewPagerAdapter.data.size - 1) {
            endViewPagerAdapter.data[position] = data
            endViewPagerAdapter.notifyItemChanged(position)
        }
    }

    fun setList(data: List<Link>?, parentItem: Int = 0, childItem: Int = 1) {
        // A null list leaves the view unchanged, while an empty list hides both columns, the
        // divider and the back button.
        if (data == null)
            return

        this.data = data
        if (data.isEmpty()) {
            setBackViewVisibility(false)

            startViewPager2?.visibility = View.GONE
            endViewPager2?.visibility = View.GONE
            dividingLine?.visibility = View.GONE
        }
        else if (data.size == 1) {
            setBackViewVisibility(false)
            onlyParent = true
            startViewPager2?.visibility = View.VISIBLE
            endViewPager2?.visibility = View.GONE
            dividingLine?.visibility = View.GONE
            startViewPagerAdapter.setList(data)
        }
        else if (data.size == 2 && onlyParent) {
            setBackViewVisibility(true)
            onlyParent = false
            // The start pager shows data[0], also on a first call or after an empty list.
            startViewPagerAdapter.setList(data.subList(0, 1))
            startViewPager2?.visibility = View.VISIBLE
            // At first the end pager holds only data[1], so its page 0 shows that entry while
            // aView shrinks.
            endViewPagerAdapter.setList(data.subList(1, 2))
            endViewPager2?.visibility = View.VISIBLE
            aView?.let {parent ->
                parent.visibility = View.VISIBLE
                post {
                    // Shrinks aView from this view's width to 38.2% of it over 200 ms, e.g. 1080
                    // to 412. When it ends, the end pager gets the whole list and jumps without
                    // animation to childItem. childItem defaults to 1, which shows data[1] again.
                    ViewSizeChangeAnimation(parent, this.width, (this.width * 0.382f).toInt()).apply {
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {}

                            override fun onAnimationEnd(animation: Animation?) {
                                endViewPagerAdapter.setList(data)
                                endViewPager2?.setCurrentItem(childItem, false)
                            }

                            override fun onAnimationRepeat(animation: Animation?) {}
                        })
                        duration = 200
                    }.let {animation ->
                        parent.startAnimation(animation)
                    }
                }
            }
            dividingLine?.visibility = View.VISIBLE
        }
        else {
            setBackViewVisibility(true)
            onlyParent = false
            dividingLine?.visibility = View.VISIBLE
            // When the page count stays the same, only the pages at parentItem and childItem are
            // rebound, and other pages keep their old bound content until they are rebound for
            // some other reason. A changed count rebinds every page, so the pager learns it.
            startViewPagerAdapter.setList(data, startViewPagerAdapter.itemCount != data.size)
            startViewPagerAdapter.notifyItemChanged(parentItem)
            startViewPagerAdapter.notifyItemChanged(childItem)
            endViewPagerAdapter.setList(data, endViewPagerAdapter.itemCount != data.size)
            endViewPagerAdapter.notifyItemChanged(parentItem)
            endViewPagerAdapter.notifyItemChanged(childItem)

            startViewPager2?.apply {
                visibility = View.VISIBLE
                // The scroll is posted, so it runs after this call returns and reads the pager's
                // width at that time.
                post {
                    setCurrentItem(this, parentItem, 500)
                }
            }

            endViewPager2?.apply {
                visibility = View.VISIBLE
                post {
                    setCurrentItem(this, childItem, 500)
                }
            }
        }
    }

    private fun setBackViewVisibility(visibility: Boolean) {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        backIv?.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Animates only the width of view: each frame it rewrites the layout params and requests a new
     * layout.
     */
    class ViewSizeChangeAnimation(
        var view: View, var initialWidth: Int, var targetWidth: Int) : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            // Width changes linearly with interpolatedTime, e.g. from 1080 to 412 at 0.5 gives
            // diff -334 and width 746.
            val diffWidth = ((targetWidth - initialWidth) * interpolatedTime).toInt()
            val newWidth = initialWidth + diffWidth
            view.layoutParams.width = newWidth
            view.requestLayout()
        }

        /**
         * Reports that bounds change, since the view is resized.
         */
        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    /**
     * Pager adapter in which each page shows one Link: its name as the title and its rows in an
     * inner ListAdapter.
     */
    class ViewPagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var onBackViewClickListener: View.OnClickListener? = null
        private var onItemClickListener: ((
            viewPagerItemPosition: Int,
            itemPosition: Int
        ) -> Unit)? = null

        /**
         * Page data; setList and setData change its contents in place.
         */
        var data: MutableList<Link> = LinkedList()

        /**
         * Inner list adapters are cached by page position and never removed. A page rebound at the
         * same position reuses the adapter, whose currentSelectedItemPosition is then taken again
         * from the selected row of the page's list.
         */
        private var adapterList = SparseArray<ListAdapter>()

        /**
         * Copies the given entries into data, and a null list empties it. A caller that passes
         * false has to notify the changed pages itself, as LinkListView.setList does.
         */
        fun setList(data: List<Link>?, notifyDataSetChanged: Boolean = true) {
            this.data.clear()
            data?.let { 
                this.data.addAll(it) 
            }
            
            if (notifyDataSetChanged) 
                notifyDataSetChanged()
        }

        fun setOnItemClickListener(onItemClickListener: ((
            viewPagerItemPosition: Int,
            itemPosition: Int
        ) -> Unit)?) {
            this.onItemClickListener = onItemClickListener
        }

        /**
         * Restores a row selection on a page's cached list. It does nothing for a negative row,
         * for a page never bound, or when the list adapter has no attached RecyclerView with a
         * layout manager. A row from the first completely visible row up to, but not including,
         * the last one is scrolled to plainly; any other row is placed at the top, and then the
         * row is selected.
         */
        fun setListSelectedPosition(viewPager2ItemPosition: Int, listPosition: Int) {
            if (listPosition < 0) return

            adapterList[viewPager2ItemPosition]?.apply { 
                recyclerView?.layoutManager?.let {
                    when(it) {
                        is LinearLayoutManager -> {
                            val firstVisibleItem = it.findFirstCompletelyVisibleItemPosition()
                            if(listPosition < it.findLastCompletelyVisibleItemPosition() && firstVisibleItem <= listPosition)
                                recyclerView?.scrollToPosition(listPosition)
                            else
                                it.scrollToPositionWithOffset(listPosition, 0)
                        }
                    }

                    selectItem(listPosition)
                }
            }
        }

        fun getListSelectedPosition(viewPager2ItemPosition: Int): Int {
            // Gives -1 when the page was never bound or nothing is selected there.
            return adapterList[viewPager2ItemPosition]?.currentSelectedItemPosition ?: -1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Pages match the parent in both directions, as ViewPager2 requires full-size pages.
            val itemView = View.inflate(parent.context, R.layout.link_layout, null).apply { 
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            return object : RecyclerView.ViewHolder(itemView) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = data.getOrNull(position)
            val recyclerView = holder.itemView.findViewById<RecyclerView>(com.zeninfor.operator.googleMapChint.R.id.recyclerView)

            // Rebinding a position reuses its cached adapter, which replaces its rows and works
            // out the selection again from their flags.
            val listAdapter = adapterList[position] ?: ListAdapter().apply {
                adapterList.put(position, this)
            }

            listAdapter.setList(item?.linkListItemList)
            // The click reports holder.adapterPosition as read at click time, not the position it
            // was bound at.
            listAdapter.setOnItemClickListener { itemPosition ->
                onItemClickListener?.invoke(holder.adapterPosition, itemPosition)
            }

            recyclerView?.adapter = listAdapter
            holder.itemView.findViewById<AppCompatTextView>(com.zeninfor.operator.googleMapChint.R.id.titleTv).text = item?.name
        }

        override fun getItemCount() = data.size

        /**
         * Row adapter for one page. Rows are centred one-line TextViews, and
         * currentSelectedItemPosition tracks at most one selected row.
         */
        class ListAdapter(private val isParent: Boolean = false) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            companion object {private const val TEXTVIEW_TAG = "TEXTVIEW_TAG"}

            private var onItemClickListener: ((itemPosition: Int) -> Unit)? = null
            /**
             * Set while attached, so setListSelectedPosition can reach the layout manager.
             */
            var recyclerView: RecyclerView? = null
            /**
             * Keeps the caller's list itself, so selected flags written here change the
             * LinkListItem objects inside the Link entries.
             */
            private var data: List<LinkListItem> = ArrayList()

            /**
             * -1 means no row is selected.
             */
            var currentSelectedItemPosition = -1

            fun setList(list: List<LinkListItem>?) {
                data = list ?: listOf()

                // Only the last selected item stays selected
                val count = data.indexOfLast { it.selected }

                // indexOfLast gives -1 when nothing is selected. For example, flags true, false,
                // true, false give 2, and row 0 is cleared.
                if (count > 0)
                    for (i in 0 until count)
                        data.getOrNull(i)?.selected = false
                currentSelectedItemPosition = count

                notifyDataSetChanged()
            }

            /**
             * Clears the previous row's flag, then sets the new one, and both rows are rebound;
             * selecting the current row again leaves it selected.
             */
            fun selectItem(itemPosition: Int) {
                if (currentSelectedItemPosition >= 0) {
                    data.getOrNull(currentSelectedItemPosition)?.selected = false
                    notifyItemChanged(currentSelectedItemPosition)
                }

                data.getOrNull(itemPosition)?.selected = true
                notifyItemChanged(itemPosition)

                currentSelectedItemPosition = itemPosition
            }

            fun setOnItemClickListener(onItemClickListener: ((itemPosition: Int) -> Unit)?) {
                this.onItemClickListener = onItemClickListener
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val textView = TextView(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    tag = TEXTVIEW_TAG
                    // Padding values are in pixels.
                    setPadding(32,32,32,32)
                }
                return object : RecyclerView.ViewHolder(textView) {}
            }

            override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
                super.onAttachedToRecyclerView(recyclerView)
                this.recyclerView = recyclerView
            }

            override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
                super.onDetachedFromRecyclerView(recyclerView)
                this.recyclerView = null
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // The row view is found by the tag set in onCreateViewHolder.
                holder.itemView.findViewWithTag<TextView?>(TEXTVIEW_TAG)?.let { titleTv ->
                    val item = data.getOrNull(position)
                    titleTv.text = item?.name ?: ""
                    if (item?.selected == true) {
                        // A selected parent row scrolls its text as an endless marquee, which
                        // needs the view to be focused.
                        if (isParent) {
                            titleTv.setHorizontallyScrolling(true)
                            titleTv.setSingleLine()
                            titleTv.ellipsize = TextUtils.TruncateAt.MARQUEE
                            titleTv.isFocusableInTouchMode = true
                            titleTv.marqueeRepeatLimit = -1
                            titleTv.isFocusable = true
                            titleTv.requestFocus()
                            titleTv.requestFocusFromTouch()
                        }
                        // This records the selection found while binding, as setList does for the
                        // list it is given.
                        currentSelectedItemPosition = holder.adapterPosition

                        titleTv.setBackgroundColor(Color.GRAY)

                        titleTv.setTextColor(Color.WHITE)
                    }
                    else {
                        // An unselected parent row drops the marquee and its focusability, so only
                        // the selected row scrolls.
                        if (isParent) {
                            titleTv.ellipsize = TextUtils.TruncateAt.END
                            titleTv.isFocusable = false
                            titleTv.isFocusableInTouchMode = false
                            titleTv.marqueeRepeatLimit = 0
                        }

                        // Unselected rows use the inverse colours of a selected row.
                        titleTv.setTextColor(Color.GRAY)
                        titleTv.setBackgroundColor(Color.WHITE)
                    }

                    // Clicking selects the row before reporting it, so the listener already sees
                    // the updated currentSelectedItemPosition.
                    titleTv.setOnClickListener{
                        selectItem(holder.adapterPosition)
                        onItemClickListener?.invoke(holder.adapterPosition)
                    }
                }
            }

            override fun getItemCount() = data.size
        }
    }

    /**
     * Each Link is one page. linkListItemList holds that page's rows and may be null, which shows
     * as an empty list.
     */
    data class Link(val key: String, val name: String, var linkListItemList: List<LinkListItem>?)

    /**
     * ListAdapter changes selected in place.
     */
    data class LinkListItem(val key: String, val name: String, var selected: Boolean)
}
