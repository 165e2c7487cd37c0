/*
 * Shows which uplink networks the gateway supports and which one it is using, lets the user pick a
 * different one, and sends the switch request through a save-and-reboot screen. The starting state
 * comes from the NETS and NETU intent extras; after a switch it comes from DgInfo.dgGwInfo.
 * Tapping a row only records the choice in currentSelectNetu. The title-bar switch item compares
 * that choice with currentNetu and, after confirmation, starts SaveAndRebootActivity. When that
 * screen returns, onActivityResult marks this activity's result OK and redraws through
 * refreshViewByGwInfoJson.
 */
package com.dordatia.operator.smart_link.ui.dg.network.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.dg.DgCommand
import com.dordatia.operator.smart_link.ui.dg.DgInfo
import com.dordatia.operator.smart_link.ui.dg.SaveAndRebootActivity
import com.dordatia.operator.smart_link.ui.dg.network.CellularInfoActivity
import com.dordatia.operator.smart_link.ui.dg.network.WiFiInfoActivity

class NetworkSettingActivity : KeepScreenOnActivity() {

    // Network in use: 1 = Wi-Fi, 2 = cellular, 4 = ethernet
    private var currentNetu = -1

    /**
     * The user's pending choice, using the same codes as currentNetu. refreshView resets it to the
     * network in use, so the switch item does nothing until a different row is tapped.
     */
    private var currentSelectNetu = -1
    /**
     * Kept so that onDestroy can dismiss a confirmation dialog that is still on screen when the
     * activity goes away.
     */
    private var cupertinoDialog: CupertinoDialog? = null

