/*
 * A single callback with no arguments that the implementing view receives once the upload is done.
 */
package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Commissioning log uploaded.
 */
public interface SendEditLogView extends MvpView {
    void onPostEditLog();
}
