/*
 * Pairs one inverter's chart screen with its presenter. The presenter fetches statistics for a
 * start and end time, the attribute list for a type and chart type, and the chart data for a
 * DeviceChartPost. It hands each result to the View method of the same kind: showStatistics,
 * refreshAttrs or refreshChart. showLoading and showMessage carry progress and text back to the
 * screen.
 */
package com.dordatia.operator.mvp;

import com.dordatia.operator.bean.site.DeviceStatistics;
import com.dordatia.operator.bean.site.InvChartAttr;
import com.dordatia.operator.bean.site.SiteChartBean;
import com.dordatia.operator.httpservice.postParam.DeviceChartPost;

import java.util.List;

/**
 * An inverter's statistics, chart attributes and chart.
 */
public interface InvChartContract {
    interface View {
        void setPresenter(Presenter presenter);

        void showLoading(boolean show);

        void showStatistics(DeviceStatistics deviceStatistics);

        void refreshAttrs(List<InvChartAttr> attrs);

        void refreshChart(SiteChartBean chartBean);

        void showMessage(String msg);
    }

    interface Presenter {
        void start();

        /** Drops the requests still running, for the view's onDestroy. */
        void detachView();

        void getDeviceStatistics(String id, String startTime, String endTime);

        void getInvAttrs(String id, int type, String chartType);

        void getDeviceChart(String id, DeviceChartPost deviceChartPost);
    }
}
