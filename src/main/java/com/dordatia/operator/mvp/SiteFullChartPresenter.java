/*
 * Loads data for a full-size site chart: per-device series, a single mode series and inverter
 * chart attributes, each fetched on the io scheduler and delivered on the main thread.
 * getDeviceChart reads every element of the response array and names each series after the key it
 * came from. getModeChart builds one series named from its type argument. getInvAttrs passes the
 * list straight to the view. getModeChart and getInvAttrs show the loading view and hide it on
 * both paths; getDeviceChart does not touch it. Error handlers fall back to the network_error
 * string when the message is null or empty.
 */
package com.dordatia.operator.mvp;

import android.app.Activity;
import android.text.TextUtils;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.site.InvChartAttr;
import com.dordatia.operator.bean.site.SiteChartBean;
import com.dordatia.operator.httpservice.OperatorHttpClient;
import com.dordatia.operator.httpservice.postParam.DeviceChartPost;
import com.dordatia.operator.httpservice.postParam.ModeChartPost;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SiteFullChartPresenter implements SiteFullChartContract.Presenter {
    private Activity mActivity;
    SiteFullChartContract.View mView;
    /**
     * These three values are compared with the type argument of getModeChart to pick the series
     * name.
     */
    private final int DAY_CHART = 1;
    private final int MONTH_CHART = 2;
    private final int YEAR_CHART = 3;

    public SiteFullChartPresenter(Activity activity, SiteFullChartContract.View view) {
        view.setPresenter(this);
        this.mActivity = activity;
        this.mView = view;
    }

    @Override
    public void start() {

    }

    @Override
    public void getDeviceChart(String token, DeviceChartPost postParam) {
        // No loading view is shown for this request, and neither handler below changes it.
        OperatorHttpClient.getInstance(mActivity).getDeviceChart(postParam, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonArray>() {
                    @Override
                    public void accept(JsonArray jsonArray) throws Exception {
                        SiteChartBean bean = new SiteChartBean();
                        // Unlike the smaller chart presenter, every element of the array is read,
                        // not only the first.
                        for (int j = 0; j < jsonArray.size(); j++) {
                            JsonObject object = jsonArray.get(j).getAsJsonObject();
                            Set<Map.Entry<String, JsonElement>> invs = object.entrySet();
                            for (Map.Entry<String, JsonElement> inv : invs) {
                                String invSerial = inv.getKey();
                                JsonArray jsonArray1 = inv.getValue().getAsJsonArray();
                                for (int i = 0; i < jsonArray1.size(); i++) {
                                    SiteChartBean.DataBean dataBean = new SiteChartBean.DataBean();
                                    // The key names the series, so a key whose list holds several
                                    // entries gives several series with the same name.
                                    dataBean.setName(invSerial);
                                    dataBean.setLineType("line");

                                    JsonObject jsonObject = jsonArray1.get(i).getAsJsonObject();
                                    Set<Map.Entry<String, JsonElement>> pointsSet = jsonObject.entrySet();
                                    for (Map.Entry<String, JsonElement> points : pointsSet) {

                                        // Each value inside a list entry must itself be an object
                                        // of timestamp/value pairs; other shapes throw and reach
                                        // the error consumer.
                                        Set<Map.Entry<String, JsonElement>> entries =
                                                points.getValue().getAsJsonObject().entrySet();
                                        for (Map.Entry<String, JsonElement> kv : entries) {
                                            // Keys parse as longs and values as doubles. For
                                            // example, "1000": 2.5 becomes point (1000, 2.5); a
                                            // bad key or value sends the whole response to the
                                            // error consumer.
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
                        }
                        // The bean may hold zero series if the array or its lists are empty; the
                        // view still gets refreshed.
                        mView.refreshChart(bean);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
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
    public void getModeChart(String token, ModeChartPost postParam, int type) {
        mView.showLoading(true);
        OperatorHttpClient.getInstance(mActivity).getModeChart(postParam, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        SiteChartBean bean = new SiteChartBean();
                        SiteChartBean.DataBean dataBean = new SiteChartBean.DataBean();
                        // One series is added up front, so an empty object still yields a chart
                        // with one empty series.
                        bean.getList().add(dataBean);
                        List<SiteChartBean.PointBean> data = dataBean.getData();
                        if (!jsonObject.isJsonNull()) {
                            Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
                            for (Map.Entry<String, JsonElement> kv : entries) {
                                long time = Long.valueOf(kv.getKey());
                                double value = Double.valueOf(kv.getValue().getAsDouble());
                                SiteChartBean.PointBean pointBean = new SiteChartBean.PointBean();
                                pointBean.setTime(time);
                                pointBean.setValue(value);
                                data.add(pointBean);
                            }
                        }
                        dataBean.setSymbolName("");
                        // Type 1 gives "Power" and type 2 gives "Today". Any other value,
                        // including 3 or 0, gives "Total".
                        if (type == DAY_CHART) {
                            dataBean.setName("Power");
                        } else if (MONTH_CHART == type) {
                            dataBean.setName("Today");
                        } else {
                            dataBean.setName("Total");
                        }
                        dataBean.setLineType("line");
                        // Loading is hidden before the refresh, the same order as the mode chart
                        // in the smaller presenter.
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
    public void getInvAttrs(String token, int type, String id) {
        mView.showLoading(true);
        // type and id are passed to the client unchanged; this method does not check their values.
        OperatorHttpClient.getInstance(mActivity).getInvAttrs(token, type, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<InvChartAttr>>() {
                    @Override
                    public void accept(List<InvChartAttr> invChartAttrList) throws Exception {
                        mView.showLoading(false);
                        // The attribute list goes to the view as received, without filtering or
                        // sorting.
                        mView.refreshAttrs(invChartAttrList);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mView.showLoading(false);
                        // An empty or null message falls back to the localized network_error text.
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
