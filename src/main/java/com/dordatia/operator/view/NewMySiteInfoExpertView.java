/*
 * Callbacks handing the expert screen NewRegisterGroupBean lists; onCheckSettingList also carries
 * the position it applies to.
 */
package com.dordatia.operator.view;

import com.dordatia.g3.bean.NewRegisterGroupBean;
import com.dordatia.operator.base.MvpView;
import java.util.ArrayList;

/**
 * Expert register groups of a device.
 */
public interface NewMySiteInfoExpertView extends MvpView {
    void getAppRegisterSetting(ArrayList<NewRegisterGroupBean> list);
    void onCheckSettingList(ArrayList<NewRegisterGroupBean> list, int position);
}
