package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Gateway Ethernet address (DHCP / static IP and DNS).
 */
public interface NewConfigFlexGatewaySettingAddressView extends MvpView {
    void onAddress(String address, String mask, String gateway, String dns1, String dns2);
    /** The edited value for row position. */
    void onSettingEdit(String value, int position);
    /** The set command to send: key and its value. */
    void onSureAddress(String key, String value);
}
