/*
 * Base screen that lists firmware entries from a FirmwareViewModel shared across the activity, and
 * leaves subclasses to decide how getFirmwareListInfo fetches them. onCreateView wires the list,
 * the refresh and search controls and item taps. onActivityCreated then gets the view model,
 * starts the first load and observes the results, errors and logout events. startLoad and loaded
 * bracket every request: the refresh and search controls are locked while the spinner runs and
 * unlocked when a result or error arrives. Tapping an entry stores it in the view model and opens
 * DownloadFirmwareFragment on top of this hidden fragment.
 */
package com.dordatia.operator.mvp.download_upgrade_firmware

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.common.Constant
import com.dordatia.operator.common.SPUtils
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.data.model.UserFirmwareInfo
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.recyclerview.DividerLine
import com.dordatia.operator.util.CommApi
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

abstract class BaseFirmwareListFragment : Fragment(), Tips {
    /**
     * Every Tips call is forwarded to this delegate.
     */
    private val tipsDelegate = TipsDelegate()
    private var searchModelET: EditText? = null
    private var refreshIV: ImageView? = null
    private var firmwareListRv: RecyclerView? = null
    private var viewModel: FirmwareViewModel? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var emptyView: View? = null
    /**
     * One adapter lives for the whole fragment instance and is attached again each time the view
     * is created.
     */
    private val adapter = FirmwareListAdapter()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.firmware_list_fragment, container, false)
        firmwareListRv = view.findViewById(R.id.firmwareListRv)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        firmwareListRv?.apply {
            addItemDecoration(
                DividerLine()
            )
            // The label is required because, inside apply, a bare adapter would mean the
            // RecyclerView's own adapter property.
            adapter = this@BaseFirmwareListFragment.adapter
        }
        // Without a context, emptyView stays null, so no empty view is set and the error observers
        // cannot show their messages.
        emptyView = context?.let {
            View.inflate(it, R.layout.empty_list, null)
        }
        emptyView?.let {
            adapter.setEmptyView(it)
        }
        view.findViewById<ImageView>(R.id.backTV)
            ?.setOnClickListener {
                activity?.finish()
            }
        refreshIV = view.findViewById<ImageView>(R.id.refreshIV)
            ?.apply {
                setOnClickListener {
                    // Refresh clears the search box and reloads with every filter left at its
                    // default.
                    startLoad()
                    searchModelET?.setText("")
                    viewModel?.apply {
                        getFirmwareListInfo()
                    }
                }
            }
        searchModelET = view.findViewById<EditText>(R.id.searchModelET)
            ?.apply {
                // Only the IME search action is handled; returning false for other actions leaves
                // them to the default behaviour.
                setOnEditorActionListener { v, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        startLoad()
                        viewModel?.apply {
                            // An empty search box passes "" rather than null as the hardware
                            // model.
                            getFirmwareListInfo(
                                hardwareModel = searchModelET?.text?.toString()
                            )
                        }
                        return@setOnEditorActionListener true
                    }
                    false
                }
            }
        adapter.setOnItemClickListener { _, _, position ->
            activity?.apply {
                // The tapped entry goes into the activity-scoped view model before the download
                // screen is added. The list is hidden, not replaced, so Back brings it back
                // unchanged.
                viewModel?.setCurrentFirmwareInfo(adapter.data[position])
                supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(
                        R.anim.h_fragment_enter,
                        R.anim.h_fragment_pop_exit,
                        R.anim.h_fragment_pop_enter,
                        R.anim.h_fragment_exit
                    )
                    .hide(this@BaseFirmwareListFragment)
                    .add(R.id.container, DownloadFirmwareFragment.newInstance())
                    .addToBackStack(DownloadFirmwareFragment::class.java.name)
                    .commit()
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            // Scoping the view model to the activity lets this fragment share it with other
            // fragments of the same activity; without an activity the method returns and nothing
            // loads.
            viewModel = ViewModelProviders.of(it).get(FirmwareViewModel::class.java)
        } ?: return
        startLoad()
        viewModel?.apply {
            getFirmwareListInfo()
            firmwareInfoList.observe(viewLifecycleOwner, Observer {
                adapter.setList(it)
                loaded()
            })
            // Both error streams end the load, put their message into the empty view and clear the
            // list. This one carries a string resource id, and error_2 carries text.
            errorStringRes_2.observe(viewLifecycleOwner, Observer {
                loaded()
                emptyView?.apply {
                    findViewById<TextView>(R.id.messageTv)?.text = getString(it)
                    adapter.setEmptyView(this)
                    adapter.setList(null)
                }
            })
            error_2.observe(viewLifecycleOwner, Observer {
                loaded()
                emptyView?.apply {
                    findViewById<TextView>(R.id.messageTv)?.text = it
                    adapter.setEmptyView(this)
                    adapter.setList(null)
                }
            })
            // Cancelling the dialog and pressing OK both lead to the login screen.
            notLoggedIn.observe(viewLifecycleOwner, Observer {
                activity?.apply {
                    val dialog = CupertinoDialog(this)
                    dialog.setIconResource(R.drawable.ic_login_error_hint)
                    dialog.setMessage(getString(R.string.common_re_register))
                    dialog.setOnCancelListener { gotoLogin() }
                    dialog.setLeftButton(getString(R.string.common_ok)) { gotoLogin() }
                    dialog.show()
                }
            })
        }

    }

    /**
     * Refresh calls this with all arguments left at their defaults, and search supplies only
     * hardwareModel.
     */
    abstract fun FirmwareViewModel.getFirmwareListInfo(
        templateId: String? = null,
        hardwareModel: String? = null,
        module: String? = null
    )

    /**
     * Disabling both inputs prevents a second request from starting while one is still loading.
     */
    private fun startLoad() {
        refreshIV?.isEnabled = false
        searchModelET?.isEnabled = false
        swipeRefreshLayout?.isRefreshing = true
    }

    fun loaded() {
        firmwareListRv?.apply {
            // Every finished load, including an error, scrolls back to the first row.
            scrollToPosition(0)
        }
        refreshIV?.isEnabled = true
        searchModelET?.isEnabled = true
        swipeRefreshLayout?.isRefreshing = false
    }

    class FirmwareListAdapter :
        BaseQuickAdapter<UserFirmwareInfo, BaseViewHolder>(R.layout.item_firmware_list) {
        override fun convert(holder: BaseViewHolder, item: UserFirmwareInfo) {
            // A null model or module becomes an empty string while the colon stays, e.g. a missing
            // module shows as "X:".
            holder.setText(R.id.nameTv, "${item.hardwareModel ?: ""}:${item.module ?: ""}")
            // If uploadAt cannot be parsed with this pattern, the time cell is left blank.
            holder.setText(com.zeninfor.operator.googleMapChint.R.id.timeTv, kotlin.runCatching {
                CommApi.myStrToDate(item.uploadAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            }.getOrNull() ?: "")
            holder.setText(R.id.versionTv, item.firmwareVersion)
        }
    }


    /**
     * Clears the stored token and password, then starts MainActivity in a new cleared task with
     * the logout extra and closes this activity.
     */
    internal fun Activity.gotoLogin() {
        SPUtils.put(this, Constant.USER_TOKEN, "")
        com.dordatia.g3.common.SPUtils.put(getActivity(), com.dordatia.g3.common.Constant.PASSWORD, "")
        val intent = Intent(getActivity(), MainActivity::class.java)
        intent.putExtra("logout", true)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Each Tips override runs the delegate's version with the same Context receiver.
     */
    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        with(tipsDelegate) {
            showTipsByToast(msg, duration, iconRes)
        }
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        with(tipsDelegate) {
            showTipsByDialog(msg, iconRes)
        }
    }

    override fun Context.showLoading(msg: String) {
        with(tipsDelegate) {
            showLoading(msg)
        }
    }

    override fun Context.cancelTips() {
        with(tipsDelegate) {
            cancelTips()
        }
    }

    override fun Context.showTipsWillUserClose(
        msg: String,
        closeButtonNameStrRes: Int,
        iconRes: Int?,
        cancelListener: ((CupertinoDialog) -> Unit)?
    ) {
        with(tipsDelegate) {
            showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener)
        }
    }

}
