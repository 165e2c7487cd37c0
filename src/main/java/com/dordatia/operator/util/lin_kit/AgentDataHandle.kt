package com.dordatia.operator.util.lin_kit

/**
 * Joins the pieces of an agent (text) reply until its end mark, then passes it on whole.
 */
interface AgentDataHandle {
    fun splicingAgentData(data: ByteArray?, callback: (ByteArray) -> Unit)
}
