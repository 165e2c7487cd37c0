/*
 * Shows four lists of links side by side in a constraint layout and animates their widths and
 * scroll offsets when a parent or child list is shown or hidden. All four lists share one
 * ListAdapter, but each has its own layout manager. The order of the array decides which list is
 * treated as the parent (slot 1) and which as the child (slot 2), and swipeBack and slideForward
 * rotate that order. setCurrentParentAndChild is the public entry point: it checks the requested
 * parent and child against currentParent, currentChild and the data indices, then calls the hide
 * or show methods that start the animations.
 */
package com.dordatia.operator.smart_link.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Scroller
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class NewLinkListView : ConstraintLayout {

  data class LinkListItem(
      val key: String,
      val name: String,
      var selected: Boolean
  )

  data class Link(
      val key: String,
      val name: String,
      var linkListItemList: List<LinkListItem>?
  )

  constructor(context: Context) : super(context) {
    init(null)
  }

  constructor(
      context: Context,
      attrs: AttributeSet?
  ) : super(context, attrs) {
    init(attrs)
  }

  constructor(
      context: Context,
      attrs: AttributeSet?,
      defStyleAttr: Int
  ) : super(context, attrs, defStyleAttr) {
    init(attrs)
  }

  /**
   * Property initializers run before any constructor body, so this array already exists when init
   * fills it. Slot 1 is animated as the parent list and slot 2 as the child list.
   */
  private val recyclerViewArray: Array<RecyclerView?> = arrayOfNulls(4)

  private var data: List<Link> = emptyList()
  private var recyclerViewStateList: List<Parcelable> = emptyList()

  private var currentParent: Int? = null
  private var currentChild: Int? = null // null means no child list

  private var dividingLine: Double = 0.382

  private fun init(attrs: AttributeSet?) {
    // This list is never added to the layout; it only supplies the one adapter instance that all
    // four lists share.
    val prototypeRecyclerView = RecyclerView(context)
    prototypeRecyclerView.adapter = ListAdapter()

    recyclerViewArray.withIndex().forEach { (index, _) ->
      val recyclerView = recyclerViewArray[index] ?: RecyclerView(context)
      recyclerView.adapter = prototypeRecyclerView.adapter
      // A layout manager serves one list only, so each list gets its own.
      recyclerView.layoutManager = LinearLayoutManager(context)
      recyclerViewArray[index] = recyclerView
      addView(recyclerView)
    }
  }

  private fun refreshList(listPosition: Int) {
    // Saving the layout manager state before notifyDataSetChanged and restoring it afterwards
    // keeps this list's scroll position while its rows are rebound.
    val listState = recyclerViewArray[listPosition]?.layoutManager?.onSaveInstanceState()
    recyclerViewArray[listPosition]?.adapter?.notifyDataSetChanged()
    recyclerViewArray[listPosition]?.layoutManager?.onRestoreInstanceState(listState)
  }

  private fun showChild(child: Int) {
    // Nothing happens unless a child list is current, its index is valid and the request differs
    // from it. Example: with currentChild 1 and currentParent 2, child 2 widens slot 1 from its
    // width to this view's width; with currentParent 0 nothing changes.
    if (child == currentChild || currentChild == null || !data.indices.contains(currentChild!!)) {
      return
    } else if (currentParent != null && child == currentParent!!) {
      if (currentParent!! > 0) {
        recyclerViewArray[1]?.let {
          it.startAnimation(ViewSizeChangeAnimation(it, it.width, this.width))
        }
      }
    }
  }

  private fun swipeBack() {
    // Rotates the slots one step toward the end, with the last list wrapping to slot 0: [A, B, C,
    // D] becomes [D, A, B, C]. Only the array order changes; the views keep their places in the
    // layout.
    val helperView = recyclerViewArray.last()

    // shift recycler view array up, starting from the last one
    for (index in recyclerViewArray.lastIndex downTo 1) {
      recyclerViewArray[index] = recyclerViewArray[index - 1]
    }
    recyclerViewArray[0] = helperView
  }

  private fun slideForward() {
    // Rotates the other way, with the first list wrapping to the last slot: [A, B, C, D] becomes
    // [B, C, D, A].
    val helperView = recyclerViewArray.first()

    // shift recycler view array down, starting from the first one
    for (index in 0 until recyclerViewArray.lastIndex) {
      recyclerViewArray[index] = recyclerViewArray[index + 1]
    }
    recyclerViewArray[recyclerViewArray.lastIndex] = helperView
  }

  fun setCurrentParentAndChild(parent: Int?, child: Int?) {
    // hide the parent list
    if ((parent != null || child != null) && parent == null && child != null) {
      hideParentList()
    }

    when(child) {
      null -> {
        // hide child list
        if (currentChild != null && data.indices.contains(currentChild!!)) {
          hideChildList()
          currentChild = null
        }
      }

      else -> {
        // A null currentParent or currentChild counts as outside data.indices, so nothing is shown
        // until both hold valid positions.
        if (currentParent in data.indices && currentChild in data.indices) {
          showChild(child)
        }
      }
    }
  }

  private fun hideChildList() {
    recyclerViewArray[2]?.let {
      // Sets the child list's scrollX on each frame, moving from its own width to this view's
      // width. If the animated value is not an Int, the end value is used instead.
      val valueAnimator = ValueAnimator.ofInt(it.width, this.width)
      valueAnimator.addUpdateListener { valueAnimator ->
        val value = valueAnimator.animatedValue as? Int
        it.scrollTo(value ?: this.width, it.scrollY)
      }
      valueAnimator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {}

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
      })
      valueAnimator.start()
    }

    // The parent list then grows to the full width of this view.
    recyclerViewArray[1]?.let {
      it.startAnimation(ViewSizeChangeAnimation(it, it.width, this.width))
    }
  }

  private fun hideParentList() {
    recyclerViewArray[1]?.let {
      // Moves the parent list's scrollX from 0 to minus its width, offsetting its content by one
      // full width.
      val valueAnimator = ValueAnimator.ofInt(0, -it.width)
      valueAnimator.addUpdateListener { valueAnimator ->
        val value = valueAnimator.animatedValue as? Int
        it.scrollTo(value ?: -it.width, it.scrollY)
      }
      valueAnimator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {}

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
      })
      valueAnimator.start()
    }
    recyclerViewArray[2]?.let {
      Scroller(context).startScroll(it.scrollX, it.scrollY, 0, it.scrollY)
      it.startAnimation(ViewSizeChangeAnimation(it, it.width, this.width))
    }
  }

  class ViewSizeChangeAnimation(var view: View, var initialWidth: Int, var targetWidth: Int): Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
      // Linear step between the two widths: from 300 to 1080 at interpolatedTime 0.5 gives 300 +
      // 390 = 690. requestLayout makes the new width take effect.
      view.layoutParams.width = initialWidth + ((targetWidth - initialWidth) * interpolatedTime).toInt()
      view.requestLayout()
    }

    /**
     * Returning true tells the animation framework that the view's bounds change during the
     * animation.
     */
    override fun willChangeBounds(): Boolean {
      return true
    }
  }

  class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var onItemClickListener: ((Int) -> Unit)? = null
    var recyclerView: RecyclerView? = null
    private var data: List<LinkListItem> = ArrayList()
    /**
     * Index of the selected row, or -1 when none is selected.
     */
    var currentSelectedItemPosition: Int = -1

    fun setList(list: List<LinkListItem>?) {
      // The items are kept by reference, so the selection flags cleared below change the caller's
      // objects.
      data = list ?: emptyList()
      var i = -1
      // Scans from the end; right after previous() returns a selected item, nextIndex() equals
      // that item's index.
      val iterator = data.listIterator(data.size)
      while (iterator.hasPrevious()) {
        if (iterator.previous().selected) {
          i = iterator.nextIndex()
          break
        }
      }
      // keep only the last selected item selected
      if (i > 0) {
        for (x in 0 until i) {
          data.getOrNull(x)?.selected = false
        }
      }
      currentSelectedItemPosition = i
      notifyDataSetChanged()
    }

    fun selectItem(itemPosition: Int) {
      // The old row is cleared before the new one is marked; selecting the same row clears it and
      // then sets it again. A position outside the data is still stored, and getOrNull skips the
      // item update.
      if (currentSelectedItemPosition >= 0) {
        data.getOrNull(currentSelectedItemPosition)?.selected = false
        notifyItemChanged(currentSelectedItemPosition)
      }
      data.getOrNull(itemPosition)?.selected = true
      notifyItemChanged(itemPosition)
      currentSelectedItemPosition = itemPosition
    }

    fun setOnItemClickListener(listener: ((Int) -> Unit)?) {
      onItemClickListener = listener
    }

    companion object {
      private const val TEXTVIEW_TAG = "TEXTVIEW_TAG"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      // Each row is a full-width, single-line TextView, centered and cut off with an ellipsis at
      // the end.
      val textView = TextView(parent.context)
      textView.layoutParams =
          RecyclerView.LayoutParams(
              RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
          )
      textView.gravity = Gravity.CENTER
      textView.maxLines = 1
      textView.ellipsize = TextUtils.TruncateAt.END
      textView.tag = TEXTVIEW_TAG
      return object : RecyclerView.ViewHolder(textView) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
      super.onAttachedToRecyclerView(recyclerView)
      // One adapter is set on the prototype list and on all four slots, so this field keeps
      // whichever list attached last, and any detach clears it.
      this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
      super.onDetachedFromRecyclerView(recyclerView)
      this.recyclerView = null
    }

    override fun getItemCount(): Int {
      // This is zero after setList(null), since null is stored as an empty list.
      return data.size
    }
  }
}
