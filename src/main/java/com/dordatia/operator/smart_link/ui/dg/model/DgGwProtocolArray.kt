package com.dordatia.operator.smart_link.ui.dg.model

import com.dordatia.operator.smart_link.ui.fg.model.IdL

/**
 * 网关支持的协议（命令 0x20）：[{pId, type, idL:[{s,e}]}]
 */
class DgGwProtocolArray : ArrayList<DgGwProtocol>()

/**
 * [pId] 协议号，[type] 设备类型（530 储能混合逆变器，517 逆变器），[idL] Modbus 地址范围
 */
class DgGwProtocol(
    val pId: Int? = null,
    val type: Int? = null,
    val idL: List<IdL?>? = null
)
