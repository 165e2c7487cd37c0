package com.dordatia.operator.ui.widget;

/** Called by PasswordView once all digits are entered. */
public interface OnPasswordInputFinish {
    void inputFinish();
}
