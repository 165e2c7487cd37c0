/*
 * Shows a bottom sheet with an optional icon or title, a message, a list of plain, single-choice
 * and multiple-choice rows, and up to two buttons. The constructor inflates the layout, finds the
 * views, attaches the adapter and its row-click handler, and dismisses the sheet when the hosting
 * ComponentActivity is destroyed. Callers chain the setters, which return the same instance, and
 * then call show. A row tap first runs the per-type handling (dismiss, or toggle and redraw plus
 * the checked-change callback), then the item-click callback.
 */
package com.dordatia.operator.smart_link.ui.widget

import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.item.CheckableItem
import com.dordatia.operator.smart_link.ui.item.IItem
import com.google.android.material.bottomsheet.BottomSheetDialog

class BottomListDialog(
    private val context: Context
) {
    companion object {
        /**
         * These values are the view-type keys that the adapter registers and that each item class
         * reports as itemType, so all three places must agree.
         */
        const val CONTENT_ITEM         = 0x00
        const val SINGLE_CHOICE_ITEM   = 0x01
        const val MULTIPLE_CHOICE_ITEM = 0x02
    }

    /**
     * The init block reads dialog and view, so these lazy values are created during construction.
     */
    private val dialog  by lazy { BottomSheetDialog(context) }
    private val view    by lazy {
        View.inflate(context, R.layout.my_bottom_list_dialog_layout, null)
    }

    private val adapter by lazy { BottomListAdapter() }

    /**
     * The views are looked up once in init and are nullable because the layout may lack an id;
     * setters then skip their work silently.
     */
    private var iconIv: AppCompatImageView? = null
    private var titleTv: AppCompatTextView? = null
    private var messageTv: AppCompatTextView? = null
    private var recyclerView: RecyclerView? = null

    private var leftButton: AppCompatTextView? = null
    private var rightButton: AppCompatTextView? = null
    private var horizontalLine: View? = null

    /**
     * Invoked after the per-type handling for every tapped row, content rows included.
     */
    private var onItemClickListener: ((data: IItem, position: Int, dialog: BottomListDialog) -> Unit)? = null
    private var onCheckedChangeListener: ((data: IItem, checked: Boolean, position: Int) -> Unit)? = null

    private var leftButtonOnClickListener: ((dialog: BottomListDialog) -> Unit)? = null
    private var rightButtonOnClickListener: ((dialog: BottomListDialog) -> Unit)? = null

    init {
        dialog.setContentView(view)
        iconIv = view.findViewById(R.id.cupertinoDialogIconIv)
        titleTv = view.findViewById(R.id.cupertinoDialogTitleTv)
        messageTv = view.findViewById(R.id.cupertinoDialogMessageTv)

        recyclerView = view.findViewById(R.id.recyclerView)
        // The lambda reads the listener field at click time, so setLeftButton can attach a handler
        // after construction.
        leftButton = view.findViewById<AppCompatTextView>(R.id.cupertinoDialogLeftButton)?.apply {
            setOnClickListener { leftButtonOnClickListener?.invoke(this@BottomListDialog) }
        }
        rightButton = view.findViewById<AppCompatTextView>(R.id.cupertinoDialogRightButton)?.apply {
            setOnClickListener { rightButtonOnClickListener?.invoke(this@BottomListDialog) }
        }
        horizontalLine = view.findViewById(R.id.horizontalLine)

        recyclerView?.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            when (val item = adapter.getItem(position)) {
                is ContentItem<*, *> -> {
                    // The sheet closes here, but the item-click callback below still runs.
                    dismiss()
                }
                is SingleChoiceItem<*, *> -> {
                    // The new state is taken before the loop because the loop also resets this
                    // item's flag. A tap on a checked row gives checked = false, so the row ends
                    // unselected.
                    val checked = !item.isChecked
                    // Every CheckableItem is cleared, multiple-choice rows included, so after a
                    // single-choice tap at most one row in the list is checked.
                    adapter.data.forEach { (it as? CheckableItem)?.isChecked = false }
                    item.isChecked = checked
                    adapter.notifyDataSetChanged()
                    onCheckedChangeListener?.invoke(item, checked, position)
                }
                is MultipleChoiceItem<*, *> -> {
                    // The toggle is computed before the loop, as in the single-choice branch.
                    val checked = !item.isChecked
                    // Only single-choice selections are cleared; other multiple-choice items keep their state
                    adapter.data.forEach { (it as? SingleChoiceItem<*, *>)?.isChecked = false }
                    item.isChecked = checked
                    adapter.notifyDataSetChanged()
                    onCheckedChangeListener?.invoke(item, checked, position)
                }
            }
            // getItem(position) returns the same object as the branch above, so the listener sees
            // the updated isChecked.
            onItemClickListener?.invoke(adapter.getItem(position), position, this@BottomListDialog)
        }

        (ActivityUtils.getActivityByContext(context) as? ComponentActivity)?.lifecycle?.addObserver(
            object : LifecycleObserver {
                // If the context does not resolve to a ComponentActivity, no observer is added and
                // nothing dismisses the sheet on destroy.
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    dialog.dismiss()
                }
            }
        )
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun cancel() {
        dialog.cancel()
    }

    fun isShowing() = dialog.isShowing

    /**
     * The icon and the title share the header: each setter hides the other, so the last call
     * decides which one shows.
     */
    fun setIconResource(@DrawableRes resource: Int): BottomListDialog {
        iconIv?.let {
            titleTv?.visibility = View.GONE
            it.visibility = View.VISIBLE
            it.setImageResource(resource)
        }
        return this
    }

    fun setTitle(title: CharSequence): BottomListDialog {
        titleTv?.let {
            iconIv?.visibility = View.GONE
            it.visibility = View.VISIBLE
            it.text = title
        }
        return this
    }

    /**
     * The message view becomes visible only once this is called.
     */
    fun setMessage(message: CharSequence): BottomListDialog {
        messageTv?.let {
            it.visibility = View.VISIBLE
            it.text = message
        }
        return this
    }

    /**
     * A call with no listener replaces any earlier handler with null, so a tap then does nothing.
     * The divider line appears as soon as either button is set.
     */
    fun setLeftButton(
        text: CharSequence,
        onClickListener: ((dialog: BottomListDialog) -> Unit)? = null
    ): BottomListDialog {
        leftButton?.let {
            horizontalLine?.visibility = View.VISIBLE
            it.visibility = View.VISIBLE
            it.text = text
            leftButtonOnClickListener = onClickListener
        }
        return this
    }

    fun setRightButton(
        text: CharSequence,
        onClickListener: ((dialog: BottomListDialog) -> Unit)? = null
    ): BottomListDialog {
        rightButton?.let {
            horizontalLine?.visibility = View.VISIBLE
            it.visibility = View.VISIBLE
            it.text = text
            rightButtonOnClickListener = onClickListener
        }
        return this
    }

    /**
     * The given lambda is wrapped. Passing null still replaces the previous cancel listener with a
     * wrapper that does nothing.
     */
    fun setOnCancelListener(onCancelListener: ((dialog: BottomListDialog) -> Unit)?): BottomListDialog {
        dialog.setOnCancelListener { onCancelListener?.invoke(this@BottomListDialog) }
        return this
    }

    fun setCanceledOnTouchOutside(cancel: Boolean): BottomListDialog {
        dialog.setCanceledOnTouchOutside(cancel)
        return this
    }

    /**
     * Clicks change isChecked on these item objects, so the caller's items reflect the current
     * selection.
     */
    fun setList(list: MutableList<IItem>?): BottomListDialog {
        adapter.setNewInstance(list)
        return this
    }

    fun setOnItemClickListener(listener: ((data: IItem, position: Int, dialog: BottomListDialog) -> Unit)? = null): BottomListDialog {
        onItemClickListener = listener
        return this
    }

    fun setOnCheckedChangeListener(listener: ((data: IItem, checked: Boolean, position: Int) -> Unit)?): BottomListDialog {
        onCheckedChangeListener = listener
        return this
    }

    /**
     * A plain row: a tap closes the sheet. key and value are carried through only for the caller's
     * listener.
     */
    data class ContentItem<K, V>(
        val key     : K,
        override var name: String,
        var value   : V
    ) : IItem {
        override val itemType: Int = CONTENT_ITEM
    }

    /**
     * The single-choice click handler clears the checked state of every checkable row before
     * setting this one.
     */
    data class SingleChoiceItem<K, V>(
        val key     : K,
        override var name: String,
        override var isChecked: Boolean,
        var value   : V
    ) : CheckableItem {
        override val itemType: Int = SINGLE_CHOICE_ITEM
    }

    /**
     * The click handler toggles only this row and clears single-choice rows, so several
     * multiple-choice rows can be checked at once.
     */
    data class MultipleChoiceItem<K, V>(
        val key     : K,
        override var name: String,
        override var isChecked: Boolean,
        var value   : V
    ) : CheckableItem {
        override val itemType: Int = MULTIPLE_CHOICE_ITEM
    }

    /**
     * Maps each itemType to a row layout. Both checkable types share one layout and differ only in
     * click handling.
     */
    class BottomListAdapter : BaseMultiItemQuickAdapter<IItem, BaseViewHolder>(null) {
        init {
            addItemType(CONTENT_ITEM, R.layout.item_bottom_list_content)
            addItemType(SINGLE_CHOICE_ITEM, R.layout.item_bottom_list_checked)
            addItemType(MULTIPLE_CHOICE_ITEM, R.layout.item_bottom_list_checked)
        }

        override fun convert(holder: BaseViewHolder, item: IItem) {
            when (item) {
                is ContentItem<*, *> -> {
                    // The content layout also uses the checkBox id for its label text.
                    holder.setText(R.id.checkBox, item.name)
                }
                is CheckableItem -> {
                    holder.setText(R.id.checkBox, item.name)
                    // The checked state is applied only if the view is an
                    // AppCompatCheckedTextView. It is set on every bind, so recycled rows do not
                    // keep a stale mark.
                    holder.getViewOrNull<AppCompatCheckedTextView>(R.id.checkBox)?.run {
                        isChecked = item.isChecked
                    }
                }
            }
        }
    }
}
