package com.dordatia.operator.smart_link.data.error

/**
 * A device reported a failure with one of its known error codes.
 */
class HardwareKnownError(val code: Int) : Throwable("hardware error $code")
