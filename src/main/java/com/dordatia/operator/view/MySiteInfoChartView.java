/*
 * Two callbacks feed the chart view: a MySiteInfoAllDataBean of inverters and chart data as a raw
 * JSONObject.
 */
package com.dordatia.operator.view;

import com.dordatia.g3.bean.MySiteInfoAllDataBean;
import com.dordatia.operator.base.MvpView;
import org.json.JSONObject;

/**
 * Site chart by device and parameter.
 */
public interface MySiteInfoChartView extends MvpView {
    void onAllInverters(MySiteInfoAllDataBean bean);
    void onChangeChartData(JSONObject json);
}
