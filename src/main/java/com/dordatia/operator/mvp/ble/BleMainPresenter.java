package com.dordatia.operator.mvp.ble;

/**
 * Joins itself to its view on creation. The BLE link and its commands stay with the host
 * activity, so there is nothing to load when it starts.
 */
public class BleMainPresenter implements BleMainContract.Presenter {
    private final BleMainContract.View mView;

    public BleMainPresenter(BleMainContract.View view) {
        this.mView = view;
        view.setPresenter(this);
    }

    @Override
    public void start() {
    }
}
