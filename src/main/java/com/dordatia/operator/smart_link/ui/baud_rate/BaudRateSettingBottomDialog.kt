/*
 * Shows a bottom sheet where the user picks serial line settings (speed, parity, data bits and
 * stop bits) on four swipeable tabs, then reports the picks through a save callback. The
 * constructor strings preselect matching rows. The init block builds four lists of Item and hands
 * them to a ViewPager2; each page is a code-built vertical RecyclerView, and tabs are tied to
 * pages by position. Page adapters flip Item.isChecked in place on those same lists, so the save
 * button reads the choices straight from the pager adapter's data. Callers chain setTitle and
 * setOnSaveClick, then call show.
 */
package com.dordatia.operator.smart_link.ui.baud_rate

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.setPadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.blankj.utilcode.util.SizeUtils
import com.dordatia.operator.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class BaudRateSettingBottomDialog(
    val context: Context,
    @StyleRes theme: Int? = null,
    var speed: String = "",
    var parity: String = "",
    var data: String = "",
    var stop: String = ""
) {
    /**
     * value is what the save callback reports, while name is the row text. isChecked is mutable
     * because page adapters toggle it in place, and that shared state is how choices reach the
     * save button.
     */
    data class Item(val key: String, val name: String, val value: String, var isChecked: Boolean = false)

    /**
     * A null theme falls back to the app's custom bottom dialog style.
     */
    private val bottomSheetDialog = BottomSheetDialog(context, theme ?: R.style.custom_bottom_dialog)

    private val view = View.inflate(context, R.layout.dialog_baud_rate, null)
    private val tabArray = arrayOf(
        context.getString(R.string.select_baud_rate_speed),
        context.getString(R.string.select_baud_rate_parity),
        context.getString(R.string.select_baud_rate_data),
        context.getString(R.string.select_baud_rate_stop)
    )

    private val speedArray = arrayOf("1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200")
    private val parityArray = arrayOf("EVEN", "NONE", "ODD")
    private val dataArray = arrayOf("8", "9")
    private val stopArray = arrayOf("1", "2")

    private var saveClickListener: ((speed: String, parity: String, data: String, stop: String) -> Unit)? = null

    /**
     * Returns this so calls can be chained. Passing null clears the callback, and save then only
     * dismisses.
     */
    fun setOnSaveClick(l: ((speed: String, parity: String, data: String, stop: String) -> Unit)?): BaudRateSettingBottomDialog {
        saveClickListener = l
        return this
    }

    private var cancelListener: (() -> Unit)? = null

    fun setTitle(title: CharSequence): BaudRateSettingBottomDialog {
        view.findViewById<AppCompatTextView>(R.id.titleView).text = title
        return this
    }

    init {
        bottomSheetDialog.setContentView(view)
        val viewPager = view.findViewById<ViewPager2>(R.id.viewPager)
        val data = arrayListOf<List<Item>>()
        // Preselects only on an exact string match: speed "9600" checks the 9600 row, while "9600
        // " or "" checks nothing.
        data.add(speedArray.map { Item(it, it, it, it == speed) })
        data.add(arrayListOf<Item>().apply {
            parityArray.forEach {
                // The row whose name starts with the given parity is preselected,
                // case-sensitively. For example, "N" checks NONE and "n" checks nothing. The
                // isNotEmpty test matters because every name starts with an empty string, so ""
                // would otherwise check all three rows.
                if (it.isNotEmpty()) {
                    // Parity value is its first letter
                    add(Item(it, it, "${it[0]}", parity.isNotEmpty() && it.startsWith(parity, false)))
                }
            }
        })
        // this.data is needed because the local list named data shadows the constructor property
        // here.
        data.add(dataArray.map {
            Item(it, it, it, it == this.data)
        })
        data.add(stopArray.map {
            Item(it, it, it, it == stop)
        })

        // The order of the four add calls fixes page positions 0 to 3. These must line up with
        // tabArray and with the indices the save handler reads.
        val adapter = BaudRateViewPagerAdapter(context, data)
        viewPager.adapter = adapter
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        TabLayoutMediator(
            tabLayout,
            viewPager
        ) { tab, position ->
            tab.text = tabArray.getOrNull(position) ?: ""
        }.attach()
        view.findViewById<MaterialButton>(R.id.saveBtn).setOnClickListener {
            // A page with no checked row falls back to the constructor value. Clicks can't uncheck
            // every row, so this only happens when nothing was preselected and the user never
            // tapped that page. Parity then returns the raw constructor string, not a first
            // letter.
            val speed = adapter.data.getOrNull(0)?.find { it.isChecked }?.value ?: this.speed
            val parity = adapter.data.getOrNull(1)?.find { it.isChecked }?.value ?: this.parity
            val data = adapter.data.getOrNull(2)?.find { it.isChecked }?.value ?: this.data
            val stop = adapter.data.getOrNull(3)?.find { it.isChecked }?.value ?: this.stop
            saveClickListener?.invoke(speed, parity, data, stop)
            bottomSheetDialog.dismiss()
        }
    }

    fun show() {
        bottomSheetDialog.show()
    }

    class BaudRateViewPagerAdapter(private val context: Context, val data: List<List<Item>>) :
        RecyclerView.Adapter<BaudRateViewPagerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaudRateViewPagerViewHolder {
            return BaudRateViewPagerViewHolder(context)
        }

        override fun onBindViewHolder(holder: BaudRateViewPagerViewHolder, position: Int) {
            holder.setList(data[position])
        }

        override fun getItemCount(): Int {
            return data.count()
        }
    }

    class BaudRateViewPagerViewHolder(context: Context) :
        RecyclerView.ViewHolder(RecyclerView(context)) {
        /**
         * Each page holder owns its own row adapter, so rebinding a page replaces only that
         * adapter's list.
         */
        val rvAdapter = RvAdapter(context)

        init {
            (itemView as RecyclerView).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                isFocusableInTouchMode = false
                isFocusable = false

                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(context).apply {
                    orientation = LinearLayoutManager.VERTICAL
                }
                adapter = rvAdapter
            }
        }

        fun setList(list: List<Item>?) {
            rvAdapter.setList(list)
        }

        class RvAdapter(private val context: Context) : RecyclerView.Adapter<RvViewHolder>() {
            var data: List<Item> = listOf()
                private set

            /**
             * Keeps the pager adapter's list by reference, so toggles here are visible to the save
             * handler. A null list shows an empty page.
             */
            fun setList(list: List<Item>?) {
                data = list ?: listOf()
                notifyDataSetChanged()
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RvViewHolder {
                val viewHolder = RvViewHolder(AppCompatTextView(context))
                viewHolder.textView.apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
                    minHeight = SizeUtils.dp2px(56F)
                    setPadding(SizeUtils.dp2px(18F))
                    gravity = Gravity.CENTER_VERTICAL
                    background = ContextCompat.getDrawable(context, R.drawable.item_ripple_gray)
                }
                // adapterPosition is NO_POSITION while the list is mid-update, so clicks then are
                // ignored. Every row is cleared before the flip, so the tapped row always ends up
                // checked: tapping a checked row leaves it checked. All rows are then rebound to
                // redraw their check marks.
                viewHolder.itemView.setOnClickListener {
                    val position = viewHolder.adapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    data.forEach {
                        it.isChecked = false
                    }
                    data[position].isChecked = !data[position].isChecked
                    notifyItemRangeChanged(0, itemCount)
                }
                return viewHolder
            }

            override fun getItemCount(): Int {
                return data.count()
            }

            /**
             * The bound holder mirrors the row's isChecked, and its setter swaps the check icon.
             */
            override fun onBindViewHolder(holder: RvViewHolder, position: Int) {
                data[position].also {
                    holder.textView.text = it.name
                    holder.isChecked = it.isChecked
                }
            }
        }

        class RvViewHolder(val textView: AppCompatTextView) : RecyclerView.ViewHolder(textView) {
            /**
             * The setter puts the check drawable at the text's end when true. The zeros remove all
             * compound drawables when false.
             */
            var isChecked: Boolean = false
                set(value) {
                    field = value
                    if (value) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_internet, 0)
                    } else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                }
        }
    }
}
