package com.dordatia.operator.httpclient.reslutbean

/**
 * Reply to a new cloud upgrade task: the id to poll its progress with.
 */
data class UpgradeTaskResult(var firmwareTaskId: String? = null)
