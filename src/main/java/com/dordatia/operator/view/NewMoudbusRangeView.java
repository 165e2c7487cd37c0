/*
 * Callbacks for Modbus ID ranges: names to pick from for an add or an edit at a position, one
 * edited ConfigTableBean, and the whole list to save.
 */
package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.bean.ConfigTableBean;
import java.util.ArrayList;

/**
 * Gateway Modbus ID ranges per protocol.
 */
public interface NewMoudbusRangeView extends MvpView {
    void onCheckValueName(ArrayList<String> names, Boolean isAdd, int position);
    void onEditBean(ConfigTableBean bean);
    void onSaveRange(ArrayList<ConfigTableBean> list);
}
