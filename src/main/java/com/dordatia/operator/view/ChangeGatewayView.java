package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Transfers a gateway to a new SN (only the MvpView members).
 */
public interface ChangeGatewayView extends MvpView {
}
