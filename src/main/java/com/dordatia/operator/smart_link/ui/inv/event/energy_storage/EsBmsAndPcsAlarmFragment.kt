/*
 * Hosts two child alarm lists for energy-storage devices in a ViewPager2 with matching tabs:
 * position 0 is the PCS alarm list and position 1 the BMS alarm list. TabLayoutMediator titles
 * each tab by the same positions, so the when branches for tab titles and for fragments must stay
 * aligned. Both pages are created fresh by the adapter, unlike the activity's prebuilt list.
 */
package com.dordatia.operator.smart_link.ui.inv.event.energy_storage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.dordatia.operator.R
import com.google.android.material.tabs.TabLayoutMediator

class EsBmsAndPcsAlarmFragment : Fragment() {

    private var historyViewPagerAdapter: HistoryViewPagerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_event_history, container, false)

        view.findViewById<ViewPager2>(R.id.historyViewPager)?.let {
            // Built on this fragment, so the pages are child fragments tied to its lifecycle and
            // child fragment manager.
            historyViewPagerAdapter = HistoryViewPagerAdapter(this)
            it.adapter = historyViewPagerAdapter

            // attach builds one tab per adapter item and keeps tab selection and pager position in
            // sync.
            TabLayoutMediator(
                view.findViewById(R.id.tabLayout),
                it
            ) { tab, position ->
                when (position) {
                    0 -> {
                        tab.text = getString(R.string.storage_esi_falut)
                    }
                    1 -> {
                        tab.text = getString(R.string.storage_lg_falut)
                    }
                }
            }.attach()
        }

        return view
    }

    class HistoryViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    EsPCSAlarmFragment.newInstance()
                }
                1 -> {
                    EsBMSAlarmFragment.newInstance()
                }
                else -> {
                    // Any position other than 0 or 1 throws.
                    throw IndexOutOfBoundsException("一共只有两个列表")
                }
            }
        }

        /**
         * Must equal the number of branches handled in createFragment.
         */
        override fun getItemCount(): Int {
            return 2
        }
    }

    companion object {
        fun newInstance() =
            EsBmsAndPcsAlarmFragment().apply {
                arguments = Bundle()
            }
    }
}
