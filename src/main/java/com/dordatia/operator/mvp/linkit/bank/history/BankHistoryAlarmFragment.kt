/*
 * Shows a bank's alarm history as a paged list. The base class pages through the address range and
 * page size given here. startObserve maps each batch of register results from the shared
 * BankHistoryViewModel to BankHistoryAlarmRecord rows and appends them to the adapter.
 * startObserve reads viewModel, which only getViewModel sets, so nothing is observed while
 * getViewModel has not run or has returned null.
 */
package com.dordatia.operator.mvp.linkit.bank.history

import androidx.lifecycle.ViewModelProviders
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.BankHistoryAlarmRecord
import com.dordatia.operator.mvp.linkit.BaseHistoryFragment
import com.dordatia.operator.mvp.linkit.BaseHistoryViewModel

class BankHistoryAlarmFragment :
    BaseHistoryFragment<BankHistoryAlarmRecord>() {


    companion object {
        fun newInstance() = BankHistoryAlarmFragment()
        /**
         * Alarm history is read from register addresses 11410 to 11538, one 10-byte record (5
         * registers) per page.
         */
        const val START_ADDRESS = 11410
        const val END_ADDRESS = 11538
        private const val PAGE_SIZE = 5
    }

    private var viewModel: BankHistoryViewModel? = null

    override fun startObserve() {
        viewModel?.bankAlarmRegisterResultLiveData?.observe(viewLifecycleOwner) { registerResults ->
            handleDataResult {
                // Each result becomes one row even when its data is null. Rows are appended, so
                // earlier pages stay in the list.
                bankHistoryRunStatusRecyclerViewAdapter.addData(registerResults.map { registerResult ->
                    val registerRun = BankHistoryAlarmRecord(registerResult)
                    registerResult.data?.let { dataString ->
                        registerRun.parseHistoryData(dataString)
                    }
                    registerRun
                })
            }
        }
        // A timeout adds no rows and is handed to the base class's timeOut handler.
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

    override fun getRecyclerViewAdapter(): BaseQuickAdapter<BankHistoryAlarmRecord, BaseViewHolder>? {
        return bankHistoryRunStatusRecyclerViewAdapter
    }

    override fun getViewModel(): BaseHistoryViewModel? {
        // The view model is scoped to the parent fragment, so both history tabs share one
        // instance. With no parent fragment this returns null and viewModel stays null.
        viewModel = ViewModelProviders.of(parentFragment ?: return null).get(BankHistoryViewModel::class.java)
        return viewModel
    }

    /**
     * This adapter is created once with the fragment, so getRecyclerViewAdapter and the observer
     * work on the same list.
     */
    val bankHistoryRunStatusRecyclerViewAdapter = BankHistoryRunStatusRecyclerViewAdapter()

    class BankHistoryRunStatusRecyclerViewAdapter :
        BaseQuickAdapter<BankHistoryAlarmRecord, BaseViewHolder>(R.layout.item_bank_history_alarm),
        LoadMoreModule {

        override fun convert(holder: BaseViewHolder, item: BankHistoryAlarmRecord) {

            holder.setText(R.id.timeTv, item.time)
            holder.setText(
                R.id.moduleNumberTv,
                context.getString(R.string.storage_module_num) + "：" + item.moduleNumber
            )
            holder.setText(R.id.statusTv, item.status?.statusDescValue)
            // A status value of exactly "01" is shown red, and any other value, or a null status,
            // is shown green.
            holder.setTextColorRes(
                R.id.statusTv,
                if (item.status?.value == "01") R.color.red else R.color.green
            )

            // When the alarm is null, both the alarm field and the description field show "--".
            holder.setText(
                R.id.alarmTv,
                item.alarm?.alarmValue ?: "--"
            )
            holder.setText(
                R.id.alarmDesTv,
                item.alarm?.alarmDesValue ?: "--"
            )
        }
    }
}
