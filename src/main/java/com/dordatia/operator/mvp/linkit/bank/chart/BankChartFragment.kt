/*
 * Shows bank running data: four total values in text views, plus four chart pages (hour, today,
 * month, year) in a ViewPager2 linked to a tab layout. While the fragment is visible, it clears
 * the hosting Connecter's command queue and registers a receive listener. That listener forwards
 * Modbus replies to BankChartViewModel.dataResult and timeouts to timeOut. onActivityCreated gives
 * the view model the activity and application context, starts readTotalData on the IO dispatcher
 * and routes each totalDataResult value to a text view by its start address. The fragment's
 * main-scope coroutines are cancelled in onDestroy.
 */
package com.dordatia.operator.mvp.linkit.bank.chart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.ui.widget.MyToolBar
import com.google.android.material.tabs.TabLayoutMediator
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BankChartFragment : BaseSupportFragment(), CoroutineScope by MainScope() {
    /**
     * Returns null when there is no activity or it isn't a Connecter, so every call made through
     * it below is skipped in that case.
     */
    private fun getMainActivity() = activity as? Connecter

    /**
     * Removes the same listener instance that onSupportVisible adds, so replies arriving while the
     * fragment is hidden do not reach this view model.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        getMainActivity()?.apply {
            removeReceiveListener(mReceiveDataListener)
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        //清空命令队列
        getMainActivity()?.clearCommndQueue()
        // The queue is cleared first and the listener attached second, and this happens again on
        // every hide/show cycle.
        getMainActivity()?.apply {
            addReceiveListener(mReceiveDataListener)
        }
    }

    private var viewModel: BankChartViewModel? = null
    private var bankChartViewPager: ViewPager2? = null

    private var totalCharge: TextView? = null
    private var totalChargingPower: TextView? = null
    private var totalDischargePower: TextView? = null
    private var totalDischargeElectricEnergy: TextView? = null

    /**
     * Created once per fragment, so add and remove always receive the same object.
     */
    private val mReceiveDataListener = object : TcpReceiveInterface {
        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {
            viewModel?.dataResult(lastSendCommand, retData)
        }

        // Agent replies are ignored on this screen.
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
        }

        // Drops the timed-out command from the queue. The view model is told only once no commands
        // remain, so a timeout with commands still pending just discards that one.
        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String?) {
            getMainActivity()?.popCommand()

            if (getMainActivity()?.isCommandEmpty() == true) {
                viewModel?.timeOut(lastSendCommand)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.bank_chart_fragment, container, false)
        view?.findViewById<MyToolBar>(R.id.toolbar)?.setLeftText(getString(R.string.common_back))
        view?.findViewById<MyToolBar>(R.id.toolbar)
            ?.setTvCenter(getString(R.string.lcd_running_data))
        view?.findViewById<MyToolBar>(R.id.toolbar)?.tvLeftIcon?.setOnClickListener {
            pop()
        }

        totalCharge = view.findViewById(R.id.totalCharge)
        totalChargingPower = view.findViewById(R.id.totalChargingPower)
        totalDischargePower = view.findViewById(R.id.totalDischargePower)
        totalDischargeElectricEnergy = view.findViewById(R.id.totalDischargeElectricEnergy)
        bankChartViewPager = view.findViewById(R.id.bankChartViewPager)
        // Swiping is disabled, so pages change only through the tabs.
        bankChartViewPager?.isUserInputEnabled = false
        bankChartViewPager?.adapter = BankChartViewPagerAdapter(this@BankChartFragment)
        bankChartViewPager?.let { pager ->
            TabLayoutMediator(view.findViewById(R.id.bankChartTabLayout), pager) { tab, position ->
                tab.text = when (position) {
                    0 -> getString(R.string.common_hour)
                    1 -> getString(R.string.common_today)
                    2 -> getString(R.string.common_month)
                    3 -> getString(R.string.common_year)
                    else -> ""
                }
            }.attach()
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment through ViewModelProviders.of(this).
        viewModel = ViewModelProviders.of(this).get(BankChartViewModel::class.java)
        viewModel?.apply {
            // The activity and context are assigned before the read is launched, so readTotalData
            // can already use them.
            mainActivity = getMainActivity()
            context = this@BankChartFragment.context?.applicationContext
            launch(Dispatchers.IO) {
                readTotalData()
            }
            // Observed with viewLifecycleOwner, so updates stop when the view is destroyed. Null
            // values, and start addresses other than the four below, are ignored.
            totalDataResult.observe(viewLifecycleOwner, Observer {
                it ?: return@Observer
                // register start addresses of the bank totals
                when (it.startAddr) {
                    2565 -> {
                        totalCharge?.text = it.value
                    }
                    2567 -> {
                        totalChargingPower?.text = it.value
                    }
                    2571 -> {
                        totalDischargePower?.text = it.value
                    }
                    2573 -> {
                        totalDischargeElectricEnergy?.text = it.value
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels this fragment's MainScope, ending coroutines started from it.
        cancel()
    }

    companion object {
        @JvmStatic
        fun newInstance() = BankChartFragment()
    }

    class BankChartViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * Fixed at 4. It must stay in step with createFragment and the tab titles.
         */
        override fun getItemCount() = 4
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> BankHourChartFragment.newInstance()
                1 -> BankDayChartFragment.newInstance()
                2 -> BankMonthChartFragment.newInstance()
                3 -> BankYearChartFragment.newInstance()
                else -> throw IndexOutOfBoundsException("一共只有四个寄存器表格")
            }
        }
    }
}
