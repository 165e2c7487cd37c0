/*
 * Callbacks for the connection test: the row list, the rows after a passed test, and each link
 * status as a LinkStatusBean.
 */
package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.bean.LinkStatusBean;
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean;
import java.util.ArrayList;

/**
 * Flex gateway connection test.
 */
public interface NewConfigFlexGatewayTestView extends MvpView {
    void onContentList(ArrayList<NewConfigFlexGatewayIndexBean> list);
    void onTestSuccess(ArrayList<NewConfigFlexGatewayIndexBean> list);
    void onCheckStatus(LinkStatusBean bean);
}
