/*
 * Two-tab history screen built on BaseHistoryListFragment: tab 0 shows
 * NoScreenHistoryAlarmFragment and tab 1 NoScreenHistoryRunStatusFragment, each titled from a
 * string resource. Its ViewModel is a NoScreenHistoryViewModel scoped to this fragment, the same
 * class the alarm tab fetches from its parent fragment.
 */
package com.dordatia.operator.mvp.linkit.no_screen.history

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.dordatia.operator.R
import com.dordatia.operator.mvp.linkit.BaseHistoryListFragment
import com.dordatia.operator.mvp.linkit.BaseHistoryListViewModel

class NoScreenHistoryFragment : BaseHistoryListFragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
                NoScreenHistoryFragment().apply {
                    arguments = Bundle().apply {

                    }
                }
    }



    /**
     * Each call builds a new fragment. getFragment and getTabText must agree on positions, and any
     * position other than 0 or 1 throws IndexOutOfBoundsException in both.
     */
    override val getFragment: (Int) -> Fragment  = {
        when (it) {
            0 -> {
                NoScreenHistoryAlarmFragment.newInstance()
            }
            1 -> {
                NoScreenHistoryRunStatusFragment.newInstance()
            }
            else -> {
                throw IndexOutOfBoundsException("一共只有两个Tab")
            }
        }
    }

    override fun getTitle(): String {
        return getString(R.string.lcd_history)
    }

    override fun getTabText(position: Int): String {
        return when (position) {
            0 -> {
                getString(R.string.common_alarm)
            }
            1 -> {
                getString(R.string.lcd_running_status)
            }
            else -> {
                throw IndexOutOfBoundsException("一共只有两个Tab")
            }
        }
    }

    /**
     * The provider returns the same instance on every call for as long as this fragment lives.
     */
    override fun getViewModel(): BaseHistoryListViewModel {
        return ViewModelProviders.of(this).get(NoScreenHistoryViewModel::class.java)
    }
}
