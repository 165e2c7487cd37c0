/*
 * Sends a gateway command through the shared link repository and turns its UTF-8 JSON reply into a
 * success flag.
 */
package com.dordatia.operator.smart_link.ui.dg

import com.dordatia.operator.smart_link.data.data_packet.dg.DgResponse
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.google.gson.Gson

/**
 * 发送网关命令，应答 JSON 的 r 为 0 时返回 true；发送失败或无连接返回 false
 */
internal suspend fun sendDgCommand(fcode: Byte, content: String?, timeout: Long = 4000, retryTimes: Int = 2): Boolean {
    // An exception from send, a null repository or a null reply all return false.
    val reply = runCatching {
        LinkRepository.repository?.send(fcode, content?.toByteArray(Charsets.UTF_8), timeout, retryTimes)
    }.getOrNull() ?: return false
    // If the reply is not valid JSON, Gson throws, and this gives null.
    val response = runCatching {
        Gson().fromJson(reply.toString(Charsets.UTF_8), DgResponse::class.java)
    }.getOrNull()
    // A null response, or one with no r, is false.
    return response?.r == 0
}
