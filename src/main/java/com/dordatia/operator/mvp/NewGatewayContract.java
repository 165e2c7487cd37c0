package com.dordatia.operator.mvp;

import android.content.Context;

import com.dordatia.operator.mvp.data.Connecter;

/**
 * Commissioning a LinKIT gateway: send its modules and MQTT server, then record the install.
 */
public interface NewGatewayContract {
    interface View {
        String getSiteName();

        String getTimeZone();

        String getGatewayName();

        void showMessage(String msg);

        Context getContext();

        void showLoading();

        Connecter getMainActivity();

        void setPresenter(Presenter presenter);

        void gotoLinkit();

        void sendResetCommand();
    }

    interface Presenter {
        void start();

        void active();

        void saveInstalled();
    }
}
