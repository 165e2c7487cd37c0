package com.dordatia.operator.smart_link.data.data_packet.dg

/**
 * 网关 JSON 应答的公共部分，r 为 0 表示成功
 */
class DgResponse(val r: Int? = null)
