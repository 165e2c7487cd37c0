/*
 * Links a site's chart screen with its presenter, which loads the site's devices, its diagram
 * info, and either mode charts or device charts, each call taking the caller's token. Diagram info
 * goes to showDiagramInfo, and both kinds of chart end in the one refreshChart method.
 */
package com.dordatia.operator.mvp;

import com.dordatia.operator.bean.site.DiagramInfo;
import com.dordatia.operator.bean.site.SiteChartBean;
import com.dordatia.operator.httpservice.postParam.DeviceChartPost;
import com.dordatia.operator.httpservice.postParam.ModeChartPost;

/**
 * A site's devices, diagram and charts.
 */
public interface SiteChartContract {
    interface View {
        void setPresenter(Presenter presenter);

        void showLoading(boolean show);

        void showMessage(String msg);

        void showDiagramInfo(DiagramInfo diagramInfo);

        void refreshChart(SiteChartBean chartBean);
    }

    interface Presenter {
        void start();

        void getDevices(String siteId, String token);

        void getDiagramInfo(String siteId, String token);

        void getModeChart(String token, ModeChartPost modeChartPost);

        void getDeviceChart(String token, DeviceChartPost deviceChartPost);
    }
}
