/*
 * Drives a Bluetooth LE connection to one device, reusing the Wi-Fi screen layout and flow of its
 * base class with the Wi-Fi-only controls hidden. Callers build it through newInstance, which
 * packs MAC, name, type and, optionally, firmware data into the arguments Bundle. Once the
 * activity exists, it fetches an activity-scoped view model, observes failure, status and event
 * streams, then starts the flow with gotoNext. Its overrides of connect, failWait and
 * getDeviceTitle feed the base flow the device MAC, name and retry button.
 */
package com.dordatia.operator.mvp.linkit.ble_connect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.Event.EventLinkitString
import com.dordatia.operator.R
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.linkit.LinKitBleViewModel
import com.dordatia.operator.mvp.linkit.LinKitBleViewModelFactory
import com.dordatia.operator.ui.fragment.linkit.WIfiFragment
import com.dordatia.operator.ui.widget.LinkitDialog
import com.dordatia.operator.ui.widget.MyTextView

class BleConnectFragment : WIfiFragment() {

    private var btnNext: MyTextView? = null

    private var viewModel: LinKitBleViewModel? = null

    companion object {
        private const val TYPE = "TYPE"
        private const val DEVICE_MAC = "DEVICE_MAC"
        private const val DEVICE_NAME = "DEVICE_NAME"

        /**
         * The type stored here under the TYPE key is what onActivityCreated reads back to build
         * the view model factory.
         */
        fun newInstance(deviceMac: String?, deviceName: String?, type:String?) =
            BleConnectFragment().apply {
                arguments = Bundle().apply {
                    putString(DEVICE_MAC, deviceMac)
                    putString(DEVICE_NAME, deviceName)
                    putString(TYPE, type)
                }
            }

        /**
         * The firmware list and bean go in under literal keys that nothing in this class reads
         * back.
         */
        fun newInstance(
            deviceMac: String?,
            deviceName: String?,
            firmwareBeanList: ArrayList<FirmwareInfo?>?,
            firmwareReleasedTypeBean: FirmwareInfo?,
            type:String?
        ) =
            BleConnectFragment().apply {
                arguments = Bundle().apply {
                    putString(DEVICE_MAC, deviceMac)
                    putString(DEVICE_NAME, deviceName)
                    putSerializable("FIRMWARE_RELEASED_TYPE_BEAN_LIST", firmwareBeanList)
                    putSerializable("FIRMWARE_RELEASED_TYPE_BEAN", firmwareReleasedTypeBean)
                    putString(TYPE, type)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_wifi, container, false)
        // The shared layout is the Wi-Fi one, so the current-network label, password tips and
        // Wi-Fi button are hidden.
        root.findViewById<MyTextView>(R.id.current_wifi).visibility = View.GONE
        root.findViewById<MyTextView>(R.id.passwordTipsTv).visibility = View.GONE
        root.findViewById<MyTextView>(R.id.btn_wifi).visibility = View.GONE
        activity?.run {
            showLoading(this, "")
        }
        // The next button retries the flow through gotoNext; connect hides it and failWait shows
        // it again.
        btnNext = root.findViewById(R.id.btn_next)
        btnNext?.background = resources.getDrawable(R.drawable.button_green)
        btnNext?.setTextColor(resources.getColor(R.color.white))
        btnNext?.setTouchSprint(true)
        btnNext?.setOnClickListener { gotoNext() }
        // Going back only pops when exit() returns true.
        root.findViewById<ImageView>(R.id.backTV).setOnClickListener { if (exit()) pop() }
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = this.activity ?: return
        // The view model is scoped to the activity, not this fragment, so its state and LiveData
        // are shared with anything else in the same activity that asks for LinKitBleViewModel.
        viewModel = ViewModelProviders.of(activity, LinKitBleViewModelFactory(arguments?.getString("TYPE")))
            .get(LinKitBleViewModel::class.java)
        viewModel?.run {
            connectFail.observe(viewLifecycleOwner) {
                // The emitted value is used as a string resource id for the dialog text, and a
                // null value is ignored.
                it?.run {
                    this@BleConnectFragment.activity?.run activity@{
                        cancelTips(this)
                        LinkitDialog(this).run {
                            setCancelAble(false)
                            setTitleIcon(this@activity.getString(R.string.fa_dislink))
                            setContent(this@activity.getString(it))
                            setOnOkClickListener(object : LinkitDialog.OkOnClickListener {
                                override fun onClick() {
                                    // Both OK and cancel close the whole activity, and the dialog
                                    // cannot be dismissed otherwise.
                                    this@activity.finish()
                                }

                                override fun onCancel() {
                                    this@activity.finish()
                                }
                            })
                            showMyDialog()
                        }
                    }
                }
            }
            connectStatus.observe(viewLifecycleOwner) {
                // Only a true status shows the loading tip; false or null changes nothing here.
                if (it == true) {
                    this@BleConnectFragment.activity?.run {
                        showLoading(this, "")
                    }
                }
            }

            receiveEvent.observe(viewLifecycleOwner) {
                // Only EventLinkitString events are passed on to receiveEvent; any other type is
                // dropped.
                when (it) {
                    is EventLinkitString -> {
                        receiveEvent(it)
                    }
                }
            }
        }

        // Starts the flow as soon as observers are in place, so early results are not missed.
        gotoNext()
    }

    override fun failWait(time: Int) {
        super.failWait(time)
        btnNext?.visibility = View.VISIBLE
    }

    override fun getDeviceTitle(): String {
        // A missing name gives an empty title rather than null.
        return arguments?.getString(DEVICE_NAME) ?: ""
    }

    override fun connect() {
        btnNext?.visibility = View.GONE
        activity?.run {
            showLoading(this, getString(R.string.connect_connecting))
        }
        viewModel?.run deviceMac@{
            // stopSearch and useBle run before the MAC is read, so with no MAC they still run, and
            // the return then leaves connect without connecting.
            stopSearch()
            useBle()
            connect(arguments?.getString(DEVICE_MAC) ?: return)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears any loading tip or dialog this fragment left on the activity.
        activity?.run {
            cancelTips(this)
        }
    }
}
