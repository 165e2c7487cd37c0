/*
 * Shows a searchable, paged list of sites and returns the site the user taps to the calling
 * screen. onCreate loads page 1 right away. Search text resets paging to page 1 and sets the
 * filter key. Load-more advances the page. Each of these calls getList, which asks the view model
 * for data using the token from the launching intent. getList's observer then replaces or appends
 * to both siteInfoList and the adapter, so the two stay aligned. The state they share is
 * currentPage, key and siteInfoList.
 */
package com.dordatia.operator.smart_link.ui.fg.fg_g2_activation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.activity_result.MyActivityResultContracts
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

class FgG2SiteNameActivity : KeepScreenOnActivity(), Tips {

    companion object {
        private const val TOKEN = "TOKEN"
        const val LIMIT = 10

        /**
         * Builds the launch intent. getList reads the token back on every fetch and sends an empty
         * string to the view model if the extra is absent.
         */
        fun getIntent(activity: Activity, token: String): Intent {
            return Intent(activity, FgG2SiteNameActivity::class.java).apply {
                putExtra(TOKEN, token)
            }
        }
    }

    /**
     * Holds the raw Site objects for all pages loaded so far. A tapped OptionItem's key is mapped
     * back through this list to the Site that gets returned.
     */
    private var siteInfoList: List<Site?>? = null

    private lateinit var viewModel: FgG2SiteNameViewModel

    private val tipsDelegate = TipsDelegate()

    private val adapter = Adapter()
    /**
     * Page numbers start at 1. Any search change resets this to 1, and each load-more adds one.
     */
    private var currentPage: Int = 1
    /**
     * The search filter is null when the query is blank, so blank input fetches an unfiltered
     * list.
     */
    private var key: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_g2_site_name)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        title = ""
        findViewById<TitleBar>(R.id.titleBar).setNavigationOnClickListener {
            finish()
        }

        viewModel = ViewModelProvider(this)[FgG2SiteNameViewModel::class.java]

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        adapter.setEmptyView(R.layout.empty_list)

        // The observer in getList dismisses this loading tip through cancelTips once a response
        // arrives.
        showLoading(msg = getString(R.string.loading))
        currentPage = 1
        getList()

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                currentPage = 1
                key = if (query.isNullOrBlank()) null else query
                getList()
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Every keystroke, including clearing the field, refetches page 1, so the results
                // replace the list instead of being appended.
                currentPage = 1
                key = if (newText.isNullOrBlank()) null else newText
                getList()
                return false
            }
        })

        adapter.loadMoreModule.setOnLoadMoreListener {
            // Because the page is no longer 1, getList appends this response to the existing list.
            currentPage++
            getList()
        }
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // Item keys are Site ids, set in getList, so find picks the matching Site. If nothing
            // matches, null is returned as the result.
            MyActivityResultContracts.finishAndReturnResult(
                this@FgG2SiteNameActivity,
                siteInfoList?.find { site -> item.key == site?.id })
        }
    }

    private fun getList() {
        // The page is captured when the request starts, so the observer picks replace or append
        // based on the page this request was for.
        val page = currentPage
        lifecycleScope.launchWhenCreated {
            viewModel.getSiteNameList(currentPage, key, intent.getStringExtra(TOKEN).orEmpty())
                .observe(this@FgG2SiteNameActivity) {
                    // Page 1 replaces the list, and later pages append to it, with null lists
                    // treated as empty. For example, 10 sites followed by a page of 4 gives 14.
                    siteInfoList = if (page == 1) it?.sites else siteInfoList.orEmpty() + it?.sites.orEmpty()
                    // Sites without an id are dropped because the id becomes the row key. A
                    // missing name is shown as an empty string.
                    val items = it?.sites?.mapNotNull { site ->
                        site?.id?.let { id ->
                            OptionItem(id, site.name ?: "", "", 1)
                        }
                    }
                    if (page == 1) adapter.setList(items) else adapter.addData(items.orEmpty())
                    cancelTips()
                    // A page shorter than LIMIT means there is nothing more to load
                    if ((it?.sites?.size ?: 0) < LIMIT) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                }
        }
    }

    class Adapter : BaseQuickAdapter<OptionItem<String>, BaseViewHolder>(
        R.layout.item_option2
    ), LoadMoreModule {
        /**
         * Each row shows only the site name. The value text and icon views are hidden.
         */
        override fun convert(holder: BaseViewHolder, item: OptionItem<String>) {
            holder.setText(R.id.nameTv, item.name)
            holder.setGone(com.zeninfor.operator.googleMapChint.R.id.valueTv, true)
            holder.setGone(R.id.ic1, true)
        }
    }

    override fun Context.cancelTips() {
        // Each Tips method forwards to tipsDelegate, passing the receiver context.
        tipsDelegate.cancelTips(this)
    }

    override fun Context.showLoading(msg: String) {
        tipsDelegate.showLoading(this, msg)
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        tipsDelegate.showTipsByDialog(this, msg, iconRes)
    }

    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        tipsDelegate.showTipsByToast(this, msg, duration, iconRes)
    }

    override fun Context.showTipsWillUserClose(
        msg: String,
        closeButtonNameStrRes: Int,
        iconRes: Int?,
        cancelListener: ((CupertinoDialog) -> Unit)?
    ) {
        tipsDelegate.showTipsWillUserClose(this, msg, closeButtonNameStrRes, iconRes, cancelListener)
    }

}
