package com.dordatia.operator.mvp.base

/**
 * A link to a device that raw frames can be written to.
 */
interface Connect {
    fun isConnected(): Boolean
    fun disconnect(isError: Boolean)
    fun write(buffer: ByteArray)
}
