/*
 * Uploads a handling log with the user token saved in SPUtils and reports the result to the
 * attached SendEditLogView. Each request's subscription is kept in a CompositeDisposable that is
 * cleared on detach, so late responses are dropped after the view is gone.
 */
package com.dordatia.operator.presenter

import android.content.Context

import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.SendHandleLogBean
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.view.SendEditLogView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SendEditLogPresenter(context: Context) : BasePresenter<SendEditLogView>(context) {
    /**
     * clear disposes the held subscriptions but leaves the container usable, so requests made
     * after a later attach can still be added.
     */
    private val disposables = CompositeDisposable()
    override fun attachView(mvpView: SendEditLogView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        // Cleared before the base detach so no pending callback reaches the view after it is
        // released.
        disposables.clear()
        super.detachView()
    }

    fun onPostEditLog(bean: SendHandleLogBean) {
        getMvpView().showLoading()
         // Falls back to an empty string when no token is saved; the cast expects the stored value
         // to be a String.
         val userToken = SPUtils.get(context, Constant.USER_TOKEN, "") as String
        disposables.add(MyHttpClient.getInstance(context)
            .onPostEditLog(bean, userToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // On success the view is notified before loading is hidden; on error loading is
                // hidden and the message is shown as a toast.
                getMvpView().onPostEditLog()
                getMvpView().hideLoading()
            }, { t ->
                getMvpView().hideLoading()
                getMvpView().showToast(t.message)
            }))
    }
}
