/*
 * Shows a bank's running-status history as a paged list, like the alarm tab but with its own
 * address range, a page size of 8 and BankHistoryRunRecord rows. Each batch of register results
 * from the view model, shared through the parent fragment, is mapped to records. A record is
 * parsed only when its data is present, then appended to the adapter, whose convert turns numeric
 * codes into labels.
 */
package com.dordatia.operator.mvp.linkit.bank.history

import androidx.lifecycle.ViewModelProviders
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.BankHistoryRunRecord
import com.dordatia.operator.mvp.linkit.BaseHistoryFragment
import com.dordatia.operator.mvp.linkit.BaseHistoryViewModel
import kotlin.text.toIntOrNull

class BankHistoryRunStatusFragment :
    BaseHistoryFragment<BankHistoryRunRecord>() {
    companion object {
        fun newInstance() = BankHistoryRunStatusFragment()

        /**
         * Running-status history is read from register addresses 11138 to 11394, one 16-byte
         * record (8 registers) per page, as HistoryDataHandle parses it.
         */
        const val START_ADDRESS = 11138
        const val END_ADDRESS = 11394
        private const val PAGE_SIZE = 8
    }

    private var viewModel: BankHistoryViewModel? = null

    override fun startObserve() {
        // This list observes bankRunStatusRegisterResultLiveData, so results posted to
        // bankAlarmRegisterResultLiveData go to the alarm tab and not here.
        viewModel?.bankRunStatusRegisterResultLiveData?.observe(viewLifecycleOwner) { registerResults ->
            handleDataResult {
                bankHistoryRunStatusRecyclerViewAdapter.addData(registerResults.map { registerResult ->
                    val bankHistoryRunRecord = BankHistoryRunRecord(registerResult)
                    // A result with null data still yields a row, left unparsed.
                    registerResult.data?.let { dataString ->
                        bankHistoryRunRecord.parseHistoryData(dataString)
                    }
                    bankHistoryRunRecord
                })
            }
        }
        // Both tabs observe timeOutLiveData on the shared view model, so one timeout calls timeOut
        // in each tab that is observing.
        viewModel?.timeOutLiveData?.observe(viewLifecycleOwner) {
            timeOut()
        }
    }

    override fun getEndAddress(): Int {
        return END_ADDRESS
    }

    override fun getPageSize(): Int {
        return PAGE_SIZE
    }

    override fun getStartAddress(): Int {
        return START_ADDRESS
    }

    override fun getRecyclerViewAdapter(): BankHistoryRunStatusRecyclerViewAdapter {
        return bankHistoryRunStatusRecyclerViewAdapter
    }

    override fun getViewModel(): BaseHistoryViewModel? {
        // With no parent fragment this returns null and viewModel stays null, so startObserve
        // registers nothing.
        viewModel = ViewModelProviders.of(parentFragment ?: return null).get(BankHistoryViewModel::class.java)
        return viewModel
    }

    val bankHistoryRunStatusRecyclerViewAdapter = BankHistoryRunStatusRecyclerViewAdapter()

    class BankHistoryRunStatusRecyclerViewAdapter :
        BaseQuickAdapter<BankHistoryRunRecord, BaseViewHolder>(R.layout.item_bank_history_run_status),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: BankHistoryRunRecord) {

            holder.setText(R.id.timeTv, item.time)
            holder.setText(R.id.runStatusTv, item.runStatus)
            holder.setText(
                R.id.operatingSideValueTv,
                when (item.operatingSide.toIntOrNull()) {
                    1 -> "RS485"

                    2 -> "APP"

                    3 -> "TCPIP"

                    else -> "--"
                }
            )
            holder.setText(
                R.id.registerTypeValueTv, when (item.registerType.toIntOrNull()) {
                    1 -> {
                        context.getString(R.string.storage_holding_register)
                    }
                    2 -> {
                        context.getString(R.string.storage_remote_register)
                    }
                    3 -> {
                        context.getString(R.string.storage_Important_register)
                    }
                    else -> "--"
                }
            )

            // Address and value are shown exactly as the record holds them, with no further
            // formatting.
            holder.setText(R.id.registerAddressValueTv, item.registerAddress)
            holder.setText(R.id.registerValueTv, item.registerValue)
        }
    }
}
