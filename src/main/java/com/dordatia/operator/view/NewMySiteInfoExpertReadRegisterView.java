package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Expert register read through the cloud.
 */
public interface NewMySiteInfoExpertReadRegisterView extends MvpView {
    void onExpertRead(String result);
}
