package com.dordatia.operator.base;

import com.dordatia.operator.httpservice.resultbean.ServerConfig;

/**
 * What every screen offers its presenter: loading states, short messages and the server settings.
 */
public interface MvpView {
    void showLoading();

    void hideLoading();

    void showWaitInfo(Boolean show);

    void showToast(String msg);

    void setServerConfig(ServerConfig serverConfig);
}
