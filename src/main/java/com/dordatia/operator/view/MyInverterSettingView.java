/*
 * Callbacks for the inverter settings view: two hand over NewRegisterGroupBean lists, one reports
 * a value for a row position, one a map of read values keyed by string.
 */
package com.dordatia.operator.view;

import com.dordatia.g3.bean.NewRegisterGroupBean;
import com.dordatia.operator.base.MvpView;
import java.util.ArrayList;
import java.util.Map;

/**
 * Remote inverter settings by register group.
 */
public interface MyInverterSettingView extends MvpView {
    void getAppRegisterSetting(ArrayList<NewRegisterGroupBean> list);
    void onCheckSettingList(ArrayList<NewRegisterGroupBean> list);
    void writeRegister(int position, String value);
    void newReadAllRegister(Map<String, String> maps);
}
