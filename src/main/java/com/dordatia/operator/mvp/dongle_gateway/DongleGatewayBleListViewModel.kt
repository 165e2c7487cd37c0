/*
 * Backs the Bluetooth list with the dongle gateway repository. It reports whether Bluetooth is on
 * and runs scans that collect devices into a set. Through LiveData it publishes the scan start,
 * the set each time it grows, the scan end and failures to start. The fragment observes the
 * exposed streams. The device set is state shared across the scan callbacks and is cleared at the
 * start of every scan.
 */
package com.dordatia.operator.mvp.dongle_gateway

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dordatia.operator.R
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.model.BleDevice
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository
import com.dordatia.operator.mvp.linkit.ble_list.BleListViewModel
import com.dordatia.operator.mvp.my_livedata.SingleLiveEvent

class DongleGatewayBleListViewModel : BaseViewModel(), BleListViewModel {


    //region liveData
    private val bleStatusEvent = SingleLiveEvent<Boolean>()
    private val stopSearchEvent = MutableLiveData<Collection<BleDevice>>()
    private val addDeviceEvent = MutableLiveData<Collection<BleDevice>>()
    private val startSearchEvent = MutableLiveData<Unit>()
    override fun getBleStatus(): LiveData<Boolean> = bleStatusEvent
    override fun getStopSearch(): LiveData<Collection<BleDevice>> = stopSearchEvent
    override fun getAddDevice(): LiveData<Collection<BleDevice>> = addDeviceEvent
    override fun getStartSearch(): LiveData<Unit> = startSearchEvent
    //endregion livedata

    private val devices = mutableSetOf<BleDevice>()

    override fun openBluetooth(): Boolean {
        return DongleGatewayBleRepository.openBluetooth()
    }

    override fun unregisterBluetoothStateListener() {
        DongleGatewayBleRepository.unregisterBluetoothStateListener()
    }

    override fun registerBluetoothStateListener(bluetoothStateCallback: (Boolean) -> Unit) {
        DongleGatewayBleRepository.registerBluetoothStateListener(bluetoothStateCallback)
    }

    override fun handleCurrentBleStatus() {
        bleStatusEvent.postValue(DongleGatewayBleRepository.bleIsOpen())
    }

    override fun searchDevice() {
        val bleIsOpen = DongleGatewayBleRepository.bleIsOpen()
        if (bleIsOpen) {
            devices.clear()
            // This is set synchronously with setValue, so searchDevice must be called on the main
            // thread.
            startSearchEvent.value = null
            DongleGatewayBleRepository.searchDevice({
                // A device equal to one already in the set is dropped, so a post happens only when
                // the set grows. Each post hands over the same mutable set object, not a copy.
                if (!devices.contains(it)) {
                    devices.add(it)
                    addDeviceEvent.postValue(devices)
                }
            }, {
                // When the scan ends, the same accumulated set is sent through the stop stream.
                stopSearchEvent.value = devices
            }, {
                // error codes 2, 3 and 4 mean the scan could not be started
                if (it == 2 || it == 3 || it == 4)
                    errorStringRes.setValue(R.string.fails_to_start_scan)
            },false)
        } else {
            // With Bluetooth off, no scan runs and false is posted so the screen can react to the
            // disabled state.
            bleStatusEvent.postValue(bleIsOpen)
        }
    }


    override fun stopSearch() {
        DongleGatewayBleRepository.stopSearch()
    }
}
