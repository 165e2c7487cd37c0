/*
 * Builds a bottom-sheet picker that lists string options, highlights checked ones and reports taps
 * back to the caller. The constructor inflates the layout, wires the cancel button, attaches the
 * nested adapter to the list and routes the adapter's position clicks through getItem to the
 * listener stored by setOnItemClickListener. The setters return the same instance, so calls can be
 * chained before show(). setList both refreshes the adapter and may scroll to the first checked
 * option. When the context resolves to a ComponentActivity, the sheet is dismissed on that
 * activity's destroy.
 */
package com.dordatia.operator.smart_link.ui.widget

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SizeUtils
import com.dordatia.operator.R
import com.dordatia.operator.ext.click
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.ui.widget.recyclerview.DividerLine2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

class BottomListDialog2(context: Context) {
    private val dialog: BottomSheetDialog
    private val view: View
    /**
     * A single adapter instance owned by the dialog; its click callback is wired once in init and
     * forwarded to onItemClickListener.
     */
    private val adapter = BottomListAdapter()

    private var title: String? = null

    private var recyclerView: RecyclerView? = null

    private var isShowing: Boolean = false

    /**
     * Receives the tapped option and its position, where the option is null if the position no
     * longer maps to an item; each setOnItemClickListener call replaces it, and a null value makes
     * taps do nothing.
     */
    private var onItemClickListener: ((OptionItem<String>?, Int) -> Unit)? = null

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * Unlike dismiss, cancel also triggers the listener set by setOnCancelListener before the
     * sheet closes.
     */
    fun cancel() {
        dialog.cancel()
    }

    fun isShowing(): Boolean = dialog.isShowing

    init {
        dialog = BottomSheetDialog(context, R.style.custom_bottom_dialog)
        view = View.inflate(context, R.layout.bottom_list_dialog_layout, null)
        dialog.setContentView(view)
        // The cancel button dismisses rather than cancels, so it does not fire the cancel
        // listener.
        view.findViewById<MaterialButton>(R.id.cancelBtn).click {
            dialog.dismiss()
        }
        // This is null if the layout lacks listRv; setList then still fills the adapter but skips
        // scrolling.
        recyclerView = view.findViewById<RecyclerView>(R.id.listRv)?.apply {
            adapter = this@BottomListDialog2.adapter
            addItemDecoration(DividerLine2().apply {
                setSize(SizeUtils.dp2px(.5f))
            })
        }
        // The item is looked up at click time from the adapter's current data instead of being
        // captured, so taps after a setList see the new options.
        adapter.setOnItemClickListener {
            val item = adapter.getItem(it)
            onItemClickListener?.invoke(item, it)
        }

        //绑定生命周期,如果Context所处于的Activity的Destory被调用,就dismiss Dialog
        val activityByContext = ActivityUtils.getActivityByContext(context)
        // Contexts that don't resolve to a ComponentActivity get no observer, so the caller must
        // dismiss the sheet itself.
        if (activityByContext is ComponentActivity) {
            activityByContext.lifecycle.addObserver(object : LifecycleObserver {

                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    dialog.dismiss()
                }
            })
        }
        isShowing = dialog.isShowing
    }


    /**
     * A null title hides the title view and clears its text; any non-null title, even an empty
     * one, makes it visible.
     */
    fun setTitle(
        title: String?
    ): BottomListDialog2 {
        this.title = title
        view.apply {
            if (title != null) {
                findViewById<AppCompatTextView>(R.id.titleTv).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.titleTv).text = title
            } else {
                findViewById<AppCompatTextView>(R.id.titleTv).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.titleTv).text = ""
            }
        }
        return this
    }

    /**
     * Replaces any cancel listener already on the dialog; passing null still installs a wrapper
     * that simply does nothing. It fires on cancel paths such as cancel(), not on dismiss().
     */
    fun setOnCancelListener(onCancelListener: ((BottomListDialog2) -> Unit)?): BottomListDialog2 {
        dialog.setOnCancelListener {
            onCancelListener?.invoke(this@BottomListDialog2)
        }

        return this
    }

    fun setCanceledOnTouchOutside(cancel: Boolean): BottomListDialog2 {
        dialog.setCanceledOnTouchOutside(cancel)

        return this
    }

    fun setList(
        list: Collection<OptionItem<String>>?
    ): BottomListDialog2 {
        // The adapter is filled first so the list knows the new item count before scrolling.
        adapter.setList(list)

        list?.let {
            // Example: options [A, B checked, C] give 1 and the list scrolls to B; with none
            // checked, indexOfFirst returns -1 and the range check skips the scroll.
            val indexOf = list.indexOfFirst {
                it.isChecked
            }
            if (indexOf in 0..(list.size - 1)) {
                recyclerView?.scrollToPosition(indexOf)
            }
        }

        return this
    }

    fun setOnItemClickListener(onItemClickListener: ((OptionItem<String>?, Int) -> Unit)? = null): BottomListDialog2 {
        this.onItemClickListener = onItemClickListener

        return this
    }


    class BottomListAdapter : RecyclerView.Adapter<BottomListItemViewHolder>() {
        private val data = mutableListOf<OptionItem<String>>()

        fun getItem(position: Int): OptionItem<String>? {
            return data.getOrNull(position)
        }

        fun setList(
            list: Collection<OptionItem<String>>?
        ) {
            // When the caller passes this adapter's own list, clearing first would empty the
            // source as well, so that case copies it before clearing; for example, setList(data)
            // with 3 items keeps all 3.
            if (list !== data) {
                data.clear()
                if (!list.isNullOrEmpty()) {
                    data.addAll(list)
                }
            } else {
                if (!list.isNullOrEmpty()) {
                    val newList = list.toList()
                    data.clear()
                    data.addAll(newList)
                } else {
                    data.clear()
                }
            }
            // Every row is redrawn because no per-item diff is computed.
            notifyDataSetChanged()
        }

        private var mOnItemClickListener: ((Int) -> Unit)? = null

        fun setOnItemClickListener(listener: (Int) -> Unit) {
            this.mOnItemClickListener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BottomListItemViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_text_line2, parent, false)
            val holder = BottomListItemViewHolder(itemView)
            // One listener is set per created view; it reads the holder's current position at
            // click time, so recycled views report the row they now show.
            itemView.setOnClickListener {
                val adapterPosition = holder.adapterPosition
                // NO_POSITION occurs while the row is being removed or the data changed before the
                // next layout; such clicks are ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                mOnItemClickListener?.invoke(adapterPosition)
            }
            return holder
        }

        override fun onBindViewHolder(holder: BottomListItemViewHolder, position: Int) {
            if (null != holder.text) {
                val item = data.getOrNull(position)
                // A position with no item shows an empty label.
                holder.text.text = item?.name ?: ""

                // Both branches set a color because a recycled view would otherwise keep the
                // previous row's highlight.
                if (item != null && item.isChecked) {
                    holder.text.setTextColor(ContextCompat.getColor(holder.text.context, R.color.colorPrimary))
                } else {
                    holder.text.setTextColor(Color.GRAY)
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }
    }


    class BottomListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView

        init {
            text = itemView.findViewById(com.zeninfor.operator.googleMapChint.R.id.tv_content)
        }
    }
}
