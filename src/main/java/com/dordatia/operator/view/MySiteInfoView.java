/*
 * Callbacks that feed the site overview: figures as MySiteInfoBean, chart data both as raw JSON
 * and as a typed NewSiteChartBean, Android View pages, models and gateway rows.
 */
package com.dordatia.operator.view;

import android.view.View;
import com.dordatia.g3.bean.MySiteInfoBean;
import com.dordatia.g3.bean.site.NewSiteChartBean;
import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.bean.MySiteInfoGatewayBean;
import com.dordatia.operator.bean.MySiteInfoModelsBean;
import org.json.JSONObject;
import java.util.ArrayList;

/**
 * Site overview: figures, energy chart, gateways, models.
 */
public interface MySiteInfoView extends MvpView {
    void showSiteInfo(MySiteInfoBean bean);
    void onChangeChartData(JSONObject json);
    void onViewPage(ArrayList<View> list);
    void getModelsList(MySiteInfoModelsBean bean);
    void showSiteInfoGatewayList(ArrayList<MySiteInfoGatewayBean> list);
    /**
     * The chart type travels as a plain string beside the bean.
     */
    void refreshChart(NewSiteChartBean bean, String siteChartType);
}
