/*
 * Runs a camera scan over a centred part of the preview and acts on the first non-blank decoded
 * text, then closes. The text either goes back to a caller waiting for a result or starts the
 * device-connect screen with it. The camera is started in onResume and released in onPause, so it
 * runs while the screen is in front. The up arrow instead returns a cancel code with an empty
 * result.
 */
package com.dordatia.operator.smart_link.ui.qr_scan

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.camera.view.PreviewView
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.connect_dev.ConnectDevActivity
import com.king.zxing.CameraScan
import com.king.zxing.DecodeConfig
import com.king.zxing.DefaultCameraScan
import com.king.zxing.analyze.MultiFormatAnalyzer

/**
 * 扫描二维码：调用方等待结果时以结果码 1 返回 "result"；
 * 否则把扫到的内容当作设备名，按名称连接该设备
 */
class QrScanActivity : BaseActivity() {

    private var cameraScan: CameraScan? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.slc_qr_scan_title)

        val scan = DefaultCameraScan(this, findViewById<PreviewView>(R.id.previewView))
        scan.setOnScanResultCallback { result ->
            val text = result?.text
            // Missing or blank text is ignored and the screen stays open; surrounding spaces are
            // trimmed before the text is used.
            if (!text.isNullOrBlank()) onScanned(text.trim())
            false
        }
        scan.setVibrate(false)
        // Only a rectangle sized by the 0.5 ratio is decoded, not the full frame, and the zero
        // offsets keep it centred.
        val config = DecodeConfig()
            .setFullAreaScan(false)
            .setAreaRectRatio(0.5f)
            .setAreaRectVerticalOffset(0)
            .setAreaRectHorizontalOffset(0)
        scan.setAnalyzer(MultiFormatAnalyzer(config))
        scan.setNeedAutoZoom(true)
        cameraScan = scan
    }

    private fun onScanned(text: String) {
        // callingActivity is non-null only when this screen was launched with
        // startActivityForResult, which decides between returning the text and connecting.
        if (callingActivity != null) {
            setResult(RESULT_SCANNED, Intent().putExtra("result", text))
        } else {
            startActivity(Intent(this, ConnectDevActivity::class.java).putExtra(ConnectDevActivity.BLE_NAME, text))
        }
        // Either way the scanner closes after the first accepted code.
        finish()
    }

    override fun onResume() {
        super.onResume()
        cameraScan?.startCamera()
    }

    override fun onPause() {
        super.onPause()
        // Releasing here frees the camera whenever the screen leaves the front; onResume starts it
        // again on return.
        cameraScan?.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow sets the cancel code with an empty "result" so the caller can tell it
            // apart from RESULT_SCANNED.
            setResult(RESULT_CANCELED_SCAN, Intent().putExtra("result", ""))
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        // 与登记页约定的结果码
        const val RESULT_SCANNED = 1
        const val RESULT_CANCELED_SCAN = 2001
    }
}
