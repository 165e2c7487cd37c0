/*
 * Shows current power, today's yield and total yield above a three-tab pager of day, month and
 * year charts. onCreateView inflates the layout, wires the pager and tabs and caches the text
 * views. onActivityCreated then fetches the activity-scoped view model, calls getInfo and observes
 * three LiveData streams of (value, unit) pairs. Each label is built from the current protocol's
 * register map, with a localized fallback. The refresh spinner starts on, and only the total-yield
 * observer turns it off, so a refresh relies on refreshData leading to a new total-yield emission.
 */
package com.dordatia.operator.smart_link.ui.inv.chart.fragment.no_screen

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
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class NoScreenChartFragment: Fragment() {

    /**
     * Assigned in onActivityCreated, after the refresh listener exists, so that listener reaches
     * it through a null-safe call.
     */
    private var viewModel: NoScreenChartViewModel? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var currentPowerTv: TextView? = null
    private var currentPowerDesTv: TextView? = null

    private var todayTv: TextView? = null
    private var todayDesTv: TextView? = null

    private var totalTv: TextView? = null
    private var totalDesTv: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_no_screen_chart, container, false)


        root.findViewById<ViewPager2>(R.id.viewPager2)?.adapter = ChartViewPagerAdapter(this)
        // With swiping off, pages change only when a tab is selected through the mediator below.
        root.findViewById<ViewPager2>(R.id.viewPager2)?.isUserInputEnabled = false
        swipeRefreshLayout = root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            ?.apply {
                // Stays on until the first total-yield value arrives in onActivityCreated.
                isRefreshing = true
                setOnRefreshListener {
                    viewModel?.refreshData()
                }
            }

        // Positions 0 to 2 match the adapter's three pages; any other position gets an empty
        // title.
        TabLayoutMediator(root.findViewById<TabLayout>(R.id.tabLayout), root.findViewById<ViewPager2>(R.id.viewPager2)
        ) { tab, pos ->
            tab.text = when(pos) {
                0 -> getString(R.string.unit_day)
                1 -> getString(R.string.common_month)
                2 -> getString(R.string.common_year)
                else -> ""
            }
        }.attach()


        currentPowerTv = root.findViewById(R.id.currentPowerTv)
        currentPowerDesTv = root.findViewById(R.id.currentPowerDesTv)
        todayTv = root.findViewById(R.id.todayTv)
        todayDesTv = root.findViewById(R.id.todayDesTv)
        totalTv = root.findViewById(R.id.totalTv)
        totalDesTv = root.findViewById(R.id.totalDesTv)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity, so the same instance outlives this fragment's view and is shared
        // with anything else asking the activity for it.
        viewModel = ViewModelProviders.of(requireActivity()).get(NoScreenChartViewModel::class.java)


        viewModel?.let {
            it.getInfo()


            // Observing with viewLifecycleOwner removes these observers when the view is
            // destroyed, so they never write to stale text views.
            it.pacLiveData.observe(viewLifecycleOwner, Observer {pair ->
                currentPowerTv?.text = pair.first
                // If register 29 is in the map, the label is its name with its unit, for example
                // "Pac(W)", and pair.second is ignored; a blank or "N/A" unit gives "Pac()". Only
                // a missing map or register falls back to the localized text.
                currentPowerDesTv?.text = getRegisterNameAndUtil(
                    "%s(%s)", 29,
                    "${getString(R.string.lcd_current)}(${pair.second})")
            })

            it.dYieldLiveData.observe(viewLifecycleOwner, Observer {pair ->
                todayTv?.text = pair.first
                todayDesTv?.text = getRegisterNameAndUtil(
                    "%s(%s)", 24,
                    "${getString(R.string.lcd_today)}(${pair.second})")
            })

            it.tYieldLiveData.observe(viewLifecycleOwner, Observer {pair ->
                totalTv?.text = pair.first
                totalDesTv?.text = getRegisterNameAndUtil(
                    "%s(%s)", 22,
                    "${getString(R.string.common_total_power_generation)}(${pair.second})")
                // Only this observer clears the spinner, so a refresh that never updates total
                // yield leaves it spinning.
                swipeRefreshLayout?.isRefreshing = false
            })
        }
    }


    class ChartViewPagerAdapter(
        fragment: Fragment
    ): FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int {
            // Must stay in step with the branches of createFragment and the tab titles.
            return 3
        }

        override fun createFragment(position: Int): Fragment {
            return when(position) {
                0 -> InvDayChartFragment.newInstance()
                1 -> InvMonthChartFragment.newInstance()
                2 -> InvYearChartFragment.newInstance()
                else -> throw IndexOutOfBoundsException("一共只有3个寄存器表格")
            }
        }
    }

    /**
     * Falls back to defaultVal when there is no current register map or the address is not in it.
     */
    private fun getRegisterName(registerAddress: Int, defaultVal: String = ""): String {
        return (ProtocolManager.getCurrentProtocolRegisterMap()?.get(registerAddress)
            ?.name ?: defaultVal)
    }

    // Blank units or units containing "N/A" are shown as empty
    private fun getRegisterUtil(formatStr: String, registerAddress: Int, defaultVal: String = ""): String {
        // The default is used only when the map or the register is missing; a present register
        // with an unusable unit yields an empty string instead.
        val unit = (ProtocolManager.getCurrentProtocolRegisterMap()?.get(registerAddress)
            ?.let { registerBean ->
                registerBean.formattedUnit.let { unit ->
                    if (!unit.isNullOrBlank() && !unit.contains("N/A")) {
                        unit
                    } else {
                        ""
                    }
                }
            } ?: defaultVal)
        // formatStr must hold exactly one %s, for example "(%s)" with "kWh" gives "(kWh)".
        return String.format(formatStr, unit)
    }

    /**
     * formatStr needs two %s slots, name then unit; the name comes from getRegisterName, which
     * queries the map again with an empty default.
     */
    private fun getRegisterNameAndUtil(formatStr: String, registerAddress: Int, defaultVal: String = ""): String {
        return ProtocolManager.getCurrentProtocolRegisterMap()?.get(registerAddress)
            ?.let { registerBean ->
                registerBean.formattedUnit.let { unit ->
                    if (!unit.isNullOrBlank() && !unit.contains("N/A")) {
                        unit
                    } else {
                        ""
                    }
                }
            }
            ?.let { unit ->
                String.format(formatStr, getRegisterName(registerAddress), unit)
            }?:defaultVal
    }


    companion object {
        fun newInstance(): NoScreenChartFragment {
            return NoScreenChartFragment().apply {
                // The bundle carries no arguments; each call returns a fresh instance.
                arguments = Bundle().apply {

                }
            }
        }

    }
}
