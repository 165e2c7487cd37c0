/*
 * Year chart page: it gives BankBaseChartFragment addresses 10914 to 10943 and a page size of 5,
 * fixed in its companion.
 */
package com.dordatia.operator.mvp.linkit.bank.chart

class BankYearChartFragment : BankBaseChartFragment() {
    override fun getPageSize() = PAGE_SIZE
    override fun getStartAddress() = START_ADDRESS
    override fun getEndAddress() = END_ADDRESS

    companion object {
        const val START_ADDRESS = 10914
        const val END_ADDRESS = 10943
        const val PAGE_SIZE = 5

        fun newInstance() = BankYearChartFragment()
    }
}
