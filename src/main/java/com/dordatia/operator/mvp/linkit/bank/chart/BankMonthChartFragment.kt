/*
 * Month chart page: it gives BankBaseChartFragment addresses 10898 to 10909 and a page size of 5,
 * fixed in its companion.
 */
package com.dordatia.operator.mvp.linkit.bank.chart

class BankMonthChartFragment : BankBaseChartFragment() {
    override fun getPageSize() = PAGE_SIZE
    override fun getStartAddress() = START_ADDRESS
    override fun getEndAddress() = END_ADDRESS

    companion object {
        const val START_ADDRESS = 10898
        const val END_ADDRESS = 10909
        const val PAGE_SIZE = 5

        fun newInstance() = BankMonthChartFragment()
    }
}
