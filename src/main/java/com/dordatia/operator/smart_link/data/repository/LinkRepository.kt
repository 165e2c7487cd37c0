/*
 * Declares what each connector link must offer: login, starting and stopping the heartbeat,
 * sending a command with a 4 s timeout and 2 retries by default, and disconnecting.
 */
package com.dordatia.operator.smart_link.data.repository

/**
 * 连接仓库
 *
 */
interface LinkRepository {

    /**
     * 尝试登录
     * @return 连接器的机型编号，如果连接器登录失败会抛出异常
     */
    suspend fun login(): String

    /**
     * 连接并维持开启心跳维持连接
     */
    suspend fun needHeartbeat()

    /**
     * 发送指令
     * @return 执行成功则返回响应内容,如果命令发送失败将抛出CommandFailedThrowable
     */
    suspend fun send(functionCode: Byte, params: ByteArray? = null, timeout: Long = 4000, retryTimes: Int = 2): ByteArray

    /**
     * 关闭心跳维持
     */
    suspend fun stopHeartbeat()

    /**
     * 断开连接
     */
    fun disconnect()

    companion object {

        // Holds the active link; LinKITRepository.disconnect sets it back to null.
        var repository: LinkRepository? = null
    }
}
