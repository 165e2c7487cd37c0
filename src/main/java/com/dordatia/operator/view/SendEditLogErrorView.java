package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Commissioning log saved locally.
 */
public interface SendEditLogErrorView extends MvpView {
    void onSaveEditLog();
}
