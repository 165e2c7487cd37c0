package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Site position on the map.
 */
public interface MySiteGoogleMapsView extends MvpView {
    /** The site address and position were saved. */
    void updateAddressInfo();
}