    override fun onDestroy() {
        super.onDestroy()
        cupertinoDialog?.dismiss()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.titlebar_right_text_menu, menu)
        // Relabels the menu's menu1 item as the switch action, which onOptionsItemSelected
        // handles.
        menu?.findItem(R.id.menu1)?.title = getString(R.string.dg_switch)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.menu1 -> {
                // A prompt appears only when the choice differs from the network in use. For
                // example, with currentNetu 1 and a tap on the cellular row (currentSelectNetu 2),
                // the dialog opens; with both at 1, nothing happens.
                if (currentSelectNetu != currentNetu) {
                    cupertinoDialog = CupertinoDialog(this).apply {
                        setIconResource(R.drawable.ic_login_error_hint)
                        setMessage(getString(R.string.dg_switch_network_need_restart_prompt))
                        setLeftButton(getString(R.string.common_cancel))
                        // Only the right button has an action. Cancel just closes the dialog and
                        // leaves the selection as it is.
                        setRightButton(getString(R.string.dg_switch)) {
                            val intent = Intent(
                                this@NetworkSettingActivity,
                                SaveAndRebootActivity::class.java
                            )
                            intent.putExtra("CMD_FCODE", DgCommand.SET_NETU)
                            // The command body carries the chosen code; for example, a choice of 2
                            // sends {"setNetu":{"netu":2}}.
                            intent.putExtra(
                                "CMD_CONTENT",
                                "{\"setNetu\":{\"netu\":${currentSelectNetu}}}"
                            )
                            // Builds a readable "old -> new" label from localized names. For
                            // example, 1 then 2 gives the Wi-Fi name, an arrow, then the cellular
                            // name. A code other than 1, 2 or 4 adds nothing, so that side of the
                            // arrow stays empty.
                            intent.putExtra("SHOW_CONTENT", buildString {
                                when (currentNetu) {
                                    1 -> {
                                        append(getString(R.string.new_config_internet_setting_wifi))
                                    }
                                    2 -> {
                                        append(getString(R.string.new_config_internet_setting_cellular))
                                    }
                                    4 -> {
                                        append(getString(R.string.fgmain_ethernet))
                                    }
                                }
                                append(" -> ")
                                when (currentSelectNetu) {
                                    1 -> {
                                        append(getString(R.string.new_config_internet_setting_wifi))
                                    }
                                    2 -> {
                                        append(getString(R.string.new_config_internet_setting_cellular))
                                    }
                                    4 -> {
                                        append(getString(R.string.fgmain_ethernet))
                                    }
                                }
                            })
                            // This request code must match the one checked in onActivityResult, or
                            // the screen is not redrawn after the switch.
                            startActivityForResult(intent, 21424)
                        }
                        show()
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_dg_internet_setting)
        // The caller sees RESULT_CANCELED unless a save-and-reboot round trip finishes while this
        // screen is open.
        setResult(Activity.RESULT_CANCELED)
        // Registers the status layout as a lifecycle observer so it follows this activity's
        // lifecycle events.
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))

        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))

        // All rows start hidden because refreshView only ever makes rows visible, and only for
        // bits set in nets. No code here makes the ethernet row visible.
        findViewById<RelativeLayout>(R.id.ethernetRL).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.wifiRL).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.cellularRL).visibility = View.GONE

        // Missing extras default to 0. No bit is set, so no row appears, and netu 0 matches
        // neither branch in refreshView.
        refreshView(nets = intent.getIntExtra("NETS", 0), netu = intent.getIntExtra("NETU", 0))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any return from the save-and-reboot screen marks the result OK, whatever resultCode
            // it reports, and then redraws from the cached gateway info.
            21424 -> {
                setResult(Activity.RESULT_OK)
                refreshViewByGwInfoJson()
            }
        }
    }

    private fun refreshViewByGwInfoJson() {
        // If the gateway info, nets or netu is null, nothing is redrawn. runCatching discards any
        // exception thrown while redrawing.
        DgInfo.dgGwInfo?.apply {
            if (nets != null && netu != null) {
                kotlin.runCatching {
                    refreshView(nets = nets, netu = netu)
                }
            }
        }
    }

    // nets is a bitmask of supported networks: bit 1 = Wi-Fi, bit 2 = cellular
    private fun refreshView(nets: Int, netu: Int) {
        // Stored first so the switch prompt compares against the network most recently reported as
        // in use.
        currentNetu = netu
        // Tests one bit per network. For example, nets 3 shows both the Wi-Fi and cellular rows,
        // while nets 2 shows only cellular.
        if ((nets and 1) == 1) {
            findViewById<TextView>(R.id.wifiLine).visibility = View.VISIBLE
            val wifiRL = findViewById<RelativeLayout>(R.id.wifiRL)
            wifiRL.visibility = View.VISIBLE
            // A tap changes the selection and the check marks only; nothing is sent until the
            // switch item is confirmed. setOnClickListener replaces any earlier listener, so
            // repeated refreshes do not stack handlers.
            wifiRL.setOnClickListener {
                currentSelectNetu = 1
                findViewById<ImageView>(R.id.wifiCheckIV).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.ethernetCheckIV).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.cellularCheckIV).visibility = View.INVISIBLE
            }
        }
        if ((nets and 2) == 2) {
            findViewById<TextView>(R.id.cellularLine).visibility = View.VISIBLE
            val cellularRL = findViewById<RelativeLayout>(R.id.cellularRL)
            cellularRL.visibility = View.VISIBLE
            cellularRL.setOnClickListener {
                currentSelectNetu = 2
                findViewById<ImageView>(R.id.wifiCheckIV).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(R.id.ethernetCheckIV).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.cellularCheckIV).visibility = View.VISIBLE
            }
        }
        // Resetting the selection here discards any row tapped before a refresh.
        currentSelectNetu = netu
        // Only codes 1 and 2 update the More button, the handle texts and the check marks. Any
        // other code, 4 for ethernet included, leaves them as they already were.
        when (netu) {
            1 -> {
                // The More button opens the info screen for the active network, and its label ends
                // with that network's name in parentheses.
                findViewById<TextView>(R.id.moreBtn).apply {
                    setOnClickListener {
                        startActivity(
                            Intent(
                                this@NetworkSettingActivity,
                                WiFiInfoActivity::class.java
                            )
                        )
                    }
                    text =
                        "${getString(R.string.firmwarelist_more_info)}(${getString(R.string.new_config_internet_setting_wifi)})"
                }
                // The ethernet handle text is shown in Wi-Fi mode and hidden in cellular mode.
                findViewById<AppCompatTextView>(R.id.ethernetHandleTV).visibility = View.VISIBLE
                findViewById<TextView>(R.id.wifiHandleTV).apply {
                    visibility = View.VISIBLE
                    // Shows the SSID from the cached gateway info, or an empty string when there
                    // is none, as at first launch before any refresh has set it.
                    text = DgInfo.dgGwInfo?.ssid ?: ""
                    setOnClickListener {
                        startActivity(
                            Intent(
                                this@NetworkSettingActivity,
                                WiFiSettingActivity::class.java
                            )
                        )
                    }
                }
                // Only the active network's handle text is visible, so the cellular settings entry
                // is hidden while Wi-Fi is in use.
                findViewById<TextView>(R.id.cellularHandleTV).apply {
                    visibility = View.INVISIBLE
                }
                // Marks the active network. A row tap can later move the mark without changing
                // currentNetu.
                findViewById<ImageView>(R.id.wifiCheckIV).apply {
                    visibility = View.VISIBLE
                }
                findViewById<AppCompatImageView>(R.id.ethernetCheckIV).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.cellularCheckIV).apply {
                    visibility = View.INVISIBLE
                }
            }
            2 -> {
                // This cellular branch mirrors the Wi-Fi branch but points to the cellular info
                // and settings screens.
                findViewById<TextView>(R.id.moreBtn).apply {
                    setOnClickListener {
                        startActivity(
                            Intent(
                                this@NetworkSettingActivity,
                                CellularInfoActivity::class.java
                            )
                        )
                    }
                    text =
                        "${getString(R.string.firmwarelist_more_info)}(${getString(R.string.new_config_internet_setting_cellular)})"
                }
                findViewById<AppCompatTextView>(R.id.ethernetHandleTV).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.wifiHandleTV).apply {
                    visibility = View.INVISIBLE
                }
                findViewById<TextView>(R.id.cellularHandleTV).apply {
                    visibility = View.VISIBLE
                    // The cellular handle shows no text. It serves only as a tap target that opens
                    // CellularSettingActivity.
                    text = ""
                    setOnClickListener {
                        startActivity(
                            Intent(
                                this@NetworkSettingActivity,
                                CellularSettingActivity::class.java
                            )
                        )
                    }
                }
                findViewById<ImageView>(R.id.wifiCheckIV).apply {
                    visibility = View.INVISIBLE
                }
                findViewById<AppCompatImageView>(R.id.ethernetCheckIV).visibility = View.INVISIBLE
                // Only the cellular check mark stays visible, matching currentSelectNetu, which
                // was reset to 2 above.
                findViewById<ImageView>(R.id.cellularCheckIV).apply {
                    visibility = View.VISIBLE
                }
            }
        }
    }
}
