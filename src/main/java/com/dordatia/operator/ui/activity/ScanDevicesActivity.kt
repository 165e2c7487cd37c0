/*
 * Lets the user supply a device serial number, either typed into the search box or read by the QR
 * scanner, and forwards it to GPRSGatewayActivity. The text watcher copies every edit into sn and
 * restyles the next button: grey with black text when empty, the select background with white text
 * otherwise. The scan button opens QrScan2Activity for a result with request code 2001, and
 * onActivityResult writes the returned text back into the box, which runs the watcher again. The
 * presenter is created in initView and released in onDestroy, so onDestroy relies on onCreate
 * having run.
 */
package com.dordatia.operator.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dordatia.operator.R
import com.dordatia.operator.presenter.ScanDevicesPresenter
import com.dordatia.operator.util.Constants
import com.dordatia.operator.view.ScanDevicesView
import com.tbruyelle.rxpermissions2.RxPermissions

class ScanDevicesActivity : BaseActivity(), ScanDevicesView, View.OnClickListener {

    var presenter: ScanDevicesPresenter? = null
    /**
     * Holds what the next button sends; an empty string means no serial has been entered yet.
     */
    var sn: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_devices)
        initView()
    }

    private fun initView() {


        findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        findViewById<TextView>(R.id.scanTV).setOnClickListener(this)
        findViewById<TextView>(R.id.nextTV).setOnClickListener(this)

        // afterTextChanged runs for typed input and also for the setText call in onActivityResult,
        // so both paths update sn and the button style.
        findViewById<EditText>(R.id.searchSNET).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                sn = s.toString()
                if (TextUtils.isEmpty(sn)) {
                    findViewById<TextView>(R.id.nextTV).setTextColor(ContextCompat.getColor(this@ScanDevicesActivity, R.color.black))
                    findViewById<TextView>(R.id.nextTV).setBackgroundResource(R.drawable.bg_btn_grey)
                } else {
                    findViewById<TextView>(R.id.nextTV).setTextColor(ContextCompat.getColor(this@ScanDevicesActivity, R.color.white))
                    findViewById<TextView>(R.id.nextTV).setBackgroundResource(R.drawable.bg_my_site_info_select_params_sure)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Must be set here: onDestroy dereferences presenter with !!, so it has to be non-null by
        // then.
        presenter = ScanDevicesPresenter(this)
        presenter!!.attachView(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            com.zeninfor.operator.googleMapChint.R.id.backTV -> {
                finish()
            }
            com.zeninfor.operator.googleMapChint.R.id.nextTV -> {
                // The next button is only restyled when empty, not disabled, so this check is what
                // stops an empty serial from being sent.
                if (!TextUtils.isEmpty(sn)) {
                    // The serial travels under the Constants.APP_PROJECT key.
                    startActivity(Intent(this, GPRSGatewayActivity::class.java).putExtra(Constants.APP_PROJECT, sn))
                }
            }
            com.zeninfor.operator.googleMapChint.R.id.scanTV -> {
                // The camera permission is requested while it is not granted, and a denial closes
                // this screen. Otherwise the scanner opens straight away.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // The callback gets a single boolean for the camera permission.
                    RxPermissions(this).request(Manifest.permission.CAMERA).subscribe { granted ->
                        if (granted)
                            startActivityForResult(Intent(this@ScanDevicesActivity, QrScan2Activity::class.java), 2001)
                        else
                            finish()
                    }
                } else {
                    startActivityForResult(Intent(this@ScanDevicesActivity, QrScan2Activity::class.java), 2001)
                }
            }
        }
    }

    /**
     * 扫描二调码返回
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result code of 1 is handled; requestCode is not compared against 2001.
        if (resultCode == 1) {
            // A missing "result" extra becomes an empty string, so the box is cleared and the next
            // button goes back to grey.
            sn = data!!.getStringExtra("result") ?: ""
            // Setting the text fires afterTextChanged, which assigns sn again and updates the next
            // button.
            findViewById<EditText>(R.id.searchSNET).setText(sn)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending requests before detaching, so the presenter still has its view while it
        // cancels.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
