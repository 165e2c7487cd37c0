/*
 * Requests one page of inverter events that match the given site, time, device, status, service
 * and warning-level filters. The request runs on the io scheduler, and the result or an error
 * message reaches the view on the main thread. The subscription is not stored in this presenter.
 */
package com.dordatia.operator.mvp;

import android.app.Activity;
import android.text.TextUtils;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.site.InvEvent;
import com.dordatia.operator.httpservice.OperatorHttpClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class InvEventPresenter implements InvEventContract.Presenter {
    private Activity mActivity;
    InvEventContract.View mView;
    public InvEventPresenter(Activity activity,InvEventContract.View view) {
        view.setPresenter(this);
        this.mActivity=activity;
        this.mView=view;
    }
    @Override
    public void start() { }
    @Override
    public void getInvEvents(boolean b, String siteId, String startTime, String endTime, String deviceId, int page, int pageSize, String status, String service, String warnLevel) {
        // The first flag decides only whether the loading indicator appears. The indicator is
        // hidden again on both success and failure, whatever that flag was.
        mView.showLoading(b);
        OperatorHttpClient.getInstance(mActivity).getInvEvents( siteId, startTime, endTime, deviceId, page, pageSize,status, service, warnLevel).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<InvEvent>() {
                    @Override
                    public void accept(InvEvent invEvent) throws Exception {
                        mView.showLoading(false);
                        mView.showEvent(invEvent);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mView.showLoading(false);
                        // A null or empty message falls back to the localized network-error
                        // string.
                        String tip = throwable.getMessage();
                        if(TextUtils.isEmpty(tip)){
                            mView.showMessage(mActivity.getString(R.string.network_error));
                        }else{
                            mView.showMessage(tip);
                        }
                    }
                });
    }
}
