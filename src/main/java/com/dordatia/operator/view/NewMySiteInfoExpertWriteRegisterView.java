package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Expert register write through the cloud.
 */
public interface NewMySiteInfoExpertWriteRegisterView extends MvpView {
    void onExpertRead(String result);
}
