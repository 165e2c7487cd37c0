/*
 * Scans a code with the camera and returns its text to the caller. A DefaultCameraScan on the
 * preview view decodes through a multi-format analyzer that reads only a framed area. A non-null
 * result is put under the "result" extra with result code 1, and the screen finishes. The camera
 * runs between onResume and onPause, and the home button returns 2001 with an empty result.
 */
package com.dordatia.operator.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.camera.view.PreviewView

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.king.zxing.CameraScan
import com.king.zxing.DecodeConfig
import com.king.zxing.DefaultCameraScan
import com.king.zxing.analyze.MultiFormatAnalyzer

class QrScan2Activity : BaseActivity() {

    private var mCameraScan: CameraScan? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan2)
        setSupportActionBar(findViewById<TitleBar>(R.id.toolbar))
        val scan = DefaultCameraScan(this, findViewById<PreviewView>(R.id.previewView))
        // A null result leaves the screen open. The lambda hands false back to the scanner in
        // every case.
        scan.setOnScanResultCallback { result ->
            if (result != null) {
                val intent = Intent()
                intent.putExtra("result", result.text)
                setResult(1, intent);
                finish()
            }
            false
        }
        scan.setVibrate(false)

        val builder = DecodeConfig()
        // With full-area scan off, only the rectangle set by the 0.5 ratio is decoded, with no
        // offset. A code outside that frame is not read.
        builder.setFullAreaScan(false) //设置是否全区域识别
            .setAreaRectRatio(0.5f) //设置识别区域比例
            .setAreaRectVerticalOffset(0) //设置识别区域垂直方向偏移量
            .setAreaRectHorizontalOffset(0) //设置识别区域水平方向偏移量
        scan.setAnalyzer(MultiFormatAnalyzer(builder))
        scan.setNeedAutoZoom(true)
        mCameraScan = scan
    }

    override fun onResume() {
        super.onResume()
        //启动相机预览
        mCameraScan?.startCamera()
    }

    override fun onPause() {
        super.onPause()
        //释放相机
        mCameraScan?.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->
                run {
                    val intent = Intent()
                    intent.putExtra("result", "")
                    // 2001 is not 1, so the register screen keeps its serial field unchanged.
                    setResult(2001, intent);
                    finish()
                }
        }
        // Reached for every item, including home after finish, so other items still get default
        // handling.
        return super.onOptionsItemSelected(item)
    }
}
