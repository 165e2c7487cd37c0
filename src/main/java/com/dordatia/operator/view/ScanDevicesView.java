package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Scan the devices of a gateway SN (only the MvpView members).
 */
public interface ScanDevicesView extends MvpView {
}
