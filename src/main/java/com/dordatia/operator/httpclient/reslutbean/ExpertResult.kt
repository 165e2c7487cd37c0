package com.dordatia.operator.httpclient.reslutbean

import com.google.gson.JsonElement

/**
 * Reply to an expert register read or write: the values the gateway returned.
 */
data class ExpertResult(var values: JsonElement? = null, var message: String? = null)
