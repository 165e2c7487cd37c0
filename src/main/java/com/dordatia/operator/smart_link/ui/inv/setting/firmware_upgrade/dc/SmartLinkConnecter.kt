package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dc

import com.dordatia.operator.bean.LinkitMessage
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.repository.LinkRepository
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.LinkedList

/**
 * The LinKIT command queue of the older pages (Connecter), carried over the smart-link session
 * (LinkRepository.repository). Each queued frame "0x50 type len16 payload 00 00" is sent as
 * send(type, payload); the reply payload comes back to the listeners as a frame of the same
 * type. Type 0x81 replies go to receiveAgent, the others to receiveModbus. A command cleared
 * from the queue while on the wire is dropped with it: its reply goes to no listener.
 */
class SmartLinkConnecter(
    private val startType: String,
    private val roleType: Int,
    private val upgradeId: String?
) : Connecter {

    private val scope = MainScope()
    private val queue = LinkedList<LinkitMessage.LinkitCommand>()
    private val listeners = LinkedHashSet<TcpReceiveInterface>()
    private var sending = false
    private var waiting: LinkitMessage.LinkitCommand? = null
    private var disconnectByUser = false

    override fun sendCommand(command: LinkitMessage.LinkitCommand) {
        queue.add(command)
        startSendCommand()
    }

    override fun sendCommandList(commands: MutableList<ByteArray>) {
        commands.forEach { queue.add(LinkitMessage.LinkitCommand(it)) }
        startSendCommand()
    }

    override fun popCommand(): LinkitMessage.LinkitCommand? = queue.poll()

    override fun clearCommndQueue() {
        queue.clear()
        waiting = null
    }

    override fun isCommandEmpty(): Boolean = queue.isEmpty()

    override fun startSendCommand() {
        if (sending) return
        val command = queue.peek() ?: return
        sending = true
        waiting = command
        scope.launch {
            val body = command.body
            if (command.delayMillSeconds > 0) delay(command.delayMillSeconds)
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    require(body != null && body.size >= 6) { "bad frame" }
                    val len = ((body[2].toInt() and 0xff) shl 8) or (body[3].toInt() and 0xff)
                    val payload = body.copyOfRange(4, minOf(4 + len, body.size))
                    val repository = LinkRepository.repository ?: error("not connected")
                    val timeout = if (command.timeOut > 0) command.timeOut else 4000L
                    body[1] to repository.send(body[1], payload, timeout, command.retryTimes.coerceAtLeast(0))
                }
            }
            sending = false
            val cleared = waiting !== command
            waiting = null
            // A reply takes its command off the queue before the listeners run (they may queue the
            // next). A failure goes to the page's commandTimeOut, which pops the command itself;
            // the head is dropped after it only when it is still this command.
            if (result.isSuccess && queue.peek() === command) queue.poll()
            if (!cleared) result.onSuccess { (type, reply) ->
                val frame = frameOf(type, reply)
                listeners.toList().forEach {
                    if (type == TYPE_AGENT) it.receiveAgent(body, frame) else it.receiveModbus(body, frame)
                }
            }.onFailure { e ->
                listeners.toList().forEach { it.commandTimeOut(body, command.errStr ?: e.message ?: "") }
            }
            if (queue.peek() === command) queue.poll()
            startSendCommand()
        }
    }

    override fun addReceiveListener(listener: TcpReceiveInterface) {
        listeners.add(listener)
    }

    override fun removeReceiveListener(listener: TcpReceiveInterface) {
        listeners.remove(listener)
    }

    override fun isConnected(): Boolean = HardwareDataSource.getConnector()?.connectStatus == true

    override fun disconnect() {
        queue.clear()
        LinkRepository.repository?.disconnect()
    }

    override fun getDisconnectByUser(): Boolean = disconnectByUser

    override fun setDisconnectByUser(disconnectByUser: Boolean) {
        this.disconnectByUser = disconnectByUser
    }

    override fun getLinkitStartType(): String = startType

    override fun getRoleType(): Int = roleType

    override fun getUpgradeId(): String? = upgradeId

    /** Ends the queue; called by the host when it is destroyed. */
    fun release() {
        queue.clear()
        listeners.clear()
        scope.cancel()
    }

    private fun frameOf(type: Byte, payload: ByteArray): ByteArray {
        val frame = ByteArray(payload.size + 6)
        frame[0] = 0x50
        frame[1] = type
        frame[2] = ((payload.size shr 8) and 0xff).toByte()
        frame[3] = (payload.size and 0xff).toByte()
        payload.copyInto(frame, 4)
        return frame
    }

    companion object {
        private const val TYPE_AGENT = 0x81.toByte()
    }
}
