package com.dordatia.operator.mvp.linkit.ble_list;

import androidx.lifecycle.LiveData;

import com.dordatia.operator.mvp.data.model.BleDevice;

import java.util.Collection;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * What BleListFragment needs from the view model that scans for BLE devices.
 */
public interface BleListViewModel {

    /** true: Bluetooth is on (the scan may start); false: the user must turn it on. */
    LiveData<Boolean> getBleStatus();

    /** The devices found so far, after each new one. */
    LiveData<Collection<BleDevice>> getAddDevice();

    /** The devices found, once the scan stops. */
    LiveData<Collection<BleDevice>> getStopSearch();

    /** A scan started. */
    LiveData<Unit> getStartSearch();

    /** A string resource describing a failure that ends the screen. */
    LiveData<Integer> getErrorStringRes_2();

    void searchDevice();

    void stopSearch();

    /** Asks the system to turn Bluetooth on; false when it refused at once. */
    boolean openBluetooth();

    void registerBluetoothStateListener(Function1<Boolean, Unit> bluetoothStateCallback);

    void unregisterBluetoothStateListener();

    /** Posts the current Bluetooth state to getBleStatus(). */
    void handleCurrentBleStatus();
}
