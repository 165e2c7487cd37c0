/*
 * Links an inverter event screen with the presenter that loads one page of events, filtered by
 * site, device, time range, status, service and warning level, and delivers it through showEvent.
 * The leading flag lets a caller load without showing the loading state.
 */
package com.dordatia.operator.mvp;

import com.dordatia.operator.bean.site.InvEvent;

/**
 * One page of an inverter's events.
 */
public interface InvEventContract {
    interface View {
        void setPresenter(Presenter presenter);

        void showLoading(boolean show);

        void showEvent(InvEvent invEvent);

        void showMessage(String msg);
    }

    interface Presenter {
        void start();

        void getInvEvents(boolean showLoading, String siteId, String startTime, String endTime, String deviceId,
                          int page, int pageSize, String status, String service, String warnLevel);
    }
}
