package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.base.NewConfigurationMoreBean;
import java.util.ArrayList;

/**
 * Flex gateway "more settings" rows.
 */
public interface NewConfigurationView extends MvpView {
    void onList(ArrayList<NewConfigurationMoreBean> list);
    /** The chosen value for key (e.g. "ser0" line). */
    void onShowRate(String key, String value);
    void sendResetCommand();
    void sendFactoryCommand();
}
