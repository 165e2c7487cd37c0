package com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber

import com.dordatia.operator.mvp.assets_management.powercenter.DeviceBean

/**
 * The devices a subscription can cover.
 */
data class DeviceSubBean(val devices: List<DeviceBean?>? = null)
