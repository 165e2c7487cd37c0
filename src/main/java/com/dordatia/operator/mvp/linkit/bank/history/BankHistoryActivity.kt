/*
 * Shows the bank history screen: a toolbar titled with the history string whose left button closes
 * the activity, and a ViewPager2 with two pages, alarm history and running-status history.
 * HistoryViewPagerAdapter builds the page fragments, and TabLayoutMediator labels the tabs and
 * keeps them in step with swipes.
 */
package com.dordatia.operator.mvp.linkit.bank.history

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.bank_history_activity.*

class BankHistoryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bank_history_activity)
        toolbar.setTvCenter(getString(R.string.lcd_history))
        toolbar.setLeftText(getString(R.string.common_back))
        toolbar.tvLeftIcon.setOnClickListener { finish() }

        bankHistoryViewPager.adapter = HistoryViewPagerAdapter(this)
        // The adapter must already be set here, because attaching the mediator to a ViewPager2
        // that has no adapter throws.
        val tabLayoutMediator = TabLayoutMediator(tabLayout,bankHistoryViewPager){tab,position->
            when(position){
                0 -> tab.text = getString(R.string.common_alarm)
                1 -> tab.text = getString(R.string.lcd_running_status)
            }
        }
        tabLayoutMediator.attach()
    }

    class HistoryViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
        /**
         * This count must match the branches of createFragment, since any other position throws.
         */
        override fun getItemCount() = 2

        override fun createFragment(position: Int): Fragment = when(position){
            0 -> BankHistoryAlarmFragment.newInstance()
            1 -> BankHistoryRunStatusFragment.newInstance()
            else -> throw IndexOutOfBoundsException("一共只有两个寄存器表格")
        }

    }
}
