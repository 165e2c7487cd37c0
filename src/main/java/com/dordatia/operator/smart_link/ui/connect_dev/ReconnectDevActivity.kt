/*
 * Runs a reconnect attempt to a hardware device and shows its progress as a list of status rows.
 * On create it adds a "connecting" row, asks ReconnectViewModel to reconnect, then observes an
 * integer status. A status of 1 marks success and closes the screen after a three-second
 * countdown. A status of -1 marks failure and picks a hint from the connector type held by
 * HardwareDataSource, while -2 reports an unknown device and leads back to InstallerMainActivity.
 * The activity is its own main-thread coroutine scope, which is cancelled in onDestroy.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.NetworkUtils
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.data.connector.BleConnector
import com.dordatia.operator.smart_link.data.connector.Connector
import com.dordatia.operator.smart_link.data.connector.WiFiConnector
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.activity.InstallerMainActivity
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Delegating to MainScope makes launch run on the main thread, so the countdown coroutine can
 * write to views directly.
 */
class ReconnectDevActivity : KeepScreenOnActivity(), CoroutineScope by MainScope() {

    /**
     * Assigned in onCreate. Calls go through ?., so a call made before assignment is silently
     * skipped.
     */
    private var viewModel: ReconnectViewModel? = null

    /**
     * Rows are addressed by id: id 1 is the progress row, and Int.MAX_VALUE is reserved for the
     * single info row managed by setInfo.
     */
    private val connectStatusListAdapter: ConnectDevActivity.ConnectStatusListAdapter =
        ConnectDevActivity.ConnectStatusListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_dev)

        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        findViewById<TextView>(R.id.devNameTv).text = ""

        viewModel = ViewModelProviders.of(this).get(ReconnectViewModel::class.java)

        findViewById<RecyclerView>(R.id.statusList).apply {
            this.adapter = connectStatusListAdapter
        }

        // Must come after the view model is assigned above, or viewModel?.reconnect() does nothing
        // and only the connecting row appears.
        startReconnect()

        viewModel?.run {
            // The activity is the lifecycle owner, so LiveData delivers updates only while it is
            // started and drops the observer when it is destroyed.
            connectStatusLiveData.observe(this@ReconnectDevActivity, Observer {
                when (it) {
                    // reconnected
                    1 -> {
                        val successMsg = getString(R.string.dg_reconnect_success)
                        connectStatusListAdapter.addStatus(1, successMsg)
                        val enterSettingMsg = getString(R.string.dg_reconnect_success)
                        setSuccessStatus(
                            1,
                            enterSettingMsg
                        )
                        findViewById<MaterialButton>(R.id.retryButton).text =
                            getString(R.string.common_got_it)
                        findViewById<MaterialButton>(R.id.retryButton).visibility = View.VISIBLE
                        findViewById<MaterialButton>(R.id.retryButton).setOnClickListener {
                            finish()
                        }
                        // count down on the button, then close
                        launch {
                            for (time in 3 downTo 1) {
                                if (isActive) {
                                    findViewById<MaterialButton>(R.id.retryButton).text =
                                        getString(R.string.common_got_it) + "($time)"
                                }
                                delay(1000)
                            }
                            if (isActive) {
                                findViewById<MaterialButton>(R.id.retryButton).text =
                                    getString(R.string.common_got_it)
                                finish()
                            }
                        }
                    }

                    // connection failed
                    -1 -> {
                        setFailureStatus(
                            1,
                            getString(R.string.connect_connect_failed)
                        )
                        // The hint depends on the connector type. A disabled radio gets its own
                        // message, and otherwise two numbered likely causes are shown as "1.
                        // ...\n2. ...".
                        val connector: Connector? = HardwareDataSource.connector
                        if (connector is BleConnector) {
                            // A missing BluetoothManager or adapter yields null, which ?: false
                            // treats as Bluetooth off.
                            val btOpened =
                                (applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.isEnabled
                                    ?: false
                            if (!btOpened) {
                                setInfo(getString(R.string.sl_bluetooth_disabled))
                            } else {
                                setInfo(
                                    "1." + getString(R.string.connect_too_far) + "\n2." + getString(R.string.connect_occupy)
                                )
                            }
                        } else if (connector is WiFiConnector) {
                            val wifiOpened =
                                (applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.isWifiEnabled
                            // The value is nullable. Comparing with != true treats a missing
                            // WifiManager the same as Wi-Fi disabled.
                            if (wifiOpened != true) {
                                setInfo(getString(R.string.sl_wifi_disabled))
                            } else {
                                setInfo(
                                    "1." + getString(R.string.connect_too_far) + "\n2." + getString(R.string.connect_occupy)
                                )
                            }
                        } else {
                            setInfo(
                                "1." + getString(R.string.connect_too_far) + "\n2." + getString(R.string.connect_occupy)
                            )
                        }
                    }

                    // connected to an unknown device
                    -2 -> {
                        setFailureStatus(
                            1,
                            getString(R.string.connect_connect_failed)
                        )
                        // Both branches return to InstallerMainActivity rather than retrying the
                        // reconnect. The BLE branch labels the button as retry, and the Wi-Fi
                        // branch appends the current SSID and labels it quit.
                        if (HardwareDataSource.connector is BleConnector) {
                            setInfo(getString(R.string.sl_unknown_device))
                            findViewById<MaterialButton>(R.id.retryButton).text =
                                getString(R.string.error_retry)
                            findViewById<MaterialButton>(R.id.retryButton).visibility = View.VISIBLE
                            findViewById<MaterialButton>(R.id.retryButton).setOnClickListener {
                                findViewById<MaterialButton>(R.id.retryButton).visibility = View.GONE
                                connectStatusListAdapter.setList(null)
                                // finishToActivity with false keeps InstallerMainActivity itself
                                // and closes the activities above it, this one included.
                                ActivityUtils.finishToActivity(InstallerMainActivity::class.java, false, true)
                            }
                        } else {
                            setInfo(getString(R.string.sl_unknown_device) + " - " + NetworkUtils.getSSID())
                            findViewById<MaterialButton>(R.id.retryButton).text =
                                getString(R.string.common_quit)
                            findViewById<MaterialButton>(R.id.retryButton).visibility = View.VISIBLE
                            findViewById<MaterialButton>(R.id.retryButton).setOnClickListener {
                                findViewById<MaterialButton>(R.id.retryButton).visibility = View.GONE
                                connectStatusListAdapter.setList(null)
                                ActivityUtils.finishToActivity(InstallerMainActivity::class.java, false, true)
                            }
                        }
                    }
                }

                // Covers -1 and any value not handled above. Status 1 and -2 already configured
                // the button, so they are excluded here to keep their click handlers.
                if (it != 1 && it != -2) {
                    findViewById<MaterialButton>(R.id.retryButton).text = getString(R.string.error_retry)
                    findViewById<MaterialButton>(R.id.retryButton).visibility = View.VISIBLE
                    findViewById<MaterialButton>(R.id.retryButton).setOnClickListener {
                        // Retry hides the button and empties the list, so startReconnect begins a
                        // fresh list with a single progress row.
                        findViewById<MaterialButton>(R.id.retryButton).visibility = View.GONE
                        connectStatusListAdapter.setList(null)
                        startReconnect()
                    }
                }
            })
        }
    }

    /**
     * Keeps at most one info row at the end of the list. If the last row already has id
     * Int.MAX_VALUE, its text is replaced in place and only that position is notified; otherwise a
     * new INFO row is appended.
     */
    private fun setInfo(description: String) {
        val info = connectStatusListAdapter.data.lastOrNull()
        if (info?.id == Int.MAX_VALUE) {
            connectStatusListAdapter.data.last().description = description
            connectStatusListAdapter.notifyItemChanged(connectStatusListAdapter.itemCount - 1)
        } else {
            connectStatusListAdapter.addData(
                Status(
                    Int.MAX_VALUE,
                    Status.INFO,
                    description
                )
            )
        }
    }

    /**
     * Adds the progress row with id 1 before starting the attempt. setSuccessStatus and
     * setFailureStatus later look for that id.
     */
    private fun startReconnect() {
        val connectingWifiMsg =
            getString(R.string.connect_connecting)
        connectStatusListAdapter.addStatus(
            1,
            connectingWifiMsg
        )

        viewModel?.reconnect()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home finishes the screen, but the event is still passed to super and its result is
            // returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops the countdown, so it cannot call finish or touch
        // views of a destroyed activity.
        cancel()
        super.onDestroy()
    }

    private fun setSuccessStatus(id: Int, description: String) {
        // find returns the first PROCESSING row, and the status changes only if that row has the
        // given id. For example, if row 1 was already marked FAILURE, the call does nothing.
        val last = connectStatusListAdapter.data.find { it.status == Status.PROCESSING }
        if (last != null && id == last.id) {
            connectStatusListAdapter.setStatus(id, Status.SUCCESS, description)
        }
    }

    private fun setFailureStatus(id: Int, description: String) {
        // Same rule as setSuccessStatus: only a row with this id that is the first PROCESSING row
        // is marked FAILURE.
        val last = connectStatusListAdapter.data.find { it.status == Status.PROCESSING }
        if (last != null && id == last.id) {
            connectStatusListAdapter.setStatus(id, Status.FAILURE, description)
        }
    }
}
