package com.dordatia.operator.mvp.ble;

/**
 * The BLE gateway host (BleMainActivity) and its presenter.
 */
public interface BleMainContract {
    interface View {
        void setPresenter(Presenter presenter);
    }

    interface Presenter {
        void start();
    }
}
