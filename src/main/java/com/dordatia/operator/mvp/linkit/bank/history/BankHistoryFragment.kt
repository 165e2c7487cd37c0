/*
 * Hosts the bank history tabs on BaseHistoryListFragment by supplying its view model, a factory
 * for the alarm and running-status fragments, the title and the tab labels.
 */
package com.dordatia.operator.mvp.linkit.bank.history

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.mvp.linkit.BaseHistoryListFragment
import com.dordatia.operator.mvp.linkit.BaseHistoryListViewModel

class BankHistoryFragment : BaseHistoryListFragment() {

    /**
     * The view model is scoped to this fragment, so tab fragments that look up
     * BankHistoryViewModel from their parent fragment get this same instance when hosted here.
     */
    override fun getViewModel(): BaseHistoryListViewModel = ViewModelProviders.of(this).get(BankHistoryViewModel::class.java)

    override val getFragment: (position: Int) -> Fragment = { position ->
        when(position){
            0 -> BankHistoryAlarmFragment.newInstance()
            1 -> BankHistoryRunStatusFragment.newInstance()
            else -> throw IndexOutOfBoundsException("一共只有两个Tab")
        }
    }

    override fun getTitle(): String = getString(R.string.lcd_history)

    /**
     * Positions must match getFragment: 0 is alarm, 1 is running status, and anything else throws.
     */
    override fun getTabText(position: Int): String = when(position){
        0 -> getString(R.string.common_alarm)
        1 -> getString(R.string.lcd_running_status)
        else -> throw IndexOutOfBoundsException("一共只有两个Tab")
    }

    companion object {

        @JvmStatic
        fun newInstance() = BankHistoryFragment().apply {
            arguments = Bundle().apply {
            }
        }
    }
}
