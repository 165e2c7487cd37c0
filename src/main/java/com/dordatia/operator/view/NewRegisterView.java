package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Account registration.
 */
public interface NewRegisterView extends MvpView {
    /** msg: the failure text, or null. */
    void onRegister(Boolean status, String msg);
}
