/*
 * Callbacks for the site settings editor: country-zone and zone-name lists, site and network type
 * choices as MySiteSettingTypeBean lists, a chosen upload time, and an edit-saved notice.
 */
package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.bean.MySiteSettingCountryZoneBean;
import com.dordatia.operator.bean.MySiteSettingTypeBean;
import java.util.ArrayList;

/**
 * Site settings editor.
 */
public interface MySiteSettingView extends MvpView {
    void getSiteCountryZoneList(ArrayList<MySiteSettingCountryZoneBean> list);
    void onEditSiteDetail();
    void onCheckZoneList(ArrayList<String> list);
    void onShowSiteTypeDialog(ArrayList<MySiteSettingTypeBean> list);
    void onShowNetTypeDialog(ArrayList<MySiteSettingTypeBean> list);
    void onSelectUploadTime(String time);
}
