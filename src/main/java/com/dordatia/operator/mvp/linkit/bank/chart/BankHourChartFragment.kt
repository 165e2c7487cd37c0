/*
 * Hour chart page: it gives BankBaseChartFragment addresses 10776 to 10847 and a page size of 5,
 * fixed in its companion.
 */
package com.dordatia.operator.mvp.linkit.bank.chart

class BankHourChartFragment : BankBaseChartFragment() {
    override fun getPageSize() = PAGE_SIZE
    override fun getStartAddress() = START_ADDRESS
    override fun getEndAddress() = END_ADDRESS

    companion object {
        const val START_ADDRESS = 10776
        const val END_ADDRESS = 10847
        const val PAGE_SIZE = 5

        fun newInstance() = BankHourChartFragment()
    }
}
