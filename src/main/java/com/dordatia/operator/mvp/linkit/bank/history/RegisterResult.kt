package com.dordatia.operator.mvp.linkit.bank.history

/**
 * One register read of the bank history: its start address, the register count asked for and the
 * reply's text content (null when the reply had none).
 */
data class RegisterResult(val address: Int, val count: Int, val data: String?)
