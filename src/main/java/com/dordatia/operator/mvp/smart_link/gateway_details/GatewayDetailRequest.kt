package com.dordatia.operator.mvp.smart_link.gateway_details

/**
 * Query for the gateway details list; an absent agent id asks for all of the user's gateways.
 */
data class GatewayDetailRequest(val agentId: String? = null)
