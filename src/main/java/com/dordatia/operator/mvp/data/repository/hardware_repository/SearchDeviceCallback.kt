package com.dordatia.operator.mvp.data.repository.hardware_repository

import com.dordatia.operator.mvp.data.model.BleDevice

/**
 * Passes on each device found by a scan once per scan (the scanner reports a device with every
 * advertisement it hears) and only when it has an address.
 */
internal class SearchDeviceCallback(private val founded: (BleDevice) -> Unit) : (BleDevice) -> Unit {
    private val seen = hashSetOf<String>()

    override fun invoke(device: BleDevice) {
        val address = device.address
        if (address.isBlank()) return
        val isNew = synchronized(seen) { seen.add(address) }
        if (isNew) founded(device)
    }
}
