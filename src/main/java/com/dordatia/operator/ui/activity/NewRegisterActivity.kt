/*
 * Registers an account from an email, a device serial and a password; the serial can be typed or
 * filled in from the scanner screen. Sign-up first checks the network and offers Wi-Fi settings
 * when offline. It then checks the form and hands it to the presenter, whose answer returns
 * through onRegister. Permission, scanner and settings results come back through
 * onRequestPermissionsResult and onActivityResult, which fill the serial and re-check the network.
 * Tip methods come from the Tips interface, delegated to a TipsDelegate.
 */
package com.dordatia.operator.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.dialog.LoginErrorHintDialog
import com.dordatia.operator.httpservice.resultbean.ServerConfig
import com.dordatia.operator.presenter.NewRegisterPresenter
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.view.NewRegisterView

import java.util.regex.Pattern

class NewRegisterActivity : BaseActivity(), NewRegisterView, View.OnClickListener, Tips by TipsDelegate() {

    /**
     * Null until initView runs from onCreate. The !! uses later depend on that order.
     */
    var presenter: NewRegisterPresenter? = null

    private fun initView() {
        findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        findViewById<TextView>(R.id.scanTV).setOnClickListener(this)
        findViewById<TextView>(R.id.signUPTV).setOnClickListener(this)
        presenter = NewRegisterPresenter(this)
        presenter!!.attachView(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            com.zeninfor.operator.googleMapChint.R.id.backTV -> finish()
            com.zeninfor.operator.googleMapChint.R.id.scanTV -> {
                // Request code 2002 is for the camera permission, asked while it is not granted.
                // 2001 is shared by the scanner and Wi-Fi settings, and both come back through
                // onActivityResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 2002)
                } else {
                    startActivityForResult(Intent(this, QrScan2Activity::class.java), 2001)
                }

            }
            com.zeninfor.operator.googleMapChint.R.id.signUPTV -> {
                // When offline, the dialog's confirm opens Wi-Fi settings under request 2001 and
                // its cancel does nothing. The form is not checked in either case.
                val isNetworkConnected = CommonUtil.isNetworkConnected(this)
                if (!isNetworkConnected) {
                    LoginErrorHintDialog(LoginErrorHintDialog.LoginErrorHintDialogBuilder(this, getString(R.string.error_msg_need_internet), true, object : LoginErrorHintDialog.OnClick {
                        override fun onSure() {
                            startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 2001)
                        }

                        override fun onCancel() {
                        }
                    }))
                    return
                }
                val email = findViewById<EditText>(R.id.emailET).text
                // The serial is read but not checked, so an empty field reaches onRegister as an
                // empty string.
                val sn = findViewById<EditText>(R.id.snET).text
                val pwd = findViewById<EditText>(R.id.pwdET).text
                val pwdConfirm = findViewById<EditText>(R.id.confirmPwdET).text
                if (email.isNullOrBlank()) {
                    showMsg(getString(R.string.login_enter_email_address))
                    return
                }
                // 匹配email格式是否符合
                val regExp = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"
                // The same email pattern as the reset screen: for example "a.b@c-d.com" passes and
                // "a@b" fails. matches() needs the whole text to fit.
                val p = Pattern.compile(regExp)
                val m = p.matcher(email.toString())
                if (!m.matches()) {
                    showMsg(getString(R.string.error_email_format_incorrect))
                    return
                }
                // A blank password, or one shorter than six characters, fails before the
                // confirmation is compared.
                if (pwd.isNullOrBlank() || pwd.length < 6) {
                    showMsg(getString(R.string.error_password_length_error))
                    return
                }
                // Both Editables are turned into Strings so their text, not their identity, is
                // compared.
                if (pwd.toString() != pwdConfirm.toString()) {
                    showMsg(getString(R.string.error_password_different_error))
                    return
                }

                presenter!!.onRegister(sn.toString(), email.toString(), pwd.toString())
            }
        }


    }

    /**
     * Success shows the fixed registered tip with an OK button and a success icon, and closing it
     * finishes the screen. A failure with a null message shows nothing and keeps the form open.
     */
    override fun onRegister(status: Boolean, msg: String?) {
        if (status) {
            showTipsWillUserClose(getString(R.string.registered), R.string.common_ok, R.drawable.ic_success_1) {
                finish()
            }
        } else {
            msg ?: return
            showTipsWillUserClose(msg)
        }
    }

    /**
     * Empty bodies: these view callbacks need no handling on this screen.
     */
    override fun setServerConfig(bean: ServerConfig?) {}
    override fun showWaitInfo(isShow: Boolean?) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 1 is what the scanner sets on a successful read, so the serial is filled
        // whatever the request code. The scanner's home button returns 2001 instead, which leaves
        // the field unchanged.
        if (resultCode == 1) {
            findViewById<EditText>(R.id.snET).setText(data!!.getStringExtra("result"))
        }

        // Runs after the scanner or Wi-Fi settings return while still offline. Unlike the sign-up
        // dialog, cancelling here finishes the screen.
        if (requestCode == 2001 && !CommonUtil.isNetworkConnected(this)) {
            LoginErrorHintDialog(LoginErrorHintDialog.LoginErrorHintDialogBuilder(this, getString(R.string.error_msg_need_internet), true, object : LoginErrorHintDialog.OnClick {
                override fun onSure() {
                    startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 2001)
                }

                override fun onCancel() {
                    finish()
                }
            }))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is read. A denial does nothing, and the next tap on scan
        // asks again.
        if (requestCode == 2002 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            startActivityForResult(Intent(this, QrScan2Activity::class.java), 2001)
    }

    override fun showToast(msg: String?) {
        showMsg(msg)
    }

    /**
     * Drops null messages and shows any other one in a tip the user closes.
     */
    fun showMsg(msg: String?) {
        msg ?: return
        showTipsWillUserClose(msg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_register)

        initView()
    }

    override fun showLoading() {
        showLoading("")
    }

    override fun hideLoading() {
        cancelTips()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending request before detaching the view, then dismisses any open tip.
        presenter!!.cancleRequest()
        presenter!!.detachView()
        cancelTips()
    }
}
