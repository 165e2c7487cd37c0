/*
 * Changes the signed-in account's password in two steps. onCreate shows the email saved under
 * USER_NAME. sendCode asks the cloud to mail a code to that address and, on success, locks the
 * send button behind a 60-second countdown. submit checks that all fields are filled, that the
 * current password matches the saved login hash when one exists, that the new password is long
 * enough and that it matches its confirmation; then it posts the change and refreshes the saved
 * hash. Both requests go into one CompositeDisposable, and onDestroy cancels the timer and clears
 * the disposables so no callback reaches a finished screen.
 */
package com.dordatia.g3.ui.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.MD5Util
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.R
import com.dordatia.operator.bean.ChangePasswordBean
import com.dordatia.operator.bean.SendEmailCodeBean
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.ui.activity.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Changes the signed-in account's password: the cloud mails a code to the account's address,
 * then takes the code with the new password (MD5, as at login). The current password is checked
 * against the one saved at login when there is one.
 */
class ChangePasswordActivity : BaseActivity(), View.OnClickListener {

    /**
     * A new password of 5 characters is refused and one of 6 is accepted; the length is counted
     * after trimming.
     */
    private val MIN_LENGTH = 6

    private val disposables = CompositeDisposable()
    private var timer: CountDownTimer? = null
    /**
     * Filled once in onCreate. While it is empty, both sendCode and submit stop with the
     * incomplete-input tip.
     */
    private var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        // Falls back to "" when nothing is stored or the stored value is not a String.
        email = SPUtils[this, Constant.USER_NAME, ""] as? String ?: ""
        findViewById<TextView>(R.id.emailTV).text = email
        findViewById<TextView>(R.id.backTV).setOnClickListener(this)
        findViewById<TextView>(R.id.sendCodeTV).setOnClickListener(this)
        findViewById<TextView>(R.id.submitTV).setOnClickListener(this)
    }

    /**
     * Trims each field, so a field of only spaces counts as empty in submit.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backTV -> finish()
            R.id.sendCodeTV -> sendCode()
            R.id.submitTV -> submit()
        }
    }

    private fun sendCode() {
        if (TextUtils.isEmpty(email)) {
            showToast(getString(R.string.input_complete_tip))
            return
        }
        showLoading()
        disposables.add(MyHttpClient.getInstance(this).onSendEmailCode(SendEmailCodeBean(email))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                startCountDown()
            }, {
                hideLoading()
                // Shows the throwable's message, or the network-error text when it has none.
                showToast(if (TextUtils.isEmpty(it.message)) getString(R.string.network_error) else it.message)
            }))
    }

    /** The code can be asked for again after 60 s. */
    private fun startCountDown() {
        val sendCodeTV = findViewById<TextView>(R.id.sendCodeTV)
        sendCodeTV.isEnabled = false
        // Cancels any earlier countdown so that two timers never write to the same button.
        timer?.cancel()
        timer = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division of the remaining time, so 42,700 ms left shows "42s".
                sendCodeTV.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                sendCodeTV.isEnabled = true
                sendCodeTV.text = "Send code"
            }
        }.start()
    }

    private fun submit() {
        val oldPwd = text(R.id.oldPwdET)
        val newPwd = text(R.id.newPwdET)
        val confirmPwd = text(R.id.confirmPwdET)
        val code = text(R.id.codeET)
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)
            || TextUtils.isEmpty(confirmPwd) || TextUtils.isEmpty(code)) {
            showToast(getString(R.string.input_complete_tip))
            return
        }
        val savedPwd = SPUtils[this, Constant.PASSWORD, ""] as? String ?: ""
        // The saved login value is the hash of the email followed by the password, so the typed
        // old password is hashed the same way. When nothing is saved, this check is skipped.
        if (!TextUtils.isEmpty(savedPwd) && savedPwd != MD5Util.MD5(email + oldPwd)) {
            showToast("The current password is wrong")
            return
        }
        if (newPwd.length < MIN_LENGTH) {
            showToast("The new password needs at least $MIN_LENGTH characters")
            return
        }
        if (newPwd != confirmPwd) {
            showToast("The two new passwords differ")
            return
        }
        showLoading()
        // The new password is sent as the hash of the password alone, not of email plus password.
        disposables.add(MyHttpClient.getInstance(this)
            .onChangePassword(ChangePasswordBean("2", email, MD5Util.MD5(newPwd), code))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoading()
                // Keeps the remembered login in step with the new password.
                if (!TextUtils.isEmpty(savedPwd)) {
                    // Re-derives the saved value from email plus the new password so that the next
                    // check here accepts it. It is only rewritten when a value was saved before.
                    SPUtils.put(this, Constant.PASSWORD, MD5Util.MD5(email + newPwd))
                }
                showToast(getString(R.string.login_password_reset_success))
                finish()
            }, {
                hideLoading()
                showToast(if (TextUtils.isEmpty(it.message)) getString(R.string.network_error) else it.message)
            }))
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        // Clearing disposes any request still pending, so its callbacks do not run after the
        // screen is gone.
        disposables.clear()
    }
}
