/*
 * Shows a paged, searchable list of gateways and lets the user open, delete, rename or reassign
 * each one. Refresh, search edits and the first onResume all reset to page 1 and ask
 * GateWayCenterViewModel for data, while load-more asks for the next page. The homepageLiveData
 * observer turns each response into PvSiteItem rows and caches the source Information by id in
 * map, which the detail action reads later. Delete results, errors and the logged-out signal come
 * back through other LiveData observers, which stop the refresh spinner and reload or leave as
 * needed.
 */
package com.dordatia.operator.management_toolbox.asset.gateway

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayBean
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.assets_management.gatewaycenter.AllotGatewayActivity
import com.dordatia.operator.mvp.assets_management.gatewaycenter.GateWayCenterViewModel
import com.dordatia.operator.mvp.assets_management.gatewaycenter.Information
import com.dordatia.operator.mvp.assets_management.powercenter.RenameDeviceRq
import com.dordatia.operator.smart_link.ui.item.CheckableItem
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.imageview.ShapeableImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class GatewayListFragment : Fragment(), CoroutineScope by MainScope(), Tips by TipsDelegate() {
    private var searchView: SearchView? = null
    /**
     * Page count from the last response; it stays 0 until one arrives, so a load-more before then
     * ends at once.
     */
    private var totalPage: Long = 0
    lateinit var powerCenterViewModel: GateWayCenterViewModel
    private var key: String? = null
    private var initTag = false
    private val adapter = PvSiteListAdapter()
    /**
     * Cache from id to the Information behind a row, so the detail screen can get fields the row
     * lacks; it is never cleared, and a repeated id overwrites its entry.
     */
    private var map = HashMap<String, Information>()
    /**
     * One-based page that the next request or the response handler refers to.
     */
    private var currentPage: Long = 1L
    private val pageSize: Int = 10
    private lateinit var confirmDialog: CupertinoDialog
    private lateinit var homePageRefresh: SwipeRefreshLayout

    private var mConfigDialog: ConfigEditDialog? = null



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gateway_list, container, false)
    }

    /**
     * initTag makes this first load run only once per fragment instance; it relies on
     * powerCenterViewModel, which onViewCreated assigns before onResume runs.
     */
    override fun onResume() {
        super.onResume()
        if (!initTag) {
            adapter.setList(null)
            adapter.loadMoreModule.isEnableLoadMore = false
            currentPage = 1
            key = null
            searchView?.setQuery("", false)
            powerCenterViewModel.getSiteListData(currentPage)
            initTag = true
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the ViewModel and its LiveData survive configuration changes
        // of this fragment.
        powerCenterViewModel= ViewModelProviders.of(this).get(GateWayCenterViewModel::class.java)
        view.findViewById<RecyclerView>(R.id.pvSiteList).adapter = adapter
        adapter.setEmptyView(R.layout.empty_list)
        // The spinner is shown up front because onResume starts the first load right after the
        // view is set up.
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setColorSchemeResources(R.color.colorPrimary)
        searchView = view.findViewById(R.id.searchView)
        homePageRefresh = view.findViewById(R.id.refreshLayout)

        // Pull-to-refresh drops the search key and requests page 1 unfiltered.
        homePageRefresh.setOnRefreshListener {
            adapter.setList(null)
            adapter.loadMoreModule.isEnableLoadMore = false
            currentPage = 1
            key = null
            searchView?.setQuery("", false)
            powerCenterViewModel.getSiteListData(currentPage)
        }
        // Example: with totalPage 3 and currentPage 3, the increment gives 4, which is over 3, so
        // the page goes back to 3 and loading ends; from page 2 it requests page 3 with the
        // current key.
        adapter.loadMoreModule.setOnLoadMoreListener {
            adapter.loadMoreModule.isEnableLoadMore = true
            if (++currentPage > totalPage.toInt()) {
                currentPage -= 1
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                powerCenterViewModel.getSiteListData(currentPage, key)
            }
        }

        // Every response ends the load-more and refresh indicators before the rows are built.
        powerCenterViewModel.homepageLiveData.observe(viewLifecycleOwner, {
            adapter.loadMoreModule.loadMoreComplete()
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            // A response without pageInfo keeps the previous page count.
            totalPage = it?.pageInfo?.totalPage ?: totalPage
            // A null or empty list skips the row update and the end-of-list check, so the adapter
            // keeps whatever the caller left in it.
            it?.informations?.takeIf { it.isNotEmpty() }?.let { it ->
                it.mapNotNull {
                    it?.let { information ->
                        var itemColorStr = ""
                        var siteId = ""
                        var siteName = ""
                        var siteValue = ""
                        // Colors without a leading '#' get one prepended
                        val itemColor = if (information.statusColor?.startsWith("#") == true) {
                            information.statusColor
                        } else "#${information.statusColor ?: ""}"
                        // Entries without an id yield null and are dropped by mapNotNull, so they
                        // get no row and no cache entry.
                        information.id?.let { id ->
                            siteId = id
                            siteName = information.assetAlias ?: ""
                            siteValue = information.model ?: ""
                            itemColorStr = itemColor!!
                            PvSiteItem(siteId, siteName, siteValue, "", itemColorStr).also {
                                map[id] = information
                            }
                        }
                    }
                }.let {
                    // Page 1 replaces the list and later pages append to it.
                    if (currentPage.toInt() <= 1) {
                        adapter.setList(it)
                    } else adapter.addData(it)
                }

                // Example: totalPage 1 after the first page ends load-more right away.
                if (currentPage >= totalPage) {
                    adapter.loadMoreModule.loadMoreEnd()
                }

            }
        })


        // 刪除
        powerCenterViewModel.removeSiteLiveData.observe(viewLifecycleOwner,{
            parentFragment?.activity?.let{
                it.showTipsByDialog(getString(R.string.common_execut_success), R.drawable.ic_success_1)
            }
            currentPage = 1
            adapter.setList(null)
            powerCenterViewModel.getSiteListData(currentPage, key)
        })

        // Error text from the ViewModel is shown as a dialog; the spinner and load-more are reset
        // so the user can retry.
        powerCenterViewModel.error_2.observe(viewLifecycleOwner,{
            parentFragment?.activity?.let {
                it.cancelTips()
            }
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            it?.let {
                activity?.let { it1 -> showTipsByDialog(it1,it, R.drawable.ic_login_error_hint)
                }
            }
        })
        // Same handling as above, but the error arrives as a string resource id.
        powerCenterViewModel.errorStringRes_2.observe(viewLifecycleOwner,{
            parentFragment?.activity?.let {
                it.cancelTips()
            }
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            it?.let {
                activity?.let { it1 -> showTipsByDialog(it1,getString(it), R.drawable.ic_login_error_hint)
                }
            }
        })


        // A logged-out session clears the task and restarts MainActivity with the logout extra,
        // then finishes the hosting activity.
        powerCenterViewModel.notLoggedIn.observe(viewLifecycleOwner, {
            parentFragment?.activity?.let {
                it.cancelTips()
            }
            homePageRefresh.isRefreshing = false
            adapter.loadMoreModule.isEnableLoadMore = true
            //如果未登入，则跳回登入界面
            Intent(parentFragment?.activity, MainActivity::class.java).apply {
                putExtra("logout", true)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(this)
            }
            parentFragment?.activity?.finish()
        })

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean = false

            // Every keystroke resets to page 1 and sends a new request; empty text maps to a null
            // key, which is the same unfiltered request that refresh sends.
            override fun onQueryTextChange(newText: String?): Boolean {
                currentPage = 1
                adapter.setList(null)
                key = if (newText == "") null else newText
                powerCenterViewModel.getSiteListData(currentPage, key)
                return false
            }

        })

        // Child clicks reach the listener below only for the view ids registered here.
        adapter.addChildClickViewIds(R.id.contentView,R.id.deleteSiteBtn,R.id.renameBtn,R.id.moveSiteBtn)
        adapter.setOnItemChildClickListener { _, view, position ->
            adapter.getItem(position).let { item ->

                when (view.id) {
                    R.id.contentView -> {
                        //详情
                        val deviceBean = map.get(item.siteId)
                        val intent = Intent(parentFragment?.activity, GatewayDetailActivity::class.java)
                        intent.putExtra("id", deviceBean?.id)
                        // Only model, location id and alias are copied into the Serializable bean;
                        // the id travels both as the "id" extra and as DEVICE_ID.
                        val bean = MySiteInfoGatewayBean()
                        with(bean) {
                            model = deviceBean?.model
                            gatewayLocationId = deviceBean?.gatewayLocationId
                            assetAlias = deviceBean?.assetAlias
                        }
                        val bundle = Bundle()
                        bundle.putString("DEVICE_ID", deviceBean?.id)
                        bundle.putSerializable(Constants.APP_PROJECT, bean)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                    R.id.deleteSiteBtn -> {
                        //删除
                        if (::confirmDialog.isInitialized) confirmDialog.cancel()
                        if (!::confirmDialog.isInitialized) parentFragment?.activity?.let {
                            confirmDialog = CupertinoDialog(it)
                        }
                        confirmDialog.setIconResource(R.drawable.ic_login_error_hint).setMessage(getString(R.string.common_delete))
                            .setLeftButton(getString(R.string.common_cancel)) {
                            }
                            .setRightButton(getString(R.string.common_ok)) {
                                // The delete result comes back through removeSiteLiveData, which
                                // reloads the list.
                                powerCenterViewModel.removeSite(item.siteId)
                            }
                            .show()
                    }
                    R.id.renameBtn -> {
                        //重命名
                        showEditDialog(item.siteId, getString(R.string.cm_rename), item.name)
                    }
                    R.id.moveSiteBtn -> {
                        //调拨
                        val intent = Intent(parentFragment?.activity, AllotGatewayActivity::class.java)
                        // The allot screen gets only the gateway id.
                        intent.putExtra("id", item.siteId)
                        startActivity(intent)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Dismisses any tip still shown on the parent's activity when this fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        parentFragment?.activity?.let {
            it.cancelTips()
        }
    }



    /**
     * A new dialog is built on each call; firstKey holds the gateway id so the OK handler can pair
     * it with the edited name.
     */
    private fun showEditDialog(id: String, title: String, name: String) {
        mConfigDialog = ConfigEditDialog(parentFragment?.activity)
        mConfigDialog?.setOnOkClickListener {
            val key = mConfigDialog?.firstKey
            val value = mConfigDialog?.content
            // A rename is sent only when the edited name is non-empty.
            if ((!TextUtils.isEmpty(value)) && (key != null) && (value != null)) {
                powerCenterViewModel.renameSite(RenameDeviceRq(key, value))
            }
        }
        mConfigDialog?.firstKey = id
        mConfigDialog?.title = title
        mConfigDialog?.content = name
        mConfigDialog?.showMyDialog("")
    }

    /**
     * Adapter with load-more support; convert colours the icon from colorStr, fills the two text
     * views and hides the right-hand view.
     */
    class PvSiteListAdapter :
        BaseQuickAdapter<PvSiteItem, BaseViewHolder>(R.layout.item_gateway_list), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: PvSiteItem) {
            // A colour string that Color.parseColor rejects falls back to the grey resource.
            val colorNumber = item.colorStr.runCatching {
                Color.parseColor(this)
            }.getOrNull() ?: ContextCompat.getColor(context, R.color.grey)
            holder.getViewOrNull<ShapeableImageView>(R.id.icIv)?.setBackgroundColor(colorNumber)
            holder.setText(R.id.nameTv, item.name)
            holder.setText(com.zeninfor.operator.googleMapChint.R.id.valueTv, item.value)
            holder.setGone(R.id.right, true)
        }
    }

    /**
     * Row model for one gateway; the response handler passes an empty deviceCount.
     */
    class PvSiteItem(
        var siteId: String,
        override var name: String,
        var value: String,
        var deviceCount: String,
        var colorStr: String,
    ) : CheckableItem {
        var abnormalNumber: String = ""

        override var isChecked: Boolean = false

        /**
         * Every row reports the same item type, 0.
         */
        override val itemType: Int
            get() = 0

    }

    companion object {
        @JvmStatic
        fun newInstance(): GatewayListFragment {
            return GatewayListFragment().apply {
                arguments = Bundle()
            }
        }
    }


}
