package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.bean.protocol.RegisterBean;
import java.util.List;

/**
 * Battery-bank register list of one group.
 */
public interface BankLinkSettingDetailListView extends MvpView {
    void onCheckTypeValue(List<RegisterBean> registerBeanList);
    /** A register read was queued. */
    void onSendCommand();
}
