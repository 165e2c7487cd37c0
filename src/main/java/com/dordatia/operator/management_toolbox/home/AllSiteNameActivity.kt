/*
 * Site picker: it asks AllSiteNameViewModel for the sites of the site type given in the intent,
 * lists them after an all-sites entry, and reloads with the search text as a filter on every edit.
 * A tapped row is returned to the caller as SITE_NAME and SITE_ID with result code 600. The screen
 * also closes on an asset-move result, shows view-model errors in a dialog, and returns to
 * MainActivity when the session is not logged in.
 */
package com.dordatia.operator.management_toolbox.home

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.assets_management.gatewaycenter.AllSiteBean2
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

/**
 * Tips is implemented by delegation to TipsDelegate, which supplies the showTipsByDialog calls
 * used for errors below.
 */
class AllSiteNameActivity : BaseActivity(), Tips by TipsDelegate() {
    private var siteType: Int = 0
    private lateinit var viewModel: AllSiteNameViewModel
    private lateinit var adapter: CentralListAdapter
    /**
     * Only the first, empty contents of the adapter; later updates pass new lists straight to
     * setList and leave this field as it is.
     */
    private lateinit var list: List<AllSiteBean2>
    private var key: String? = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_allot_gateway)
        viewModel = ViewModelProvider(this).get(AllSiteNameViewModel::class.java)
        // Defaults to 0 when the extra is missing; the same value goes with every site query from
        // this screen.
        siteType = intent.getIntExtra(SITE_TYPE, 0)

        initView()
        initListener()
    }

    private fun initView() {
        val toolbar = findViewById<TitleBar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar?.setNavigationOnClickListener {
            finish()
        }
        toolbar.setTitle(getString(R.string.common_site_name))

        //初始化recycler
        adapter = CentralListAdapter()
        val recyclerView: RecyclerView = this.findViewById(R.id.rv_homepage)
        recyclerView.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL, false
        )
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this, DividerItemDecoration.VERTICAL
            )
        )
        // 初始化数据
        list = ArrayList()

        adapter.setList(list)
        // The picked row's name and id go back to the caller under the companion keys, and the
        // screen then closes.
        adapter.setOnItemClickListener { adapter, _, position ->
            val data = adapter.getItem(position) as AllSiteBean2
            val intent = Intent()
            intent.putExtra(SITE_NAME, data.siteName)
            intent.putExtra(SITE_ID, data.siteId)
            setResult(600, intent)
            finish()
        }
        // Each emission replaces the whole list with the localized all-sites entry first and then
        // the received sites with nulls dropped, e.g. [A, null, B] shows as [All, A, B]. A null
        // emission leaves the list as it is.
        viewModel.allSitesLiveData.observe(this) {
            it?.let { it1 ->
                adapter.setList(listOf(AllSiteBean2(getString(R.string.leftevent_all_site), null)) + it1.filterNotNull())
            }
        }

        // 获取site列表
        viewModel.getAllSites(siteType)

        // 获取资产转移回调
        viewModel.assetMoveLiveData().observe(this) {
            setResult(600)
            finish()
        }

        // Errors come either as text or as a string resource; null values are ignored.
        viewModel.error_2.observe(this) {
            it?.let {
                showTipsByDialog(it, R.drawable.ic_login_error_hint)
            }
        }
        viewModel.errorStringRes_2.observe(this) {
            it?.let {
                showTipsByDialog(getString(it), R.drawable.ic_login_error_hint)
            }
        }
        // Clearing the task means Back cannot return to this screen after the forced logout.
        viewModel.notLoggedIn.observe(this) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("logout", true)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }

    }

    private fun initListener() {
        // 清空按钮
        findViewById<ImageView>(R.id.iv_cross).setOnClickListener {
            // Clearing the text fires afterTextChanged, which reloads the unfiltered list.
            findViewById<EditText>(R.id.searchSiteNameET).text.clear()
        }
        // 监听输入框的变化
        findViewById<EditText>(R.id.searchSiteNameET).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // 在文本发生变化之前调用
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 在文本发生变化时调用

            }

            // Each edit sends a new query; the results arrive through the allSitesLiveData
            // observer, not here.
            override fun afterTextChanged(s: Editable?) {
                // 在文本发生变化之后调用
                key = findViewById<EditText>(R.id.searchSiteNameET).text.toString()
                // Empty text is sent as a null key so that the view model loads every site rather
                // than matching an empty string.
                if (key == "") {
                    // The list stays empty until the response arrives.
                    adapter.setList(null)
                    viewModel.getAllSites(siteType, null)
                } else {
                    adapter.setList(null)
                    viewModel.getAllSites(siteType, key)
                }
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    class CentralListAdapter :
        BaseQuickAdapter<AllSiteBean2, BaseViewHolder>(R.layout.item_text_line) {

        /**
         * Rows whose layout lacks tv_content are left blank, because getViewOrNull returns null
         * instead of throwing.
         */
        override fun convert(helper: BaseViewHolder, item: AllSiteBean2) {
            helper.getViewOrNull<AppCompatTextView>(com.zeninfor.operator.googleMapChint.R.id.tv_content)?.run {
                this.text = item.siteName
            }

        }
    }

    /**
     * SITE_TYPE is read from the launching intent; SITE_NAME and SITE_ID are written into the
     * result.
     */
    companion object {
        const val SITE_TYPE: String = "SITE_TYPE"
        const val SITE_NAME: String = "SITE_NAME"
        const val SITE_ID: String = "SITE_ID"
    }

}
