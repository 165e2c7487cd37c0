/*
 * Lists sites that can be searched by name and moves the asset named by the "id" extra to the site
 * the user picks. Each keystroke in the search box clears the list and asks the view model for
 * matches, and allSitesLiveData refills the adapter. Tapping a site opens a reused confirmation
 * dialog, whose OK button calls assetMove. The view model answers through LiveData. A completed
 * move finishes the screen with result code 600, both error streams show a tips dialog, and
 * notLoggedIn returns to MainActivity in a new task flagged for logout.
 */
package com.dordatia.operator.mvp.assets_management.gatewaycenter

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

class AllotGatewayActivity : BaseActivity(),Tips by TipsDelegate() {

    private lateinit var viewModel: AllotGatewayViewModel

    private lateinit var adapter :CentralListAdapter

    /**
     * This starts as an empty list that is handed to the adapter. Later results replace the
     * adapter's data and are not written here.
     */
    private var list: MutableList<AllSiteBean>? = null

    /**
     * Holds the current search text. It is updated on every edit.
     */
    private var key = ""

    /**
     * One dialog is kept and reused across taps. It is cancelled in onDestroy.
     */
    private var confirmDialog: CupertinoDialog? = null

    companion object{
        /**
         * Kept in the companion, so every instance shares it and it keeps the last id received. It
         * must be assigned before the move is confirmed, or reading it throws.
         */
        private lateinit var id:String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_allot_gateway)
        viewModel = ViewModelProviders.of(this).get(AllotGatewayViewModel::class.java)
        intent?.let {
            it.getStringExtra("id")?.let {
                id = it
            }
        }
        initView()
        initListener()
    }

    private fun initView() {
        findViewById<TitleBar>(R.id.toolbar).apply {
            setSupportActionBar(this)
            setNavigationOnClickListener { finish() }
        }

        adapter = CentralListAdapter()
        //區域內容
        findViewById<RecyclerView>(R.id.rv_homepage).apply {
            layoutManager = LinearLayoutManager(this@AllotGatewayActivity)
            adapter = this@AllotGatewayActivity.adapter
            addItemDecoration(DividerItemDecoration(this@AllotGatewayActivity, DividerItemDecoration.VERTICAL) )
        }

        list = ArrayList()

        adapter.setList(list)
        // Items with a null id do not open the dialog.
        adapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as AllSiteBean
            item.id?.let {
                showDialog(it)
            }

        }

        viewModel.apply {
            allSitesLiveData.observe(this@AllotGatewayActivity, Observer {

                it?.let {
                    // Null entries from the response are dropped before display.
                    adapter.setList(it.filterNotNull())
                }
            })

            // Loads results once before any typing. Note that clearing the box later does not
            // reload: typing "ab" and then deleting it leaves the list empty.
            getAllSites("")

            assetMoveLiveData().observe(this@AllotGatewayActivity, Observer {

                // 600 is the result code the caller receives after a completed move.
                setResult(600)
                finish()
            })
                errorStringRes_2.observe(this@AllotGatewayActivity, Observer {
                    it?.let {
                        this@AllotGatewayActivity.showTipsByDialog(getString(it), R.drawable.ic_login_error_hint)
                    }
                })

                error_2.observe(this@AllotGatewayActivity, Observer {
                    it?.let {
                        this@AllotGatewayActivity.showTipsByDialog(
                            it,
                            R.drawable.ic_login_error_hint
                        )
                    }
                })

                notLoggedIn.observe(this@AllotGatewayActivity, Observer {
                    val mIntent = Intent(this@AllotGatewayActivity, MainActivity::class.java)
                    mIntent.putExtra("logout", true)
                    // CLEAR_TASK together with NEW_TASK removes the whole back stack, so the user
                    // cannot navigate back to this screen.
                    mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(mIntent)
                    finish()
                })

        }

    }

    private fun initListener(){
        //清空搜尋欄
        findViewById<ImageView>(R.id.iv_cross).setOnClickListener {
            findViewById<EditText>(R.id.searchSiteNameET).text.clear()
        }

        //輸入文字時跳出相對應搜尋結果
        findViewById<EditText>(R.id.searchSiteNameET).addTextChangedListener(object : TextWatcher {
            // The text is read from the field again rather than from s. Both hold the same
            // content.
            override fun afterTextChanged(s: Editable) {
                key = findViewById<EditText>(R.id.searchSiteNameET).text.toString()

                if (key == "") {
                    adapter.setList(null)

                } else {
                    // Clearing first keeps matches for the old text from showing while the new
                    // request is pending.
                    adapter.setList(null)
                    viewModel.getAllSites(key)
                }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here closes the dialog if it is still open when the activity is destroyed.
        confirmDialog?.cancel()

    }

    private fun showDialog(siteId:String) {
        // Any open dialog is closed first. The buttons are set again on each call, so OK always
        // uses the siteId of the latest tap.
        confirmDialog?.cancel()
        if (confirmDialog == null) {
            confirmDialog = CupertinoDialog(this)
        }
        with(
            confirmDialog!!.setIconResource(R.drawable.ic_login_error_hint)
                .setMessage(getString(R.string.cm_confim_allocate))
                .setLeftButton(getString(R.string.common_cancel)) {

                }.setRightButton(getString(R.string.common_ok)) {
                    // Pairs the shared asset id with the chosen site.
                    viewModel.assetMove(AssetMoveRq(id,siteId))
            }
        ) {
            show()
        }
    }

    /**
     * Each row uses item_text_line and shows only the site name. The adapter starts with no data.
     */
    class CentralListAdapter  : BaseQuickAdapter<AllSiteBean,BaseViewHolder>(R.layout.item_text_line, null){
        /**
         * Implement this method and use the holder to adapt the view to the given item.
         *
         * @param holder A fully initialized holder.
         * @param item The item that needs to be displayed.
         */
        override fun convert(holder: BaseViewHolder, item: AllSiteBean) {
            // If the row layout has no tv_content view, the row is left unchanged.
            holder.getViewOrNull<AppCompatTextView>(R.id.tv_content)?.let {
                it.text = item.siteName
            }
        }

    }

}
