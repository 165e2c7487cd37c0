/*
 * Loads inverter statistics, the attribute list for a chart, and chart series from the HTTP
 * client. Each request runs on the io scheduler, and its result reaches the view on the main
 * thread. Every subscription goes into one CompositeDisposable, so detachView cancels any request
 * still running. The statistics and attribute calls show and hide the view's loading indicator;
 * the chart call does not. getDeviceChart flattens a nested JSON answer into a SiteChartBean of
 * named line series made of time/value points. Errors show the throwable's message, or a
 * network-error string when the message is empty.
 */
package com.dordatia.operator.mvp;

import android.app.Activity;
import android.text.TextUtils;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.site.DeviceStatistics;
import com.dordatia.operator.bean.site.InvChartAttr;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InvChartPresenter implements InvChartContract.Presenter {
    private Activity mActivity;
    InvChartContract.View mView;
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    public InvChartPresenter(Activity activity,InvChartContract.View view) {
        view.setPresenter(this);
        this.mActivity=activity;
        this.mView=view;
    }
    @Override
    public void start() {}
    @Override
    public void detachView() {
        // clear disposes the pending subscriptions but leaves the container usable, so the
        // presenter can still start new requests later.
        mDisposables.clear();
    }
    /**
     * 获取逆变器统计比例
     * @param id
     * @param startTime
     * @param endTime
     */
    @Override
    public void getDeviceStatistics(String id, String startTime, String endTime) {
        mView.showLoading(true);
        mDisposables.add(OperatorHttpClient.getInstance(mActivity)
                .getInvStatistics(id,startTime,endTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new Consumer<DeviceStatistics>() {
                    @Override
                    public void accept(DeviceStatistics deviceStatistics) throws Exception {
                        mView.showLoading(false);
                        mView.showStatistics(deviceStatistics);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        mView.showLoading(false);
                        String tip = throwable.getMessage();
                        if(TextUtils.isEmpty(tip)){
                            mView.showMessage(mActivity.getString(R.string.network_error));
                        }else{
                            mView.showMessage(tip);
                        }
                    }
                }));
    }
    /**
     * 获取逆变器属性列表
     * @param id
     * @param type
     */
    @Override
    public void getInvAttrs(String id, int type, String chartType) {
        // The attribute list is emptied first, so the view shows no old attributes while the new
        // list loads or if the request fails.
        mView.refreshAttrs(new ArrayList<InvChartAttr>());
        mView.showLoading(true);
        mDisposables.add(OperatorHttpClient
                .getInstance(mActivity)
                .getInvAttrs(id,type,chartType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<InvChartAttr>>() {
                    @Override
                    public void accept(List<InvChartAttr> sensorTreeBeans) throws Exception {
                        mView.showLoading(false);
                        mView.refreshAttrs(sensorTreeBeans);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        mView.showLoading(false);
                        String tip = throwable.getMessage();
                        if(TextUtils.isEmpty(tip)){
                            mView.showMessage(mActivity.getString(R.string.network_error));
                        }else{
                            mView.showMessage(tip);
                        }
                    }
                }));
    }
    /**
     * 根据逆变器id、属性id获取统计图值
     * @param id
     * @param deviceChartPost
     */
    @Override
    public void getDeviceChart(String id, DeviceChartPost deviceChartPost) {
        // Unlike the two calls above, this one never shows or hides the loading indicator.
        mDisposables.add(OperatorHttpClient
                .getInstance(mActivity)
                .getDeviceChart(deviceChartPost,id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonArray>() {
                    @Override
                    public void accept(JsonArray jsonElements) throws Exception {
                        // The answer is an array of objects. Each key names a series and maps to
                        // an array of objects, whose values map timestamp keys to numbers. For
                        // example, [{"power":[{"a":{"60":2.5,"120":3.0}}]}] yields one DataBean
                        // named power with the points (60, 2.5) and (120, 3.0).
                        SiteChartBean chartBean = new SiteChartBean();
                        for (int i = 0; i < jsonElements.size(); i++) {
                            JsonObject jsonObject = (JsonObject) jsonElements.get(i);
                            Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
                            for (Map.Entry<String, JsonElement> entry : entrySet) {
                                String key = entry.getKey();
                                JsonElement jsonElement = entry.getValue();
                                // getAsJsonArray throws if the value is not an array. An exception
                                // thrown inside this consumer ends the stream, and the error
                                // consumer below then reports it.
                                JsonArray jsonArray = jsonElement.getAsJsonArray();
                                for (int j = 0; j < jsonArray.size(); j++) {
                                    JsonObject jsonObject1 = (JsonObject) jsonArray.get(j);
                                    // One DataBean is made for each inner object. An array holding
                                    // two objects therefore yields two series with the same name,
                                    // and an object with no points still adds an empty series.
                                    SiteChartBean.DataBean dataBean = new SiteChartBean.DataBean();
                                    dataBean.setName(key);
                                    dataBean.setLineType("line");
                                    Set<Map.Entry<String, JsonElement>> entrySet1 = jsonObject1.entrySet();
                                    // Keys at this level are ignored, and the points from all
                                    // their maps go into the same series.
                                    for (Map.Entry<String, JsonElement> itemEntry : entrySet1) {
                                        JsonElement jsonElement1 = itemEntry.getValue();
                                        JsonObject jsonObject2 = jsonElement1.getAsJsonObject();
                                        Set<Map.Entry<String, JsonElement>> entrySet2 = jsonObject2.entrySet();
                                        for (Map.Entry<String, JsonElement> itemNode : entrySet2) {
                                            // Keys are parsed as long timestamps, and a
                                            // non-numeric key throws NumberFormatException. Points
                                            // are added in the order the keys appear, because Gson
                                            // keeps member order.
                                            long time = Long.valueOf(itemNode.getKey());
                                            double pointValue = Double.valueOf(itemNode.getValue().getAsDouble());
                                            SiteChartBean.PointBean pointBean = new SiteChartBean.PointBean();
                                            pointBean.setTime(time);
                                            pointBean.setValue(pointValue);
                                            dataBean.getData().add(pointBean);
                                        }
                                    }
                                    chartBean.getList().add(dataBean);
                                }
                            }

                        }
                        // An empty array still reaches the view, as a chart with no series.
                        mView.refreshChart(chartBean);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        String msg = throwable.getMessage();
                        if(TextUtils.isEmpty(msg)){
                            mView.showMessage(mActivity.getString(R.string.network_error));
                        }else{
                            mView.showMessage(msg);
                        }
                    }
                }));
    }

}
