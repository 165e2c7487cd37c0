/*
 * Energy storage chart screen: a four-page ViewPager2 of hour, day, month and year chart fragments
 * under matching tabs, above four total values fed by EnergyStorageChartViewModel. Views are
 * looked up in onCreateView and the view model is bound in onActivityCreated, so every observer
 * finds its TextView already set. The view model comes from the activity, and the chart pages
 * fetch the same class from the activity, so they share one instance. Pull-to-refresh calls
 * refreshData, and the spinner, started at creation, stops only when the discharged energy total
 * arrives.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.energy_storage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dordatia.operator.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class EnergyStorageChartFragment : Fragment() {

    companion object {
        fun newInstance() = EnergyStorageChartFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * Null until onActivityCreated; because of the safe call, a pull before then does nothing.
     */
    private var viewModel: EnergyStorageChartViewModel? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var totalCharge: TextView? = null
    private var totalChargeDes: TextView? = null

    private var totalChargingPower: TextView? = null
    private var totalChargingPowerDes: TextView? = null

    private var totalDischargePower: TextView? = null
    private var totalDischargePowerDes: TextView? = null

    private var totalDischargeElectricEnergy: TextView? = null
    private var totalDischargeElectricEnergyDesTv: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_smartlink_es_chart, container, false)

        v.findViewById<ViewPager2>(R.id.viewPager2)?.adapter = ChartViewPagerAdapter(this)
        // Swiping is turned off, so pages change only through the tabs.
        v.findViewById<ViewPager2>(R.id.viewPager2)?.isUserInputEnabled = false

        swipeRefreshLayout = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.apply {
            // The spinner runs from the first display until the discharge energy observer turns it
            // off.
            isRefreshing = true
            setOnRefreshListener {
                viewModel?.refreshData()
            }
        }

        // The mediator takes its tab count from the adapter's four pages and labels each by
        // position, in the same order the adapter creates the hour, day, month and year fragments;
        // attach is required for the binding to take effect.
        TabLayoutMediator(v.findViewById<TabLayout>(R.id.tabLayout), v.findViewById<ViewPager2>(R.id.viewPager2)) { tab, position ->
            when (position) {
                0 -> {
                    tab.text = getString(R.string.unit_hour)
                }
                1 -> {
                    tab.text = getString(R.string.unit_day)
                }
                2 -> {
                    tab.text = getString(R.string.common_month)
                }
                3 -> tab.text = getString(R.string.common_year)
                else -> {
                    // Unreachable while getItemCount returns 4.
                    tab.text = ""
                }
            }
        }.attach()

        totalCharge = v.findViewById(R.id.totalCharge)
        totalChargeDes = v.findViewById(R.id.totalChargeDes)

        totalChargingPower = v.findViewById(R.id.totalChargingPower)
        totalChargingPowerDes = v.findViewById(R.id.totalChargingPowerDes)

        totalDischargePower = v.findViewById(R.id.totalDischargePower)
        totalDischargePowerDes = v.findViewById(R.id.totalDischargePowerDes)

        totalDischargeElectricEnergy = v.findViewById(R.id.totalDischargeElectricEnergy)
        totalDischargeElectricEnergyDesTv = v.findViewById(R.id.totalDischargeElectricEnergyDesTv)

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so the chart pages hear its refresh signal.
        viewModel = ViewModelProviders.of(requireActivity()).get(EnergyStorageChartViewModel::class.java)
        viewModel?.apply {
            // getInfo runs before the observers are added; LiveData hands each observer the latest
            // value once it becomes active, so values set in between still show.
            getInfo()
            // Each observer shows only the first part of the emitted value and uses the fragment,
            // not its view lifecycle, as owner.
            totalChargeLiveData.observe(this@EnergyStorageChartFragment, Observer {
                totalCharge?.text = it.first
            })
            totalChargingPowerLiveData.observe(this@EnergyStorageChartFragment, Observer {
                totalChargingPower?.text = it.first
            })

            totalDischargePowerLiveData.observe(this@EnergyStorageChartFragment, Observer {
                totalDischargePower?.text = it.first
            })

            totalDischargeElectricEnergyLiveData.observe(this@EnergyStorageChartFragment, Observer {
                totalDischargeElectricEnergy?.text = it.first
                // Only this stream clears the spinner, so it stops once the discharge energy
                // arrives even if other totals are still pending.
                swipeRefreshLayout?.isRefreshing = false
            })

        }
    }

    class ChartViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * Four pages, one per tab; changing this count requires matching cases in createFragment
         * and in the tab labels.
         */
        override fun getItemCount(): Int = 4

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    EsHourChartFragment.newInstance()
                }
                1 -> {
                    EsDayChartFragment.newInstance()
                }
                2 -> {
                    EsMonthChartFragment.newInstance()
                }
                3 -> {
                    EsYearChartFragment.newInstance()
                }
                else -> {
                    // Any position outside 0 to 3 throws.
                    throw IndexOutOfBoundsException("一共只有4个寄存器表格")
                }
            }
        }
    }

}
