/*
 * Both callbacks hand the implementing view an ArrayList of NewRegisterGroupBean groups; they
 * share one list type and differ only by which is called.
 */
package com.dordatia.operator.view;

import com.dordatia.g3.bean.NewRegisterGroupBean;
import com.dordatia.operator.base.MvpView;
import java.util.ArrayList;

/**
 * Remote read/write register groups of an inverter.
 */
public interface MyInverterSettingRWRegisterView extends MvpView {
    void getAppRegisterSetting(ArrayList<NewRegisterGroupBean> list);
    void onCheckSettingList(ArrayList<NewRegisterGroupBean> list);
}
