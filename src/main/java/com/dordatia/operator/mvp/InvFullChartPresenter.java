/*
 * Fetches chart data for one device and turns the nested JSON answer into a SiteChartBean of line
 * series for the view. The request runs on the io scheduler and the result arrives on the main
 * thread. The subscription goes into a CompositeDisposable, which detachView clears. It parses the
 * same shape as InvChartPresenter.getDeviceChart but shows no loading indicator. On error it falls
 * back to a system-error string rather than a network-error one.
 */
package com.dordatia.operator.mvp;

import android.app.Activity;
import android.text.TextUtils;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.site.SiteChartBean;
import com.dordatia.operator.httpservice.OperatorHttpClient;
import com.dordatia.operator.httpservice.postParam.DeviceChartPost;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.Set;

public class InvFullChartPresenter implements InvFullChartContract.Presenter{
    private Activity mActivity;
    InvFullChartContract.View mView;
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    public InvFullChartPresenter(Activity activity,InvFullChartContract.View view) {
        view.setPresenter(this);
        this.mActivity=activity;
        this.mView=view;
    }
    @Override
    public void start() {

    }
    @Override
    public void detachView() {
        // Clearing cancels a pending chart request so that its callbacks do not reach a detached
        // view. New requests still work afterwards.
        mDisposables.clear();
    }
    @Override
    public void getDeviceChart(String sensorId, DeviceChartPost sensorChartPost) {
        mDisposables.add(OperatorHttpClient.getInstance(mActivity)
                .getDeviceChart(sensorChartPost,sensorId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonArray>() {
                    @Override
                    public void accept(JsonArray jsonElements) throws Exception {
                        SiteChartBean siteChartBean=new SiteChartBean();
                        for(int i=0;i<jsonElements.size();i++){
                            JsonObject firstObject=(JsonObject)jsonElements.get(i);
                            Set<Map.Entry<String,JsonElement>> entrySet = firstObject.entrySet();
                            for (Map.Entry<String,JsonElement> entry : entrySet) {
                                // Each top-level key becomes the name of every series built from
                                // its array.
                                String type = entry.getKey();
                                JsonArray jsonArray2 = entry.getValue().getAsJsonArray();
                                for (int j = 0; j < jsonArray2.size(); j++){
                                    JsonObject jsonObject=(JsonObject)jsonArray2.get(j);
                                    // A series is created for each object in the array. If that
                                    // object holds no points, an empty series is still added to
                                    // the chart.
                                    SiteChartBean.DataBean dataBean=new SiteChartBean.DataBean();
                                    dataBean.setName(type);
                                    dataBean.setLineType("line");
                                    Set<Map.Entry<String,JsonElement>> entrySet1 = jsonObject.entrySet();
                                    for (Map.Entry<String,JsonElement> itemEntry : entrySet1) {
                                        // Keys at this level are skipped, and all their timestamp
                                        // maps feed the same series. A value that is not an object
                                        // makes getAsJsonObject throw, and the error consumer
                                        // reports that exception.
                                        JsonObject objectvalue=itemEntry.getValue().getAsJsonObject();
                                        Set<Map.Entry<String,JsonElement>> entryset2 = objectvalue.entrySet();
                                        for (Map.Entry<String,JsonElement> itementry2 : entryset2) {
                                            // For an entry {"60":4.2}, this adds a point with time
                                            // 60 and value 4.2. A non-numeric key or value throws,
                                            // which ends the stream in the error consumer.
                                            long timeKey = Long.valueOf(itementry2.getKey());
                                            double value=Double.valueOf(itementry2.getValue().getAsDouble());

                                            SiteChartBean.PointBean dataValue =new SiteChartBean.PointBean();
                                            dataValue.setTime(timeKey);
                                            dataValue.setValue(value);
                                            dataBean.getData().add(dataValue);
                                        }
                                    }
                                    siteChartBean.getList().add(dataBean);
                                }
                            }
                        }
                        mView.refreshChart(siteChartBean);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // No stack trace is printed here; only the message is shown.
                        String msg = throwable.getMessage();
                        if(TextUtils.isEmpty(msg)){
                            mView.showMessage(mActivity.getString(R.string.system_error));
                        }else{
                            mView.showMessage(msg);
                        }
                    }
                }));
    }
}
