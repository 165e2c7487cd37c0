/*
 * Callbacks for the gateway settings detail: the detail bean, baud-rate and HTTPS texts, the
 * selectable baud-rate list, an edit result of three strings, and a reboot notice.
 */
package com.dordatia.operator.view;

import com.dordatia.g3.bean.MySiteSettingDetailBean;
import com.dordatia.g3.bean.SelectBaudRateListBean;
import com.dordatia.operator.base.MvpView;

/**
 * Gateway settings detail: reboot and inverter baud rate.
 */
public interface MySiteSettingDetailView extends MvpView {
    void onSiteSettingDetailInfo(MySiteSettingDetailBean bean);
    void onSiteBaudRate(String text);
    void onSiteHttps(String text);
    void onSelectBaudRateList(SelectBaudRateListBean bean);
    void onEditBaudRate(String baudRate, String checkType, String endLocation);
    void onSendRebootCmd();
}
