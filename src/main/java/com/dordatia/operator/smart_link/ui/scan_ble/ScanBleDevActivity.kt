/*
 * Shows the BLE devices that ScanBleDevViewModel finds and opens ConnectDevActivity for the one
 * tapped, passing its address, its name and any FIRMWARE_ID extra this screen was started with. A
 * scan starts in onCreate, stops in onPause, and restarts only when the refresh area is tapped.
 * showStartScanView and showEndScanView switch between the progress spinner and the tappable
 * refresh group. Because the view model outlives a recreated activity, the values it already holds
 * are noted before observing, so they are not shown as part of the new scan.
 */
package com.dordatia.operator.smart_link.ui.scan_ble

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.BleDevice
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.connect_dev.ConnectDevActivity
import com.dordatia.operator.smart_link.ui.connect_dev.TeachingBeforeWiFiConnectionActivity
import com.dordatia.operator.smart_link.ui.qr_scan.QrScanActivity
import com.dordatia.operator.ui.widget.recyclerview.DividerLine

import kotlinx.android.synthetic.main.scan_ble_dev_layout.*

class ScanBleDevActivity : BaseActivity() {
    
    private val bleListAdapter = BleListAdapter()
    private lateinit var viewModel: ScanBleDevViewModel
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scan_ble_dev_layout)
        setSupportActionBar(toolbar)
        
        bleListRv.adapter = bleListAdapter
        bleListAdapter.setOnItemClickListener { adapter, view, position ->
            startActivity(Intent(this, ConnectDevActivity::class.java).apply {
                // Reads from the adapter's current data, so the position must still match the list
                // the user saw.
                putExtra("BLE_MAC", bleListAdapter.data[position].address)
                putExtra("BLE_NAME", bleListAdapter.data[position].name)
                putExtra("FIRMWARE_ID",intent.getStringExtra("FIRMWARE_ID"))
            })
            // With FIRMWARE_ID present this screen leaves the back stack; without it, Back from
            // the connect screen returns here.
            if (intent.getStringExtra("FIRMWARE_ID")!= null){
                finish()
            }
        }
        
        bleListRv.addItemDecoration(DividerLine())
        
        viewModel = ViewModelProviders.of(this).get(ScanBleDevViewModel::class.java)
        // LiveData hands its last value to a new observer, so after a recreation the previous
        // scan's device and end signal would arrive at once.
        val staleResult = viewModel.scanResultLiveData.value
        // True when an earlier scan already posted an end, so the first scanEnd delivery is
        // dropped and the progress view stays up for the scan started below.
        var skipStaleEnd = viewModel.scanEnd.value != null
        showStartScanView()
        viewModel.startScan(this)
        
        viewModel.scanResultLiveData.observe(this) {
            // This is an identity check: only the exact instance held before observing is skipped,
            // while devices created by the new scan are added even if they equal it.
            if (it !== staleResult) bleListAdapter.addData(it)
        }
        
        viewModel.scanEnd.observe(this) {
            if (skipStaleEnd) skipStaleEnd = false else showEndScanView()
        }
        
        viewModel.error.observe(this) {
            // A null message leaves the layout's own text in the empty view.
            View.inflate(
                this,
                R.layout.ble_empty_list,
                null
            ).let { view ->
                it?.let { view.findViewById<TextView>(R.id.messageTv).text = it }
                bleListAdapter.setEmptyView(view)
                // Clearing the list after setting the empty view makes that view, with its
                // message, visible.
                bleListAdapter.setList(null)
                showEndScanView()
            }
        }
    
        viewModel.errorStringRes.observe(this) {
            View.inflate(
                    this,
                    R.layout.ble_empty_list,
                    null
            ).let { view ->
                it?.let { view.findViewById<TextView>(R.id.messageTv).text = getString(it) }
                bleListAdapter.setEmptyView(view)
                bleListAdapter.setList(null)
                showEndScanView()
            }
        }
        
        gotoQrScanTv.setOnClickListener {
            startActivity(Intent(this, QrScanActivity::class.java))
        }
    }
    
    override fun onPause() {
        super.onPause()
        // Nothing restarts the scan in onResume; the user must tap the refresh area.
        viewModel.stopScan()
        showEndScanView()
    }
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ble_dev_list_page_menu,menu)
        return super.onCreateOptionsMenu(menu)
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> finish()
            R.id.wifiModeMenuItem -> {
                startActivity(Intent(this, TeachingBeforeWiFiConnectionActivity::class.java).apply {
                    putExtra("FIRMWARE_ID",intent.getStringExtra("FIRMWARE_ID"))
                })
                if (intent.getStringExtra("FIRMWARE_ID")!= null){
                    finish()
                }
            }
        }
        // The super result is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }
    
    private fun showStartScanView() {
        bleListAdapter.setList(null)
        clickRefreshGroup.visibility = View.INVISIBLE
        refreshPb.visibility = View.VISIBLE
        // Removing the listener while scanning stops repeated taps from starting overlapping
        // scans.
        refreshView.setOnClickListener(null)
    }
    
    private fun showEndScanView() {
        clickRefreshGroup.visibility = View.VISIBLE
        refreshPb.visibility = View.GONE
        // Each end of a scan, error or pause re-arms this listener, which clears the list and
        // starts a fresh scan.
        refreshView.setOnClickListener {
            showStartScanView()
            viewModel.startScan(this)
        }
    }
    
    // Binds only the device name; the address is read from the data in the click handler.
    class BleListAdapter: BaseQuickAdapter<BleDevice,BaseViewHolder>(R.layout.item_ble_dev){
        override fun convert(holder: BaseViewHolder, item: BleDevice) {
            holder.setText(R.id.bleNameTv,item.name)
        }
    }
}
