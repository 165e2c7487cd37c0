/*
 * Shows instructions before a Wi-Fi connection. One button opens the system Wi-Fi settings so the
 * user can join the device hotspot. The other starts ConnectDevActivity in Wi-Fi mode and then
 * closes this screen. The typed device name is trimmed and sent only when non-empty. The firmware
 * id from the incoming intent is passed on as it is, and may be null.
 */
package com.dordatia.operator.smart_link.ui.connect_dev

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.widget.EditText
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.google.android.material.button.MaterialButton

/**
 * 经 Wi-Fi 连接前的说明：加入设备热点（或填写设备名由应用加入），然后连接
 *
 * Extra: FIRMWARE_ID（要升级的固件，选传）
 */
class TeachingBeforeWiFiConnectionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teaching_before_wifi_connection)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.slc_teaching_title)

        findViewById<MaterialButton>(R.id.openWifiSettingBtn)!!.setOnClickListener {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        findViewById<MaterialButton>(R.id.connectBtn)!!.setOnClickListener {
            // Trimming makes input of only spaces count as empty, so the name is not sent.
            val name = findViewById<EditText>(R.id.devNameEt)!!.text?.toString()?.trim()
            startActivity(Intent(this, ConnectDevActivity::class.java).apply {
                putExtra(ConnectDevActivity.WIFI_MODE, true)
                // Leaving BLE_NAME out lets the next screen see no name at all rather than an
                // empty string.
                if (!name.isNullOrEmpty()) putExtra(ConnectDevActivity.BLE_NAME, name)
                putExtra(ConnectDevActivity.FIRMWARE_ID, intent.getStringExtra(ConnectDevActivity.FIRMWARE_ID))
            })
            // Finishing here means Back from the connect screen does not return to these
            // instructions.
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home arrow closes the activity, and super still runs for default handling.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
