/*
 * Hosts the bank alarm history screen as two tabs, PCS alarms at position 0 and BMS alarms at
 * position 1. It also supplies the title and the view model that the base history list uses.
 * getFragment and getTabText must keep the same index order, and any other position throws.
 */
package com.dordatia.operator.mvp.linkit.bank.alert

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.mvp.linkit.BaseHistoryListFragment
import com.dordatia.operator.mvp.linkit.BaseHistoryListViewModel

class BankAlertFragment:BaseHistoryListFragment(){

    companion object {
        @JvmStatic
        fun newInstance() =
            BankAlertFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }

    override fun getViewModel(): BaseHistoryListViewModel?{
        // Scoped to this fragment, so repeated calls return the same BankAlertViewModel while the
        // fragment lives.
        return ViewModelProviders.of(this@BankAlertFragment).get(BankAlertViewModel::class.java)
    }

    override val getFragment: (Int) -> Fragment = {
            when(it){
                0->BankAlertPCSFragment.newInstance()
                1->BankAlertBMSFragment.newInstance()
                else->
                    throw IndexOutOfBoundsException("一共只有两个Tab")
            }
        }

    override fun getTabText(position: Int): String {
        return  when(position){
            0-> getString(R.string.storage_esi_falut)
            1-> getString(R.string.storage_lg_falut)
            else->
                throw IndexOutOfBoundsException("一共只有两个Tab")
        }
    }

    override fun getTitle(): String {
        return getString(R.string.lcd_history_alarm_c)
    }
}
