package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.bean.protocol.RegisterGroup;
import java.util.ArrayList;

/**
 * Register groups of one scanned inverter.
 */
public interface ScanDaisyChainLCDMenuView extends MvpView {
    void onSelectSettingModeList(ArrayList<String> list);
    void onCheckTypeList(ArrayList<RegisterGroup> list);
    /** The read command was queued. */
    void onSendCommand();
}
