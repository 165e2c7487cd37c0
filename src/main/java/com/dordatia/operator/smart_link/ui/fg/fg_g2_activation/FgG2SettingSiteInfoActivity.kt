/*
 * Collects a site name, a gateway name and a time zone, then activates with the token passed in
 * the launching intent. A three-row list adapter holds the values as OptionItem rows found by key.
 * The site-name row opens another screen whose returned Site fills both the site name and the time
 * zone, while the gateway row is edited in a text dialog. The next button reads the rows back by
 * key, stops on any blank value, and only then calls the view model's activation, whose result
 * shows a success tip.
 */
package com.dordatia.operator.smart_link.ui.fg.fg_g2_activation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.activity_result.MyActivityResultContracts
import com.dordatia.operator.dialog.EditTextDialog
import com.dordatia.operator.ext.click
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_fg_g2_setting_site_info.*

class FgG2SettingSiteInfoActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {
    companion object {
        private const val ITEM_TYPE = 1
        private const val SITE_NAME = "SITE_NAME"
        private const val GW_NAME = "GW_NAME"
        private const val TIME_ZONE = "TIME_ZONE"
        private const val TOKEN = "TOKEN"

        /**
         * The token travels as the TOKEN extra and is read back both for the site-name screen and
         * for activation, with a missing extra becoming an empty string.
         */
        fun start(activity: Activity, token: String) {
            val intent = Intent(activity, FgG2SettingSiteInfoActivity::class.java)
            intent.putExtra(TOKEN, token)
            activity.startActivity(intent)
        }
    }

    lateinit var viewModel: FgG2SettingSiteInfoViewModel
    val adapter = Adapter()
    private val gotoGetSiteName =
        registerForActivityResult(MyActivityResultContracts<Site>()) {
            // A null result leaves every row unchanged; otherwise every row is re-bound, including
            // the gateway row, which this callback never edits.
            if (it != null) {
                adapter.data.forEachIndexed { index, optionItem ->
                    when (optionItem.key) {
                        SITE_NAME -> optionItem.value = it.name ?: ""
                        // A missing time zone falls back to "*", the same value the row starts
                        // with. Since "*" is not blank, it passes the check in the next-button
                        // handler.
                        TIME_ZONE -> optionItem.value = it.timezone ?: "*"
                    }
                    adapter.notifyItemChanged(index)

                }

            }
        }

    class Adapter : BaseQuickAdapter<OptionItem<String>, BaseViewHolder>(R.layout.item_option2) {
        override fun convert(holder: BaseViewHolder, item: OptionItem<String>) {
            holder.setText(R.id.nameTv, item.name)
            holder.setText(com.zeninfor.operator.googleMapChint.R.id.valueTv, item.value)
            // The icon is hidden for rows built with operable false, which is only the time-zone
            // row; the click handler has no branch for it.
            holder.setVisible(R.id.ic1, item.operable)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_g2_setting_site_info)
        setSupportActionBar(titleBar)
        titleBar.setNavigationOnClickListener { finish() }
        title = ""
        viewModel = ViewModelProvider(this)[FgG2SettingSiteInfoViewModel::class.java]
        recyclerView.adapter = adapter
        // Rows are later found by key, not by index, so their order here only sets the display
        // order.
        adapter.setList(
            listOf(
                OptionItem(SITE_NAME, getString(R.string.common_site_name), "", ITEM_TYPE, true),
                OptionItem(GW_NAME, getString(R.string.common_gateway), "", ITEM_TYPE, true),
                OptionItem(TIME_ZONE, getString(R.string.siteEdit_time_zone), "*", ITEM_TYPE, false),
            )
        )
        adapter.setOnItemClickListener { _, _, position ->
            val optionItem = adapter.getItem(position)
            when (optionItem.key) {
                SITE_NAME -> {
                    // Launched through gotoGetSiteName, so the picked Site comes back in that
                    // callback.
                    gotoGetSiteName.launch(FgG2SiteNameActivity.getIntent(this, intent.getStringExtra(TOKEN) ?: ""))
                }

                GW_NAME -> {
                    EditTextDialog(this)
                        .setTitle(optionItem.name)
                        .setValue(optionItem.value ?: "")
                        .setOkListener {
                            // optionItem is the same object held in adapter.data, so the next
                            // button reads this edited value.
                            optionItem.value = it
                            adapter.notifyItemChanged(position)
                        }.show()

                }
            }
        }

        nextBtn.click {
            val siteName = adapter.data.firstOrNull { it.key == SITE_NAME }?.value
            val gwName = adapter.data.firstOrNull { it.key == GW_NAME }?.value
            val timezone = adapter.data.firstOrNull { it.key == TIME_ZONE }?.value
            // For example, an empty gateway name shows the tip and no activation call is made.
            if (siteName.isNullOrBlank() || gwName.isNullOrBlank() || timezone.isNullOrBlank()) {
                showTipsWillUserClose(getString(R.string.input_complete_tip))
            } else {
                // The LiveData returned by activation is observed with this activity as owner, and
                // each value it emits shows the success tip.
                lifecycleScope.launchWhenCreated {
                    viewModel.activation(
                        siteName, gwName, timezone, intent.getStringExtra(TOKEN) ?: ""
                    ).observe(this@FgG2SettingSiteInfoActivity) {
                        showTipsWillUserClose(
                            getString(R.string.fg_activate_success),
                            iconRes = R.drawable.ic_success_1,
                            cancelListener = { dismiss() }
                        )
                    }
                }
            }
        }

        viewModel.error_2.observe(this) {
            // Null errors are ignored, so clearing error_2 shows nothing.
            if (it != null) {
                showTipsWillUserClose(it)
            }
        }

        viewModel.notLoggedIn.observe(this) {
            // Any emission shows the same tip, whatever value it carries.
            showTipsWillUserClose(getString(R.string.dg_r_returnStatus_n1))
        }
    }
}
