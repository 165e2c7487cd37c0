/*
 * Callbacks for one mode group: selectable option names, all read values as a string map, and a
 * value written at a row position.
 */
package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import java.util.ArrayList;
import java.util.Map;

/**
 * Remote inverter mode settings of one group.
 */
public interface NewInverterSettingModeSettingListView extends MvpView {
    void onSelectSettingModeList(ArrayList<String> list);
    void newReadAllRegister(Map<String, String> maps);
    void writeRegister(int position, String value);
}
