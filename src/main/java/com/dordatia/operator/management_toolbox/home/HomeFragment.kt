/*
 * Builds a home screen that lists navigation entries picked from the user's stored role and shows
 * summary counters loaded by HomeViewModel. onCreateView creates the view model and fills the
 * list. onViewCreated then starts the first load, wires pull-to-refresh to the same getHome call,
 * and observes the view model's result, error and not-logged-in streams. Each of the four
 * observers stops the refresh spinner and cancels any tip, so a load ends whichever stream
 * answers. The view model must be assigned in onCreateView before onViewCreated touches it.
 */
package com.dordatia.operator.management_toolbox.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.management_toolbox.asset.gateway.GatewayListActivity
import com.dordatia.operator.management_toolbox.asset.pv_site.PvSiteListActivity
import com.dordatia.operator.smart_link.ui.BaseFragment
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlin.jvm.JvmStatic

class HomeFragment : BaseFragment(), Tips by TipsDelegate() {

    private lateinit var viewModel: HomeViewModel
    /**
     * Assigned in onViewCreated before any observer is registered, since every observer reads it.
     */
    private lateinit var refresh: SwipeRefreshLayout

    /**
     * Created with the fragment rather than the view, so it outlives view recreation; onCreateView
     * replaces its list each time.
     */
    private val adapter = ManagementListAdapter()
    /**
     * Sent as the SITE_TYPE extra to AllEventActivity; nothing in this class assigns it, so the
     * extra is 0.
     */
    private var siteType = 0

    companion object {
        @JvmStatic
        fun newInstance() =
            HomeFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }

    class ManagementListAdapter : BaseQuickAdapter<OptionItem<Class<*>>, BaseViewHolder>(
        R.layout.item_management_enter, null
    ) {
        /**
         * Every entry built here passes an empty value, so text2 is hidden and only the name
         * shows.
         */
        override fun convert(holder: BaseViewHolder, item: OptionItem<Class<*>>) {
            holder.setText(R.id.text1, item.name)
            holder.setText(R.id.text2, item.value)
            holder.setGone(R.id.text2, item.value.isNullOrBlank())
        }
    }


    override fun onResume() {
        super.onResume()
        // Set on every resume so the title comes back after another screen has changed it.
        activity?.title = getString(R.string.leftmenu_homepage)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // Scoped to this fragment, so the same HomeViewModel and its LiveData survive
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)

        view.findViewById<RecyclerView>(R.id.managementList).adapter = adapter

        val data = mutableListOf<OptionItem<Class<*>>>()

        // End users (or sub-accounts of end users) only get the gateway entry
        val pref = SharedPrefUtil.with(context)
        val role = pref.getStringEntity(Constants.ROLE)
        val parentRole= pref.getStringEntity(Constants.PARENTROLE)
        // Role table: a sub-account under END_USER gets only the gateway entry, and any other
        // sub-account gets site then gateway. An END_USER gets only gateway. Any other role,
        // including an unset one, gets site then gateway.
        if (role == Constants.SUB_ACCOUNT) {
            if (parentRole == Constants.END_USER) {
                data.add(
                    OptionItem(
                        GatewayListActivity::class.java,
                        getString(R.string.common_Move_gateway),
                        "",
                        0
                    )
                )
            } else {
                data.add(
                    OptionItem(
                        PvSiteListActivity::class.java,
                        getString(R.string.common_Move_site),
                        "",
                        0
                    )
                )
                data.add(
                    OptionItem(
                        GatewayListActivity::class.java,
                        getString(R.string.common_Move_gateway),
                        "",
                        0
                    )
                )
            }
        } else {
            if (role == Constants.END_USER) {
                data.add(
                    OptionItem(
                        GatewayListActivity::class.java,
                        getString(R.string.common_Move_gateway),
                        "",
                        0
                    )
                )
            } else {
                data.add(
                    OptionItem(
                        PvSiteListActivity::class.java,
                        getString(R.string.common_Move_site),
                        "",
                        0
                    )
                )
                data.add(
                    OptionItem(
                        GatewayListActivity::class.java,
                        getString(R.string.common_Move_gateway),
                        "",
                        0
                    )
                )
            }
        }
        adapter.setList(data)
        // The key of each entry is the activity class to open; an entry with a null key is
        // ignored.
        adapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as OptionItem<Class<*>>
            val clazz = item.key ?: return@setOnItemClickListener
            context?.startActivity(Intent(context, clazz))
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // A pull calls getHome again; the spinner is cleared only when one of the observers below
        // fires.
        swipeRefresh.setOnRefreshListener { viewModel.getHome() }
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        refresh = swipeRefresh
        // Shown by hand because a programmatic load does not trigger the pull gesture's spinner.
        swipeRefresh.isRefreshing = true
        viewModel.getHome()

