/*
 * Sends text or raw bytes to a gateway through the current LinkRepository, always as function code
 * 0x31, and returns each reply as a trimmed string. Lines the gateway pushes go to a callback
 * whose frame type follows the current repository. waitRebootResult installs its own listener
 * through that same method and waits for a reboot notice.
 */
package com.dordatia.operator.smart_link.data.repository

import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.smart_link.data.data_packet.DgPacket
import com.dordatia.operator.smart_link.data.data_packet.LinKITPacket
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class FlexGwRepository {
    suspend fun sendTextCommandToGateway(
        command: String,
        timeout: Long = 8000L,
        retryTimes: Int = 2
    ): String {
        // Commands are terminated with CRLF. With no current repository this throws with an empty
        // message.
        val r = LinkRepository.repository?.send(
            0x31,
            "$command\r\n".toByteArray(),
            timeout,
            retryTimes
        ) ?: throw CommandFailedThrowable(msg = "")
        // The reply is decoded with the default charset and trailing whitespace is dropped, so
        // "OK\r\n" returns "OK".
        return String(r).trimEnd()
    }

    suspend fun sendByteArrayToGateway(
        data: ByteArray,
        timeout: Long = 8000L,
        retryTimes: Int = 2
    ): String {
        // Unlike the text path, the bytes go out unchanged, with no line ending added.
        val r = LinkRepository.repository?.send(
            0x31,
            data,
            timeout,
            retryTimes
        ) ?: throw CommandFailedThrowable(msg = "")
        return String(r).trimEnd()
    }

    fun setDataListener(callback: ((String) -> Unit)?) {
        // The gateway pushes its lines in the framing of the link it is reached over: DG frames
        // over a dongle's BLE link, LinKIT frames otherwise.
        if (LinkRepository.repository is DgRepository) {
            // A null callback becomes a null listener, which clears it. Frames that fail isCorrect
            // are dropped.
            HardwareDataSource.setDataListener(DgPacket::class.java, callback?.let { c ->
                { it: DgPacket -> if (it.isCorrect) c.invoke(String(it.getData()).trimEnd()) }
            })
        } else if (callback == null) {
            HardwareDataSource.setDataListener(LinKITPacket::class.java, listener = null)
        } else {
            HardwareDataSource.setDataListener(
                LinKITPacket::class.java
            ) {
                if (it.isCorrect)
                    callback.invoke(String(it.getData()).trimEnd())
            }
        }
    }

    /**
     * Local firmware (downloaded file) with the given id, or null.
     */
    fun getLocalFirmwareById(id: String?): FirmwareInfo? = FirmwareRepository.takeFirmwareInfoById(id)

    suspend fun waitRebootResult(): Boolean {
        // After 5000 ms the null result maps to false. The listener only ever resumes with true.
        return withTimeoutOrNull(5000L) {
            suspendCancellableCoroutine {
                setDataListener(RebootStartedListener(it))
                // The timeout cancels this coroutine, and clearing the listener here keeps a late
                // line from reaching a finished continuation.
                it.invokeOnCancellation { setDataListener(null) }
            }
        } ?: false
    }
}
