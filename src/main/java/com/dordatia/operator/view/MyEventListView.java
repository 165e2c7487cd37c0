/*
 * Two callbacks hand the implementing view loaded lists: MyEventInfoBean records and EventSiteBean
 * sites, each as an ArrayList.
 */
package com.dordatia.operator.view;

import com.dordatia.g3.bean.EventSiteBean;
import com.dordatia.g3.bean.MyEventInfoBean;
import com.dordatia.operator.base.MvpView;
import java.util.ArrayList;

/**
 * Site events, filtered and paged.
 */
public interface MyEventListView extends MvpView {
    void getSiteChartData(ArrayList<MyEventInfoBean> list);
    void getEventSiteList(ArrayList<EventSiteBean> list);
}
