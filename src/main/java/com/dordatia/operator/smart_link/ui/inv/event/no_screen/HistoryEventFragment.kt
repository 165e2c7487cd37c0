/*
 * Shows two history lists, alarms and run status, as pages of a ViewPager2 with a matching
 * TabLayout. onCreateView inflates the layout and sets a nested FragmentStateAdapter that builds
 * one fragment per page. It then links tabs to pages through TabLayoutMediator, which labels each
 * tab by position. Positions 0 and 1 must mean the same list in the adapter and in the tab labels.
 */
package com.dordatia.operator.smart_link.ui.inv.event.no_screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dordatia.operator.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class HistoryEventFragment : Fragment() {

    companion object {
        /**
         * The Bundle is empty, so no arguments are passed or read.
         */
        fun newInstance() = HistoryEventFragment().apply {
            arguments = Bundle().apply {
            }
        }
    }


    /**
     * Stays null until onCreateView assigns it.
     */
    private var historyViewPagerAdapter: HistoryViewPagerAdapter? = null


    override

    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.activity_event_history, container, false)

        rootView.findViewById<ViewPager2>(R.id.historyViewPager)?.apply {
            // Passing the fragment makes the adapter host pages in this fragment's child
            // FragmentManager and tie them to its lifecycle.
            historyViewPagerAdapter = HistoryViewPagerAdapter(this@HistoryEventFragment)
            adapter = historyViewPagerAdapter

            TabLayoutMediator(
                rootView.findViewById<TabLayout>(R.id.tabLayout),
                findViewById<ViewPager2>(R.id.historyViewPager) ?: return rootView
            ) { tab, position ->
                when (position) {
                    // Labels follow createFragment order: position 0 is alarms, 1 is run status.
                    0 -> {
                        tab.text = getString(R.string.common_alarm)
                    }
                    1 -> {
                        tab.text = getString(R.string.lcd_running_status)
                    }
                }
            }.attach()
        }

        return rootView
    }

    /**
     * 事件记录页面 ViewPager2 适配器
     * 事件记录列表： 告警；运行状态
     */
    class HistoryViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

        /**
         * Fixed at two pages; must stay in step with createFragment and the tab labels.
         */
        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    HistoryAlarmFragment.newInstance()
                }
                1 -> {
                    HistoryRunStatusFragment.newInstance()
                }

                else -> {
                    // Only reached if getItemCount and createFragment fall out of step.
                    throw IndexOutOfBoundsException("一共只有两个列表")
                }
            }
        }
    }
}
