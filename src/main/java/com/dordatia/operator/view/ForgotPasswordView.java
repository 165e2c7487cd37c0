package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Password recovery by e-mail code.
 */
public interface ForgotPasswordView extends MvpView {
    void onChangeTime(int time);
}
