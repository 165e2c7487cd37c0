package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Remote inverter "mode" groups (only the MvpView members).
 */
public interface NewInverterSettingModeListView extends MvpView {
}
