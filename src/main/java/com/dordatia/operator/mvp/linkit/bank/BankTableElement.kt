/*
 * One table row for a register; equality and hash use only registerAddress, so a fresh reading for
 * an address equals the old one, and indexOf can find and replace it.
 */
package com.dordatia.operator.mvp.linkit.bank

data class BankTableElement(
    val registerAddress: Int,
    val name: String,
    val value: String,
    val unit: String
) {
    override fun hashCode(): Int {
        return registerAddress
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) { return true }
        if (javaClass != other?.javaClass) { return false }
        return registerAddress == (other as BankTableElement).registerAddress
    }
}
