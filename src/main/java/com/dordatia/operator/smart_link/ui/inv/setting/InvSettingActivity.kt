/*
 * Builds the inverter settings menu. It sets the title bar as the action bar and makes the
 * connection status layout follow this activity's lifecycle. It then attaches click handlers that
 * open the parameter, register read/write and firmware upgrade screens. The parameter entry is
 * hidden for one protocol number held by ProtocolManager. The firmware entry chooses its
 * destination from the runtime type of the shared InvRepository.repository, read when the user
 * taps.
 */
package com.dordatia.operator.smart_link.ui.inv.setting

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.dordatia.operator.R
import com.dordatia.operator.mvp.firmware_online_upgrade.FirmwareOnlineUpgradeFirmwareInfoListActivity
import com.dordatia.operator.smart_link.data.protocol.ProtocolManager
import com.dordatia.operator.smart_link.data.repository.inv_repository.DgLinkInvAsciiRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.DgLinkInvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.FlexGwInvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.NetworkInvRepository
import com.dordatia.operator.smart_link.ui.ConnectStatusLayout
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dc.DcInvFirmwareUpgradeActivityJ
import com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.select_firmware.FirmwareUpdateListActivity
import com.dordatia.operator.smart_link.ui.inv.setting.rw_register.RegisterGroupActivity

class InvSettingActivity : KeepScreenOnActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inv_setting)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        // Registering the status layout as an observer lets it receive this activity's lifecycle
        // events without further calls from here.
        lifecycle.addObserver(findViewById<ConnectStatusLayout>(R.id.connectStatusLayout))

        // Inverter parameter settings are not offered for this protocol
        if (ProtocolManager.currentProtocolNumber == 19043360L) {
            findViewById<AppCompatTextView>(R.id.invParamTv).visibility = View.GONE
        } else {
            findViewById<AppCompatTextView>(R.id.invParamTv).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.invParamTv).setOnClickListener {
                startActivity(
                    Intent(
                        this,
                        InvParamSettingActivity::class.java
                    )
                )
            }
        }
        findViewById<AppCompatTextView>(R.id.rwRegisterTv).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    RegisterGroupActivity::class.java
                )
            )
        }
        findViewById<AppCompatTextView>(R.id.firmwareUpgradeTv).setOnClickListener {
            // The repository is read at click time rather than cached in onCreate, so the branch
            // follows whatever repository is current when tapped.
            val repository = InvRepository.repository
            // Both DG link repositories (binary and ASCII) and the FlexGw repository share the
            // same firmware list screen.
            if (repository is DgLinkInvRepository || repository is DgLinkInvAsciiRepository
                || repository is FlexGwInvRepository
            ) {
                startActivity(
                    Intent(
                        this,
                        FirmwareUpdateListActivity::class.java
                    )
                )
            } else if (repository is NetworkInvRepository) {
                startActivity(Intent(this, FirmwareOnlineUpgradeFirmwareInfoListActivity::class.java).apply {
                    // The online upgrade screen receives the device id under the extra key
                    // "DEVICE_ID".
                    putExtra("DEVICE_ID", (InvRepository.repository as NetworkInvRepository).deviceId)
                })
            } else {
                // Any other repository value falls through to the DC inverter upgrade screen.
                startActivity(
                    Intent(
                        this,
                        DcInvFirmwareUpgradeActivityJ::class.java
                    )
                )
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home (up) arrow closes this screen, but super is still called and its result
        // returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
