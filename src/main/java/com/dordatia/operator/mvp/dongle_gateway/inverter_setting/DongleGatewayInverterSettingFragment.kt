/*
 * Builds a three-tab inverter settings screen and routes Bluetooth replies to its view model. A
 * ViewPager2 holds the overview, initial and other setting pages, and a TabLayoutMediator labels
 * their tabs. While the screen is visible, a receive listener is registered on the host activity
 * if that activity is a BleConnecter, and it is removed when the screen is hidden. Received data
 * and command timeouts are forwarded to the view model. Once the activity is created, the view
 * model receives the connecter, a loading tip appears and the gateway protocol request starts. The
 * tip is cancelled when the protocol LiveData emits.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.BleConnecter
import com.dordatia.operator.smart_link.ui.dg.inv_1p.OnePInvActivityJ
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.bleutils.BleReceiveInterface
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class DongleGatewayInverterSettingFragment : BaseSupportFragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
            DongleGatewayInverterSettingFragment().apply {
                // The argument bundle is left empty, so no parameters are passed in.
                arguments = Bundle().apply {
                }
            }
    }


    /**
     * This is assigned in onCreateView and stays null before the view exists.
     */
    var dongleGatewayInverterSettingViewPager: ViewPager2? = null

    /**
     * The page order here must match the tab titles that the mediator assigns below: 0 overview, 1
     * initial, 2 other.
     */
    class InverterSettingViewPagerAdapter(fragment: Fragment) :
        FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int {
            // The count is fixed, and createFragment covers exactly positions 0 to 2.
            return 3
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    DongleGwInvOverviewSettingFragment.newInstance()
                }
                1 -> {
                    DongleGwInvInitialSettingFragment.newInstance()
                }
                2 -> {
                    DongleGwInvOtherSettingFragment.newInstance()
                }
                else -> {
                    throw IndexOutOfBoundsException("一共只有三个列表")
                }
            }

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_dongle_gateway_inverter_setting,
            container, false)
        val toolbar = root.findViewById<MyToolBar>(R.id.toolbar)
        dongleGatewayInverterSettingViewPager = root.findViewById(R.id.dongleGatewayInverterSettingViewPager)
        // Passing the fragment ties the page fragments to this fragment's child fragment manager
        // and lifecycle.
        val viewModelAdapter = InverterSettingViewPagerAdapter(this)
        dongleGatewayInverterSettingViewPager?.apply {
            adapter = viewModelAdapter
        }
        toolbar.setTvCenter(getString(R.string.common_inverterSet))
        toolbar.setLeftText(getString(R.string.common_back))

        toolbar.tvLeftIcon.setOnClickListener {
            // If the host is OnePInvActivityJ, back finishes that activity. In any other host,
            // this fragment is popped.
            if (activity is OnePInvActivityJ)
                activity?.finish()
            else
                pop()
        }

        val tabLayout = root.findViewById<TabLayout>(R.id.tabLayout)
        // attach needs the adapter already set on the pager, which is why it runs after the
        // adapter is assigned above.
        dongleGatewayInverterSettingViewPager?.let { viewPager2 ->
            TabLayoutMediator(
                tabLayout,
                viewPager2,
                TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                    when (position) {
                        0 -> {
                            tab.text = getString(R.string.dgset_string_info)
                        }
                        1 -> {
                            tab.text = getString(R.string.dgset_string_init)
                        }
                        2 -> {
                            tab.text = getString(R.string.dgset_string_set)
                        }
                    }
                }
            ).attach()
        }

        return root
    }

    /**
     * This is created in onActivityCreated. Until then, the receive listener's calls to it do
     * nothing.
     */
    var viewModel: DongleGwInvSettingViewModel? = null

    /**
     * Returns null when the host does not implement BleConnecter. In that case no listener is
     * added or removed, and the view model receives null.
     */
    fun getMainActivity(): BleConnecter? {
        return if (activity is BleConnecter)
            activity as BleConnecter
        else
            null
    }

    /**
     * This is paired with onSupportVisible, so Bluetooth replies reach the view model only while
     * this screen is shown.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        getMainActivity()?.removeReceiveListener(bleReceiveInterface)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        getMainActivity()?.addReceiveListener(bleReceiveInterface)
    }

    /**
     * A single instance is kept so that the remove call gets the same reference that the add call
     * registered.
     */
    private val bleReceiveInterface = object : BleReceiveInterface {
        override fun receiveFromBle(lastSendCommand: ByteArray, retData: ByteArray) {
            viewModel?.receiveFromBle(lastSendCommand, retData)
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String) {
            viewModel?.commandTimeOut(lastSendCommand, errStr)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DongleGwInvSettingViewModel::class.java)
        viewModel?.let {
            // The connecter is handed over before the protocol request starts.
            it.setMainActivity(getMainActivity())
            showLoading(getString(R.string.get_protocol_data))
            it.getGatewayProtocol()
            // The emitted value is ignored, and any emission closes the loading tip opened above.
            it.getGatewayProtocolLiveData().observe(viewLifecycleOwner,{ _ ->
                cancelTips()
            })

        }

    }

}
