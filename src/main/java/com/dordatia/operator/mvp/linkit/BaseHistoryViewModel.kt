package com.dordatia.operator.mvp.linkit

/**
 * A view model that reads history records page by page (BaseHistoryFragment).
 */
interface BaseHistoryViewModel {
    /** Reads count registers from address; the records arrive through the view model's LiveData. */
    fun readRegister(address: Int, count: Int)
}
