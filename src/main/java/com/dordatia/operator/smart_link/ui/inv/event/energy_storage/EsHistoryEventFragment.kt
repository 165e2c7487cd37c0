/*
 * Hosts the two energy-storage history lists in a ViewPager2 with matching tabs: page 0 is the
 * alarm list and page 1 the running-status list. onCreateView gives the pager its adapter, then
 * TabLayoutMediator titles each tab by its position.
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
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class EsHistoryEventFragment : Fragment() {
    private var historyViewPagerAdapter: HistoryViewPagerAdapter? = null

    companion object {
        fun newInstance() =
            EsHistoryEventFragment().apply {
                arguments = Bundle().apply {}
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_event_history, container, false).apply {
            // If the layout has no pager, neither the adapter nor the tabs are set up.
            findViewById<ViewPager2>(R.id.historyViewPager)?.let {
                historyViewPagerAdapter = HistoryViewPagerAdapter(this@EsHistoryEventFragment)
                it.adapter = historyViewPagerAdapter

                val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
                // View.findViewById also matches the view's own id, so this returns the same
                // pager.
                val viewPager2 = it.findViewById<ViewPager2>(R.id.historyViewPager) ?: return@apply
                TabLayoutMediator(tabLayout, viewPager2, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                    when (position) {
                        0 -> tab.text = getString(R.string.common_alarm)
                        1 -> tab.text = getString(R.string.lcd_running_status)
                    }
                }).attach()
            }
        }
    }

    class HistoryViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int {
            // This count must match the cases in createFragment and the tab titles set in
            // onCreateView.
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                // Each page gets a new instance, because FragmentStateAdapter may destroy and
                // recreate page fragments as they scroll away.
                0 -> EsHistoryAlarmFragment.newInstance()
                1 -> EsHistoryRunStatusFragment.newInstance()
                else -> throw IndexOutOfBoundsException("一共只有两个列表")
            }
        }
    }
}
