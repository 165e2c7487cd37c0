package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Gateway Wi-Fi client settings (only the MvpView members).
 */
public interface NewConfigInternetSettingWifiView extends MvpView {
}
