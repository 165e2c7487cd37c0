package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Battery-bank register groups (only the MvpView members).
 */
public interface BankLinkSettingListView extends MvpView {
}
