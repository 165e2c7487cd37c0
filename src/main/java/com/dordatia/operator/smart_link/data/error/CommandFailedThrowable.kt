package com.dordatia.operator.smart_link.data.error

/**
 * A device answered a command with a failure, or with something that is not its answer.
 */
class CommandFailedThrowable(msg: String) : Throwable(msg)
