/*
 * Shows a device's event screen: a header with model and serial number fed by a shared
 * EventViewModel, a two-entry dropdown menu, and a ViewPager2 holding a current-alarm page and a
 * history page. The menu, the switch button's label and the pager are kept in step. Tapping a menu
 * entry moves the pager, and every page change relabels the button and re-highlights the matching
 * entry. The connected protocol number decides which pair of fragments fills the pager. Both pairs
 * keep the current-then-history order that the menu list depends on.
 */
package com.dordatia.operator.smart_link.ui.inv.event

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.inv.event.energy_storage.EsBmsAndPcsAlarmFragment
import com.dordatia.operator.smart_link.ui.inv.event.energy_storage.EsHistoryEventFragment
import com.dordatia.operator.smart_link.ui.inv.event.no_screen.CurrentAlarmFragment
import com.dordatia.operator.smart_link.ui.inv.event.no_screen.HistoryEventFragment
import com.google.android.material.button.MaterialButton

class InvEventActivity : KeepScreenOnActivity() {

    private var viewModel: EventViewModel? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inv_event)

        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))

        // Scoped to this activity, so fragments such as EsBMSAlarmFragment that pass their
        // activity to ViewModelProviders receive this same instance and its LiveData.
        val viewModel = ViewModelProviders.of(this).get(EventViewModel::class.java)
        viewModel.queryBasicInfo()
        viewModel.modelLiveData.observe(this) { model ->
            findViewById<TextView>(R.id.modelTv).apply {
                // A null model leaves the previous text on screen rather than writing null into
                // the view.
                model ?: return@observe
                text = model
            }
        }


        viewModel.snlLiveData.observe(this) { sn ->
            findViewById<TextView>(R.id.snTv).apply {
                // Same null guard as for the model; a serial of 123 would be shown as SN:123.
                sn ?: return@observe
                text = "SN:$sn"
            }
        }

        this.viewModel = viewModel


        // Entry order must match the fragment order built below, with index 0 for current alarms
        // and index 1 for history. Menu positions go straight into setCurrentItem, and page
        // positions index back into this list for the button label.
        val menuItemList = ArrayList<MenuItem<String>>().apply {
            add(MenuItem("Current", getString(R.string.fg_invsetting_current), true))
            add(MenuItem("History", getString(R.string.sl_history), false))
        }
        val eventMenuAdapter = EventMenuRvAdapter(menuItemList)
        findViewById<RecyclerView>(R.id.eventMenuRv).adapter = eventMenuAdapter
        //menu Group
        findViewById<View>(R.id.transitionBg).setOnClickListener {
            findViewById<Group>(R.id.eventAMenuGroup).visibility = View.GONE
        }
        eventMenuAdapter.setOnItemClickListener { _, _, position ->
            eventMenuAdapter.setItemSelected(position)
            findViewById<Group>(R.id.eventAMenuGroup).visibility = View.GONE
            findViewById<ViewPager2>(R.id.eventContentViewPager2).setCurrentItem(position)
        }
        findViewById<MaterialButton>(R.id.switchBtn).setOnClickListener {

            if (findViewById<Group>(R.id.eventAMenuGroup).isShown) {
                findViewById<Group>(R.id.eventAMenuGroup).visibility = View.GONE
            } else {
                findViewById<Group>(R.id.eventAMenuGroup).visibility = View.VISIBLE
            }
        }

        findViewById<ViewPager2>(R.id.eventContentViewPager2).apply {
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // This runs for swipes as well as for menu taps, so the label and the highlighted
                // entry follow the page however it changed.
                override fun onPageSelected(position: Int) {
                    this@InvEventActivity.findViewById<MaterialButton>(R.id.switchBtn).text =
                        menuItemList[position].content
                    eventMenuAdapter.setItemSelected(position)
                }
            })
        }
        //ViewPager
        val fragments = ArrayList<Fragment>()
        // One specific protocol number selects the energy-storage fragments; any other value falls
        // back to the generic current and history pair.
        if (ProtocolManager.currentProtocolNumber == 19043360L) {
            fragments.add(EsBmsAndPcsAlarmFragment.newInstance())
            fragments.add(EsHistoryEventFragment.newInstance())
        }else {
            fragments.add(CurrentAlarmFragment.newInstance())
            fragments.add(HistoryEventFragment.newInstance())
        }


        findViewById<ViewPager2>(R.id.eventContentViewPager2).apply {
            // The adapter hands out these prebuilt fragment instances by position.
            adapter = EventFragmentStateAdapter(fragments, this@InvEventActivity)
        }

    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        // The up arrow closes the screen, and the item is still passed on to the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    //rv adapter
    data class MenuItem<T>(val key: T, val content: String, var isSelected: Boolean)

    /**
     * Renders menu entries, painting the selected one in the primary color and every other one
     * dark grey.
     */
    class EventMenuRvAdapter(list: List<MenuItem<String>>) :
        BaseQuickAdapter<MenuItem<String>, BaseViewHolder>(R.layout.item_inv_event_menu) {
        init {
            setList(list)
        }

        /**
         * Keeps a single selection by clearing every flag before setting one, so going from entry
         * 0 to entry 1 leaves only entry 1 selected. The position must lie within the list. The
         * full refresh re-runs convert on every row, which removes the old highlight.
         */
        fun setItemSelected(position: Int) {
            this.data.forEach { it.isSelected = false }
            getItem(position).isSelected = true
            notifyDataSetChanged()
        }

        override fun convert(holder: BaseViewHolder, item: MenuItem<String>) {
            holder.setBackgroundColor(
                R.id.contentTv,
                if (item.isSelected) ContextCompat.getColor(
                    context,
                    R.color.colorPrimary
                ) else Color.parseColor("#3C3C3C")
            )
                .setText(R.id.contentTv, item.content)

        }
    }

    //fragmentStateAdapter
    class EventFragmentStateAdapter(
        private val fragmentList: List<Fragment>,
        activity: FragmentActivity
    ) : FragmentStateAdapter(activity) {

        /**
         * The count comes from the supplied list, which holds two fragments here.
         */
        override fun getItemCount(): Int {
            return fragmentList.size
        }

        /**
         * Returns the prebuilt instance at that position instead of constructing a new fragment.
         */
        override fun createFragment(position: Int): Fragment {
            return fragmentList[position]
        }
    }

}
