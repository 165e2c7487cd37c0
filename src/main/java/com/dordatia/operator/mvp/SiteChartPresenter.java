/*
 * Fetches a site's device list, diagram info and two kinds of chart data for one screen, each on
 * the io scheduler with results handled on the main thread. Mode-chart responses are JSON objects
 * mapping timestamp keys to numbers, and they become one unnamed line series. Device-chart
 * responses are arrays whose first element maps each key to a list of objects. Each list entry
 * becomes its own series of timestamp/value points. Every method shows the loading view before its
 * request and hides it on both success and error. Errors display the throwable's message, or the
 * network_error string when that message is null or empty.
 */
package com.dordatia.operator.mvp;

import android.app.Activity;
import android.text.TextUtils;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.site.DiagramInfo;
import com.dordatia.operator.bean.site.SiteChartBean;
import com.dordatia.operator.bean.site.SiteDeviceBean;
import com.dordatia.operator.httpservice.OperatorHttpClient;
import com.dordatia.operator.httpservice.postParam.DeviceChartPost;
import com.dordatia.operator.httpservice.postParam.ModeChartPost;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SiteChartPresenter implements SiteChartContract.Presenter {
    private Activity mActivity;
    /**
     * Package-private, unlike mActivity, so classes in this package can reach the view directly.
     */
    SiteChartContract.View mView;

    public SiteChartPresenter(Activity activity, SiteChartContract.View view) {
        view.setPresenter(this);
        this.mActivity = activity;
        this.mView = view;
    }

    @Override
    public void start() {

    }

    @Override
    public void getDevices(String siteId, String token) {
        mView.showLoading(true);
        // Argument order is token then siteId here, the reverse of getDiagramInfo below.
        OperatorHttpClient.getInstance(mActivity).getSiteDevices(token, siteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HashMap<String, List<SiteDeviceBean>>>() {
                    @Override
                    public void accept(HashMap<String, List<SiteDeviceBean>> listHashMap) throws Exception {
                        mView.showLoading(false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mView.showLoading(false);
                        // TextUtils.isEmpty treats null and "" alike, so a failure without a
                        // message still shows the generic network error.
                        String message = throwable.getMessage();
                        if (TextUtils.isEmpty(message)) {
                            mView.showMessage(mActivity.getString(R.string.network_error));
                        } else {
                            mView.showMessage(message);
                        }
                    }
                });

    }

    @Override
    public void getDiagramInfo(String siteId, String token) {
        mView.showLoading(true);
        // Takes siteId first and token second, matching the parameters of this method.
        OperatorHttpClient.getInstance(mActivity).getDiagramInfo(siteId, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DiagramInfo>() {
                    @Override
                    public void accept(DiagramInfo diagramInfo) throws Exception {

                        mView.showLoading(false);
                        mView.showDiagramInfo(diagramInfo);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mView.showLoading(false);
                        if (TextUtils.isEmpty(throwable.getMessage())) {
                            mView.showMessage(mActivity.getString(R.string.network_error));
                        } else {
                            mView.showMessage(throwable.getMessage());
                        }
                    }
                });
    }

    @Override
    public void getModeChart(String token, ModeChartPost modeChartPost) {
        mView.showLoading(true);
        OperatorHttpClient.getInstance(mActivity).getModeChart(modeChartPost, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        // Exactly one series is always added before parsing, so an empty response
                        // still sends the view a bean with one empty series.
                        SiteChartBean bean = new SiteChartBean();
                        SiteChartBean.DataBean dataBean = new SiteChartBean.DataBean();
                        bean.getList().add(dataBean);
                        // Points are added through this list taken from dataBean after dataBean is
                        // already in the bean's list.
                        List<SiteChartBean.PointBean> data = dataBean.getData();
                        if (!jsonObject.isJsonNull()) {
                            Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
                            for (Map.Entry<String, JsonElement> kv : entries) {
                                // Each key must be a decimal integer string. For example, "1000":
                                // 2.5 becomes time 1000 and value 2.5. A non-numeric key throws
                                // NumberFormatException inside the consumer, which RxJava passes
                                // to the error consumer below. Points keep the JSON key order;
                                // nothing here sorts them.
                                long time = Long.valueOf(kv.getKey());
                                double value = Double.valueOf(kv.getValue().getAsDouble());
                                SiteChartBean.PointBean pointBean = new SiteChartBean.PointBean();
                                pointBean.setTime(time);
                                pointBean.setValue(value);
                                data.add(pointBean);
                            }
                        }
                        // The mode series gets an empty name and symbol and is always drawn as a
                        // plain line.
                        dataBean.setSymbolName("");
                        dataBean.setName("");
                        dataBean.setLineType("line");
                        // Loading is hidden before the chart refresh here; getDeviceChart does it
                        // in the reverse order.
                        mView.showLoading(false);
                        mView.refreshChart(bean);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mView.showLoading(false);
                        String message = throwable.getMessage();
                        if (TextUtils.isEmpty(message)) {
                            mView.showMessage(mActivity.getString(R.string.network_error));
                        } else {
                            mView.showMessage(message);
                        }
                    }
                });
    }

    @Override
    public void getDeviceChart(String token, DeviceChartPost deviceChartPost) {
        mView.showLoading(true);
        OperatorHttpClient.getInstance(mActivity).getDeviceChart(deviceChartPost, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonArray>() {
                    @Override
                    public void accept(JsonArray jsonArray) throws Exception {
                        SiteChartBean bean = new SiteChartBean();

                        // Only the first array element is read. An empty array becomes an empty
                        // object, so the view gets a bean with no series at all.
                        JsonObject object = jsonArray.size() > 0 ? jsonArray.get(0).getAsJsonObject() : new JsonObject();
                        Set<Map.Entry<String, JsonElement>> invs = object.entrySet();
                        // Each key of that first element maps to a JSON array; getAsJsonArray
                        // throws if it is anything else, which ends in the error consumer.
                        for (Map.Entry<String, JsonElement> inv : invs) {
                            String invSerial = inv.getKey();
                            JsonArray jsonArray1 = inv.getValue().getAsJsonArray();
                            for (int i = 0; i < jsonArray1.size(); i++) {
                                // One series per list entry. For example,
                                // {"A":[{"x":{"1000":2.5,"2000":3.0}}]} yields one series with two
                                // points.
                                SiteChartBean.DataBean dataBean = new SiteChartBean.DataBean();
                                dataBean.setLineType("line");

                                JsonObject jsonObject = jsonArray1.get(i).getAsJsonObject();
                                Set<Map.Entry<String, JsonElement>> pointsSet = jsonObject.entrySet();
                                // All maps inside one list entry are merged into that entry's
                                // series, one after another. Series here get no name.
                                for (Map.Entry<String, JsonElement> points : pointsSet) {

                                    Set<Map.Entry<String, JsonElement>> entries = points.getValue().getAsJsonObject().entrySet();
                                    for (Map.Entry<String, JsonElement> kv : entries) {
                                        long time = Long.valueOf(kv.getKey());
                                        double value = Double.valueOf(kv.getValue().getAsDouble());
                                        SiteChartBean.PointBean pointBean = new SiteChartBean.PointBean();
                                        pointBean.setTime(time);
                                        pointBean.setValue(value);
                                        dataBean.getData().add(pointBean);
                                    }
                                }
                                bean.getList().add(dataBean);
                            }
                        }
                        // The view is refreshed before the loading view is hidden.
                        mView.refreshChart(bean);
                        mView.showLoading(false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mView.showLoading(false);

                        String message = throwable.getMessage();
                        if (TextUtils.isEmpty(message)) {
                            mView.showMessage(mActivity.getString(R.string.network_error));
                        } else {
                            mView.showMessage(message);
                        }
                    }
                });
    }
}
