package com.dordatia.operator.model.error

/**
 * A failed device operation: what went wrong and the bytes it concerned.
 */
class MyError(val msg: String?, val data: ByteArray? = null) : Exception(msg)
