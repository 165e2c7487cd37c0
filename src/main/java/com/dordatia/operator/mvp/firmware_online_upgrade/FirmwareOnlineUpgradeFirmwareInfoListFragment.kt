/*
 * Shows the firmware available for one device and lets the user pick an entry. The device id
 * arrives as the "DEVICE_ID" argument and is used to load `FirmwareOnlineUpgradeModel`'s list when
 * the activity is created and on every swipe refresh. The list LiveData fills the adapter. Each of
 * the two error LiveData swaps in an empty view carrying its message and clears the list. Tapping
 * a row shows a loading dialog and opens `OnlineUpgradeFirmwareListActivity` with the device id
 * and the chosen entry, and the dialog is dismissed in `onStop`.
 */
package com.dordatia.operator.mvp.firmware_online_upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.model.UserFirmwareInfo
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.dialog.LoadDialog
import com.dordatia.operator.util.dialog.LoadDialogDelegate

class FirmwareOnlineUpgradeFirmwareInfoListFragment : Fragment(), LoadDialog {

    companion object {
        /**
         * The id is stored in the arguments bundle so the fragment still has it after being
         * recreated by the system.
         */
        fun newInstance(deviceId: String?): FirmwareOnlineUpgradeFirmwareInfoListFragment {
            val fragment = FirmwareOnlineUpgradeFirmwareInfoListFragment()
            val bundle = Bundle()
            bundle.putString("DEVICE_ID", deviceId)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val fbubAdapter by lazy { FbubAdapter() }
    private var viewModel: FirmwareOnlineUpgradeModel? = null
    private val loadDialogDelegate = LoadDialogDelegate()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(R.layout.firmware_online_upgrade_firmwares_fragment, container, false)
        val fbufRecyclerView = view.findViewById<RecyclerView>(R.id.fbufRecyclerView)
        fbufRecyclerView.adapter = fbubAdapter
        fbufRecyclerView.addItemDecoration(DividerLine())
        fbubAdapter.setEmptyView(R.layout.empty_list)
        // `position` indexes `fbubAdapter.data` directly; the loading dialog stays up until
        // `onStop`, once the started activity covers this one.
        fbubAdapter.setOnItemClickListener { _, _, position ->
            activity?.run {
                loading(this, this.getString(R.string.common_loading))
                val intent = Intent(this, OnlineUpgradeFirmwareListActivity::class.java)
                intent.putExtra("DEVICE_ID", arguments?.getString("DEVICE_ID"))
                intent.putExtra("USER_FIRMWARE_INFO", fbubAdapter.data[position])
                startActivity(intent)
            }
        }
        // Assigned here before `onActivityCreated` runs, which relies on it to show the spinner.
        fbufSwipeRefreshLayout = view.findViewById(R.id.fbufSwipeRefreshLayout)
        fbufSwipeRefreshLayout?.setOnRefreshListener {
            viewModel?.run {
                // Without a "DEVICE_ID" argument, the listener returns without reloading.
                getBroadcastUpgradeFirmwareList(arguments?.getString("DEVICE_ID")?: return@setOnRefreshListener)
            }
        }
        return view
    }

    private var fbufSwipeRefreshLayout: SwipeRefreshLayout? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same model survives configuration changes of the
        // fragment.
        viewModel = ViewModelProviders.of(this).get(FirmwareOnlineUpgradeModel::class.java)
        // The spinner is shown before the first load, and each of the three observers below turns
        // it off when a result or an error arrives.
        fbufSwipeRefreshLayout?.isRefreshing = true
        viewModel?.run {
            arguments?.getString("DEVICE_ID")?.apply {
                getBroadcastUpgradeFirmwareList(this)
            }

            list.observe(viewLifecycleOwner, Observer { it ->
                fbufSwipeRefreshLayout?.isRefreshing = false
                it?.let {
                    fbubAdapter.setList(it)
                }
            })

            // This stream carries a string resource id, which is resolved with `getString`, while
            // `error_2` below carries ready text.
            errorStringRes_2.observe(viewLifecycleOwner, Observer {
                fbufSwipeRefreshLayout?.isRefreshing = false
                context?.run {
                    View.inflate(this, R.layout.empty_list, null).apply {
                        findViewById<TextView>(R.id.messageTv).text = getString(it)
                        fbubAdapter.setEmptyView(this)
                    }
                }
                // The list is emptied so that the adapter shows the new empty view with the
                // message.
                fbubAdapter.setList(ArrayList())
            })

            error_2.observe(viewLifecycleOwner, Observer {
                fbufSwipeRefreshLayout?.isRefreshing = false
                context?.run {
                    View.inflate(this, R.layout.empty_list, null).apply {
                        findViewById<TextView>(R.id.messageTv).text = it
                        fbubAdapter.setEmptyView(this)
                    }
                }
                fbubAdapter.setList(ArrayList())
            })
        }
    }

    override fun onStop() {
        // Dismisses any dialog opened by a row tap, once the next activity has covered this one.
        loaded()
        super.onStop()
    }

    override fun loaded() {
        loadDialogDelegate.loaded()
    }

    override fun loading(
        context: Context,
        msg: String,
        cancelable: Boolean,
        dismissCallback: () -> Unit
    ) {
        loadDialogDelegate.loading(context, msg, cancelable, dismissCallback)
    }

    /**
     * Items may be null, and a null item leaves its row's views as inflated.
     */
    class FbubAdapter : BaseQuickAdapter<UserFirmwareInfo?, BaseViewHolder>(R.layout.item_firmware_list) {
        override fun convert(holder: BaseViewHolder, item: UserFirmwareInfo?) {
            item?.run {
                holder.setText(R.id.nameTv, (hardwareModel?:"") + "   " + (module?:""))
                holder.setText(R.id.versionTv, firmwareVersion?:"")
                // Any exception from parsing `uploadAt` with this pattern, or a null result, shows
                // as an empty time.
                holder.setText(R.id.timeTv, runCatching { CommApi.myStrToDate(uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ") }.getOrNull()?:"")
            }
        }

    }
}
