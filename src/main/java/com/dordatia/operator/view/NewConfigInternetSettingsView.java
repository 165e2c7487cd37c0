package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;

/**
 * Gateway internet channel selection (only the MvpView members).
 */
public interface NewConfigInternetSettingsView extends MvpView {
}
