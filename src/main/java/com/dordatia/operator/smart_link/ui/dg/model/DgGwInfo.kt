/*
 * Models the gateway's info reply as nullable properties with null defaults, so a key missing from
 * the JSON leaves its field null instead of failing. Status and setting values are kept as raw
 * integer codes or strings. Nested objects map to Bd for the serial port, a list of ModSta for
 * attached devices, and Otif for extra network data. Keys such as cus and rssi are also written as
 * strings in CellularInfoActivity, so renaming a property means changing those strings too.
 */
package com.dordatia.operator.smart_link.ui.dg.model

/**
 * 网关信息（命令 0x02 的 JSON 应答）。部分字段按字段名反射读取，名称须与 JSON 键一致
 */
class DgGwInfo(
    /** 型号 */
    val mdl: String? = null,
    val sn: String? = null,
    /** 固件版本 */
    val fwVer: String? = null,
    /** 云服务器地址、端口与连接状态 */
    val mqHost: String? = null,
    val mqPort: String? = null,
    val mqSta: Int? = null,
    /** 逆变器口的串口参数 */
    val bd: Bd? = null,
    /** Wi-Fi 客户端 */
    val ssid: String? = null,
    val pwd: String? = null,
    val apSta: Int? = null,
    /** 联网方式：支持的（nets）与正在使用的（netu），1 Wi-Fi，2 蜂窝 */
    val nets: Int? = null,
    val netu: Int? = null,
    /** 下挂的 Modbus 设备 */
    val modSta: List<ModSta?>? = null,
    /** Modbus 模式，1 为 ASCII */
    val modSf: Int? = null,
    /** 数据连接模式：支持的与正在使用的 */
    val dms: Int? = null,
    val dmu: Int? = null,
    /** 静态 IP 设置 */
    val sIp: String? = null,
    val sGw: String? = null,
    val sMask: String? = null,
    val sDns: String? = null,
    val enDHCP: Int? = null,
    val autoDNS: Int? = null,
    /** APN 设置 */
    val autoApn: Int? = null,
    val sApnn: String? = null,
    val sApnu: String? = null,
    val sApnp: String? = null,
    val sApna: Int? = null,
    /** 蜂窝模块状态 */
    val rssi: Int? = null,
    val ber: Int? = null,
    val css: Int? = null,
    val cus: Int? = null,
    val cusd: Int? = null,
    val pses: Int? = null,
    val psgs: Int? = null,
    val rt: Int? = null,
    val simt: Int? = null,
    /** 其它网络信息 */
    val otif: Otif? = null
) {
    /**
     * Values stay as raw integers and are decoded by readers. For example, p = 2 means even
     * parity, and a = 1 means the port is set automatically.
     */
    class Bd(
        /** 波特率 */
        val b: Int? = null,
        /** 校验：0 无，1 奇，2 偶 */
        val p: Int? = null,
        /** 停止位 */
        val s: Int? = null,
        /** 1 为自动 */
        val a: Int? = null
    )

    /**
     * Holds one entry per attached Modbus device. Both the list and each entry may be null, so
     * readers must check both.
     */
    class ModSta(val id: Int? = null)

    /**
     * Extra network details are kept as raw strings and integers, with no decoding in this class.
     */
    class Otif(
        val dApnn: String? = null,
        val dApnu: String? = null,
        val dApnp: String? = null,
        val dApna: Int? = null,
        val dReF: String? = null,
        val dPsF: String? = null,
        val dIpF: String? = null,
        val dSmF: String? = null,
        val dAtF: String? = null,
        val dMac: String? = null,
        val dGAp: String? = null,
        val dCApT: Int? = null,
        val dCh: Int? = null,
        val dCsq: Int? = null,
        val dScy: Int? = null,
        val dGIp: Int? = null,
        val dIp: String? = null,
        val dMask: String? = null,
        val dGw: String? = null,
        val dDns1: String? = null,
        val dDns2: String? = null,
        val dDns3: String? = null
    )
}
