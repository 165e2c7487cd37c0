package com.dordatia.operator.mvp;

import com.dordatia.operator.bean.site.SiteChartBean;
import com.dordatia.operator.httpservice.postParam.DeviceChartPost;

/**
 * An inverter's chart in full screen.
 */
public interface InvFullChartContract {
    interface View {
        void setPresenter(Presenter presenter);

        void refreshChart(SiteChartBean chartBean);

        void showMessage(String msg);
    }

    interface Presenter {
        void start();

        void getDeviceChart(String sensorId, DeviceChartPost sensorChartPost);
    }
}
