package com.dordatia.operator.mvp.smart_link.gateway_details

/**
 * One gateway's cloud link details.
 */
data class GatewayDetailBean(
    val agentId: String? = null,
    val mqttServer: String? = null,
    val agentConfig: String? = null,
    val agentToken: String? = null
)
