/*
 * One callback hands the implementing view the whole list of NewConfigFlexGatewayIndexBean rows to
 * show.
 */
package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean;
import java.util.ArrayList;

/**
 * Flex gateway overview rows.
 */
public interface NewConfigFlexGatewayIndexView extends MvpView {
    void onContentList(ArrayList<NewConfigFlexGatewayIndexBean> list);
}
