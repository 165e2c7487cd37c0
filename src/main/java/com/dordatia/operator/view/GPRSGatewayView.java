package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import org.json.JSONObject;

/**
 * A GPRS gateway's scan result and today's chart.
 */
public interface GPRSGatewayView extends MvpView {
    /** The result of MyHttpClient.getScanInfo, as the cloud client types it. */
    void getScanInfo(Object scanInfo);
    void onChangeChartData(JSONObject json);
}