        // A null result or null counter blanks each of the five fields, e.g. counter == null
        // writes "" to all of them instead of keeping stale numbers.
        viewModel.liveData.observe(viewLifecycleOwner, Observer {
            activity?.cancelTips()
            refresh.isRefreshing = false
            view.findViewById<AppCompatTextView>(R.id.siteCountTv).text =
                it?.counter?.siteCount?.toString() ?: ""
            view.findViewById<AppCompatTextView>(R.id.onlineSiteTv).text =
                it?.counter?.onlineCount?.toString() ?: ""
            view.findViewById<AppCompatTextView>(R.id.abnormalCountTv).text =
                it?.counter?.abnormalCount?.toString() ?: ""
            view.findViewById<AppCompatTextView>(R.id.devCountTv).text =
                it?.counter?.deviceCount?.toString() ?: ""
            view.findViewById<AppCompatTextView>(R.id.alertsCountTv).text =
                it?.counter?.alertsCount?.toString() ?: ""
        })

        viewModel.error_2.observe(viewLifecycleOwner, Observer {
            activity?.cancelTips()
            refresh.isRefreshing = false
            // A null message only clears the loading state without opening a dialog.
            if (it != null) {
                activity?.showTipsByDialog(it, R.drawable.ic_login_error_hint)
            }
        })

        // Same handling as error_2, but the message arrives as a string resource id and is
        // resolved here.
        viewModel.errorStringRes_2.observe(viewLifecycleOwner, Observer {
            activity?.cancelTips()
            refresh.isRefreshing = false
            if (it != null) {
                activity?.showTipsByDialog(
                    getString(it),
                    R.drawable.ic_login_error_hint
                )
            }
        })

        // Restarts MainActivity with logout=true; CLEAR_TASK with NEW_TASK empties the back stack
        // so Back cannot return here, and finish closes the host.
        viewModel.notLoggedIn.observe(viewLifecycleOwner, Observer {
            activity?.cancelTips()
            refresh.isRefreshing = false
            val intent = Intent(activity, MainActivity::class.java)
            intent.putExtra("logout", true)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            activity?.finish()
        })

        view.findViewById<View>(R.id.event).setOnClickListener {
            val intent = Intent(activity, AllEventActivity::class.java)
            intent.putExtra("SITE_TYPE", siteType)
            startActivity(intent)
        }

        // The site view may be absent from the layout, hence the safe call; the tab switch happens
        // only if the host activity implements the interface, otherwise the click does nothing.
        view.findViewById<View>(R.id.site)?.setOnClickListener {
            val activeActivity = activity
            if (activeActivity is HomeFragment.ManagementActivitySwitchTabInterface) {
                activeActivity.switchTab(1)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any tip still shown on the host when the fragment goes away.
        activity?.cancelTips()
    }

    /**
     * Implemented by a host activity that can change tabs; the site counter uses it to jump to tab
     * 1.
     */
    interface ManagementActivitySwitchTabInterface {
        fun switchTab(position: Int);
    }
}
