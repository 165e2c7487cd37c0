/*
 * Presenter that loads one page of the user's site list, filtered by status and site name, and
 * passes it to the view. The request runs on the io scheduler with the stored user token and
 * returns on the main thread. The loading indicator is hidden in both outcomes.
 */
package com.dordatia.operator.presenter

import android.content.Context

import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.view.NewMySiteView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class
NewMySitePresenter(context: Context) : BasePresenter<NewMySiteView>(context) {


    override fun attachView(mvpView: NewMySiteView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }


    fun getSiteList(page: Int, status: String, siteName: String) {
        getMvpView().showLoading()
        // The page size is always 10, and page, status and siteName are passed through unchanged.
        MyHttpClient.getInstance(context).getNewSiteList(SPUtils[context, Constant.USER_TOKEN, ""] as String, page, 10, status, siteName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getMvpView().getSiteList(it)
                    getMvpView().hideLoading()
                }) {
                    getMvpView().hideLoading()
                    // The raw error message is shown as it is, without the network error fallback
                    // that the expert presenters use.
                    getMvpView().showToast(it.message)
                }
    }

}
