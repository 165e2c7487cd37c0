/*
 * Day chart page: it gives BankBaseChartFragment addresses 10858 to 10888 and a page size of 5,
 * fixed in its companion.
 */
package com.dordatia.operator.mvp.linkit.bank.chart

class BankDayChartFragment : BankBaseChartFragment() {
    override fun getPageSize() = PAGE_SIZE
    override fun getStartAddress() = START_ADDRESS
    override fun getEndAddress() = END_ADDRESS

    companion object {
        const val START_ADDRESS = 10858
        const val END_ADDRESS = 10888
        const val PAGE_SIZE = 5

        fun newInstance() = BankDayChartFragment()
    }
}
