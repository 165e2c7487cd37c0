/*
 * Joins the full-screen site chart with its presenter. Device charts and mode charts both end in
 * refreshChart, and getInvAttrs fills the attribute list through refreshAttrs. Unlike
 * SiteChartContract, getModeChart here takes an extra int type beside the post body.
 */
package com.dordatia.operator.mvp;

import com.dordatia.operator.bean.site.InvChartAttr;
import com.dordatia.operator.bean.site.SiteChartBean;
import com.dordatia.operator.httpservice.postParam.DeviceChartPost;
import com.dordatia.operator.httpservice.postParam.ModeChartPost;

import java.util.List;

/**
 * A site's charts in full screen.
 */
public interface SiteFullChartContract {
    interface View {
        void setPresenter(Presenter presenter);

        void showLoading(boolean show);

        void refreshChart(SiteChartBean chartBean);

        void refreshAttrs(List<InvChartAttr> attrs);

        void showMessage(String msg);
    }

    interface Presenter {
        void start();

        void getDeviceChart(String token, DeviceChartPost postParam);

        void getModeChart(String token, ModeChartPost postParam, int type);

        void getInvAttrs(String token, int type, String id);
    }
}
