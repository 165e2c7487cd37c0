/*
 * Drives the forgot-password screen: it requests an emailed verification code, submits a new
 * password with that code, and runs the resend countdown. Both network calls show loading on the
 * view, are delayed a further 500 ms, and report back on the main thread. A successful code
 * request starts the countdown, which sleeps on a background thread and posts each tick to the
 * main looper. detachView interrupts and clears that thread so that no further ticks reach the
 * view.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dordatia.g3.common.MD5Util
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.ChangePasswordBean
import com.dordatia.operator.bean.SendEmailCodeBean
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.view.ForgotPasswordView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ForgotPasswordPresenter(context: Context) : BasePresenter<ForgotPasswordView>(context) {

    /**
     * The only thread allowed to deliver countdown ticks; it is replaced on each restart and set
     * to null on detach, so ticks still queued from an older thread are dropped.
     */
    private var timeThread: Thread? = null

    override fun attachView(mvpView: ForgotPasswordView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        // Clearing the field before the view detaches makes any tick already posted to the handler
        // fail its identity check.
        timeThread?.interrupt()
        timeThread = null
        super.detachView()
    }

    /**
     * 发送邮箱验证码
     * */
    fun onSendEmailCode(email: String) {
        getMvpView().showLoading()

        MyHttpClient.getInstance(context)
            .onSendEmailCode(SendEmailCodeBean(email))
            .delay(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                getMvpView().hideLoading()
                //点击后进行倒计时
                onChangeTime()
            }, {
                getMvpView().showToast(it.message)
                getMvpView().hideLoading()
            })
    }

    /**
     * 修改密码
     * */
    fun onChangePassword(email: String, password: String, authCode: String) {
        getMvpView().showLoading()
        MyHttpClient.getInstance(context)
            .onChangePassword(ChangePasswordBean("2", email, MD5Util.MD5(password), authCode))
            .delay(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                getMvpView().hideLoading()
                getMvpView().showToast(context.getString(R.string.login_password_reset_success))
            }, {
                getMvpView().hideLoading()
                getMvpView().showToast(it.message)
            })
    }

    /**
     * 倒计时
     * */
    fun onChangeTime(){
        val handler = Handler(Looper.getMainLooper())
        // A restart stops the previous countdown so that its thread exits at its next sleep.
        timeThread?.interrupt()
        val thread = Thread {
            var time = 1
            // This runs 61 one-second sleeps with elapsed going from 0 to 60, so the view receives
            // 60, 59, … down to 0, and the first tick arrives after one second.
            while (time <= 61){
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    // An interrupt during the sleep ends the countdown quietly without a final
                    // tick.
                    return@Thread
                }
                // copy the current count so the posted runnable is not affected by later increments
                val elapsed = time - 1
                val current = Thread.currentThread()
                handler.post {
                    // Only the thread stored in timeThread may update the view, so a tick from a
                    // replaced or detached countdown is ignored.
                    if (timeThread === current) getMvpView().onChangeTime(60-elapsed)
                }
                time++
            }
        }
        timeThread = thread
        thread.start()
    }
}
