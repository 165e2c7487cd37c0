/*
 * Shows an inverter's model and firmware versions, and lets the user pick an LCD or DSP firmware
 * from two tabbed lists and start an upgrade. The views are looked up in onCreateView, and the
 * view models are created later in onActivityCreated from the "BLE_MAC" argument. LiveData
 * observers then fill the version and model texts. The upgrade button sends the selected firmware
 * id, plus the version shown for the active tab, to an activity-scoped view model. A loading
 * dialog opens when the view is created and closes only when the DSP version arrives.
 */
package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade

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
import com.dordatia.operator.ui.widget.MyTextView
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.tabs.TabLayoutMediator

class DgInv25FirmwareListFragment : Fragment(), Tips by TipsDelegate() {

    companion object {
        @JvmStatic
        fun newInstance(mac: String): DgInv25FirmwareListFragment =
                DgInv25FirmwareListFragment().apply {
                    val bundle = Bundle()
                    // onActivityCreated reads this key; without it no view model is built, so the
                    // upgrade button can only show the "select firmware" tip.
                    bundle.putString("BLE_MAC", mac)

                    arguments = bundle
                }
    }

    /**
     * These are filled by the LiveData observers, and the upgrade button reads the LCD and DSP
     * texts as the current version.
     */
    private var lcdVerTextView: TextView? = null
    private var lcdBootVerTextView: TextView? = null
    private var dspVerTextView: TextView? = null
    private var modelTextView: TextView? = null

    /**
     * This is scoped to this fragment and holds the id of the chosen firmware.
     */
    private var viewModel: DgInv25FirmwareListViewModel? = null

    /**
     * This is scoped to the host activity, so the activity shares this instance and receives the
     * upgrade request.
     */
    private var parentActivityViewModel: DgFirmwareUpgradeViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val root = inflater.inflate(R.layout.dg_inv_25_firmware_list_fragment, container, false)
        // Only the DSP version observer cancels this, so the dialog stays up until that value
        // arrives.
        activity?.showLoading(getString(R.string.common_loading))
        root.findViewById<MyToolBar>(com.dordatia.operator.R.id.toolbar)?.apply {
            setTvCenter(getString(com.dordatia.operator.R.string.inverter_upgrade))
            setLeftText(getString(com.dordatia.operator.R.string.common_back))
            tvLeftIcon.setOnClickListener {
                activity?.finish()
            }
        }

        val viewPager2 = root.findViewById<ViewPager2>(R.id.firmwareListViewPager2)
        viewPager2.adapter = InvFirmwareListViewPager2Adapter(this)
        // The tab titles must follow the same position order as the adapter's createFragment, with
        // 0 for LCD and 1 for DSP.
        TabLayoutMediator(root.findViewById(R.id.tabLayout), viewPager2) { tab, position ->
            when (position) {
                0 -> {
                    tab.text = "LCD"
                }
                1 -> {
                    tab.text = "DSP"
                }
            }
        }.attach()

        root.findViewById<MyTextView>(R.id.start_upgrade_tv).setOnClickListener {
            val fwId = viewModel?.currentSelectFirmwareId
            // A null view model also yields a null id, so this branch covers a missing MAC
            // argument too.
            if (fwId.isNullOrBlank()) {
                activity?.showTipsByDialog(getString(R.string.please_select_the_firmware_to_upgrade))
                return@setOnClickListener
            }
            // The current version sent along depends on which tab (LCD or DSP) is selected
            parentActivityViewModel?.gotoStartUpgrade(viewModel?.currentSelectFirmwareId,
                    if (root.findViewById<ViewPager2>(R.id.firmwareListViewPager2).currentItem == 0) {
                        lcdVerTextView?.text?.toString()
                    } else {
                        dspVerTextView?.text?.toString()
                    }
            )
        }

        // These fields are assigned after the click listener is registered, but the listener only
        // runs after a later tap, so by then they are set.
        lcdVerTextView = root.findViewById(R.id.app_ver_tv)
        lcdBootVerTextView = root.findViewById(R.id.app_lcd_boot_tv)
        dspVerTextView = root.findViewById(R.id.boot_ver_tv)
        modelTextView = root.findViewById(R.id.model_info_tv)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val mac = arguments?.getString("BLE_MAC") ?: return
        viewModel = ViewModelProviders.of(this, DgBleCommunicationViewModelFactory(mac))[DgInv25FirmwareListViewModel::class.java]
        viewModel?.apply {
            // The requests are issued before the observers attach. LiveData still delivers an
            // already-set value once an observer becomes active.
            getModel()
            getVer()
            lcdBootVerLiveData.observe(this@DgInv25FirmwareListFragment, Observer {
                lcdBootVerTextView?.text = it ?: ""
            })
            lcdVerLiveData.observe(this@DgInv25FirmwareListFragment, Observer {
                lcdVerTextView?.text = it ?: ""
            })
            dspVerLiveData.observe(this@DgInv25FirmwareListFragment, Observer {
                // When the DSP version arrives, the loading dialog from onCreateView is closed.
                activity?.cancelTips()
                dspVerTextView?.text = it ?: ""
            })

            modelLiveData.observe(this@DgInv25FirmwareListFragment, Observer {
                modelTextView?.text = it ?: ""
            })
        }

        // The version observers are already attached above, so returning here only skips the
        // activity-scoped view model.
        activity ?: return
        arguments?.getString("BLE_MAC") ?: return
        // The view model is keyed on the activity, so its instance is the one the host activity
        // uses.
        parentActivityViewModel = ViewModelProviders.of(activity!!, DgBleCommunicationViewModelFactory(arguments?.getString("BLE_MAC")!!))[DgFirmwareUpgradeViewModel::class.java]
    }

    class InvFirmwareListViewPager2Adapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * There are two pages, matching the two tab titles.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment =
                when (position) {
                    0 -> {
                        DgInv25LcdFirmwareListFragment.newInstance()
                    }
                    1 -> {
                        DgInv25DspFirmwareListFragment.newInstance()
                    }
                    else -> {
                        // Any position other than 0 or 1 throws.
                        throw IndexOutOfBoundsException("一共只有两种")
                    }
                }
    }
}
