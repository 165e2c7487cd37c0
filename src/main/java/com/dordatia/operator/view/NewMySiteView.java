/*
 * One callback delivers a page of sites as a NewSiteListBean.
 */
package com.dordatia.operator.view;

import com.dordatia.g3.bean.site.NewSiteListBean;
import com.dordatia.operator.base.MvpView;

/**
 * My sites, paged.
 */
public interface NewMySiteView extends MvpView {
    void getSiteList(NewSiteListBean bean);
}
