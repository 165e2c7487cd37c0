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

        /** Drops the request still running, for the view's onDestroy. */
        void detachView();

        void getDeviceChart(String sensorId, DeviceChartPost sensorChartPost);
    }
}
