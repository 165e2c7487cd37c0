/*
 * Lets the user reset a password in two steps. The send button checks the typed email and asks the
 * presenter to email a code. The change button checks the email, code, new password and
 * confirmation, then passes them to the presenter. The presenter is created in onCreate and
 * cancelled and detached in onDestroy, so its callbacks arrive only between those two points.
 */
package com.dordatia.operator.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dordatia.operator.R
import com.dordatia.operator.presenter.ForgotPasswordPresenter
import com.dordatia.operator.view.ForgotPasswordView

import java.util.regex.Pattern

class ForgotPasswordActivity : BaseActivity(), ForgotPasswordView, View.OnClickListener {

    /**
     * Stays null until initView runs from onCreate. The !! uses in onClick and onDestroy depend on
     * that order.
     */
    var presenter: ForgotPasswordPresenter? = null

    private fun initView() {
        findViewById<TextView>(R.id.sendTV).setOnClickListener(this)
        findViewById<TextView>(R.id.changePasswordTV).setOnClickListener(this)
        findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        presenter = ForgotPasswordPresenter(this)
        presenter!!.attachView(this)
    }

    /**
     * Dispatches on the clicked view id. Each failed check shows one message and returns, so only
     * the first broken rule is reported.
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.zeninfor.operator.googleMapChint.R.id.backTV -> finish()
            com.zeninfor.operator.googleMapChint.R.id.sendTV -> {
                val email = findViewById<EditText>(R.id.emailET).text
                if (email.isNullOrBlank()) {
                    showMsg(getString(R.string.login_enter_email_address))
                    return
                }
                // 匹配email格式是否符合
                val regExp = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"
                // The pattern needs word runs joined by -, + or . before the @, and a dotted
                // domain after it. So "a.b@c-d.com" passes, but "a@b" fails for lacking a dot
                // after the @. matches() requires the whole text to fit.
                val p = Pattern.compile(regExp)
                val m = p.matcher(email.toString())
                if (!m.matches()) {
                    showMsg(getString(R.string.error_email_format_incorrect))
                    return
                }
                presenter!!.onSendEmailCode(email.toString())
            }
            com.zeninfor.operator.googleMapChint.R.id.changePasswordTV -> {
                val email = findViewById<EditText>(R.id.emailET).text
                val code = findViewById<EditText>(R.id.codeET).text
                val pwd = findViewById<EditText>(R.id.pwdET).text?.toString()
                val pwdConfirm = findViewById<EditText>(R.id.confirmPwdET).text?.toString()
                if (email.isNullOrBlank()) {
                    showMsg(getString(R.string.login_enter_email_address))
                    return
                }
                // 匹配email格式是否符合
                val regExp = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"
                val p = Pattern.compile(regExp)
                val m = p.matcher(email.toString())
                if (!m.matches()) {
                    showMsg(getString(R.string.error_email_format_incorrect))
                    return
                }
                // The code must be non-blank and at least six characters long, so "12345" is
                // rejected. No upper limit or digit check is made here.
                if (code.isNullOrBlank() || code.length < 6) {
                    showMsg(getString(R.string.longin_incorrect_pin_input))
                    return
                }
                // Passwords of only spaces fail as blank before the six-character minimum is
                // tested. After this check, pwd is smart-cast to non-null.
                if (pwd.isNullOrBlank() || pwd.length < 6) {
                    showMsg(getString(R.string.error_password_length_error))
                    return
                }
                // The confirmation is compared as a String, so a null confirmation never equals
                // the password.
                if (pwd != pwdConfirm) {
                    showMsg(getString(R.string.error_password_different_error))
                    return
                }
                presenter!!.onChangePassword(email.toString(), pwd.toString(), code.toString())
            }
        }
    }

    /**
     * Each tick shows the remaining count on the send button, greys it and makes it unclickable. A
     * tick of 0 then puts back the re-request text, clickability and drawable background.
     */
    override fun onChangeTime(time: Int) {
        findViewById<TextView>(R.id.sendTV).text = time.toString()
        findViewById<TextView>(R.id.sendTV).isClickable = false
        findViewById<TextView>(R.id.sendTV).setBackgroundColor(ContextCompat.getColor(this, R.color.grey))
        if (time == 0) {
            findViewById<TextView>(R.id.sendTV).text = getString(R.string.login_reacquire_ver_code)
            findViewById<TextView>(R.id.sendTV).isClickable = true
            findViewById<TextView>(R.id.sendTV).setBackgroundResource(R.drawable.bg_register_scan)
        }
    }

    /**
     * Null messages are dropped. Only the reset success finishes the screen once the user closes
     * it; after any other message the input stays for the user to correct.
     */
    override fun showMsg(msg: String?) {
        msg ?: return
        showTipsWillUserClose(msg) {
            if (msg == getString(R.string.login_password_reset_success)) finish()
        }
    }

    /**
     * Routed through showMsg, so null toasts are dropped and the success text still closes the
     * screen.
     */
    override fun showToast(msg: String?) {
        showMsg(msg)
    }

    override fun showLoading() {
        showLoading("")
    }

    override fun hideLoading() {
        cancelTips()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        initView()
    }

    /**
     * Cancels any pending request before detaching the view, then dismisses any tip still shown.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter!!.cancleRequest()
        presenter!!.detachView()
        cancelTips()
    }
}
