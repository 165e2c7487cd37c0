package com.dordatia.operator.smart_link.ui.dg

/**
 * 网关（DG）命令字。0x0E、0x11、0x12 见于调用方；其余几条的命令字在代码中不可见，
 * 此处选定，模拟设备按同样的值应答
 */
internal object DgCommand {
    /** 设置蓝牙名称 {"setBleName":{"name":"..."}} */
    const val SET_BLE_NAME: Byte = 0x0A

    /** 恢复默认蓝牙名称 */
    const val RESET_BLE_NAME: Byte = 0x0B

    /** 保存 Wi-Fi 客户端设置 {"setAp":{...}} */
    const val SET_WIFI: Byte = 0x0C

    /** 保存 APN 设置 {"setApn":{...}} */
    const val SET_APN: Byte = 0x0D

    /** 恢复出厂设置 */
    const val FACTORY_RESET: Byte = 0x0E

    /** 重启网关 */
    const val REBOOT: Byte = 0x0F

    /** 切换联网方式 {"setNetu":{"netu":n}} */
    const val SET_NETU: Byte = 0x11

    /** 切换数据连接模式 {"setDmu":{"dmu":n}} */
    const val SET_DMU: Byte = 0x12
}
