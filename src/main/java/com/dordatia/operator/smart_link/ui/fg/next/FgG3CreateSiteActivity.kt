/*
 * Collects a site name, gateway name, country and time zone in a four-row list, prefills the rows
 * from the view model, and submits them to create a site. onCreate builds the rows. Tapping a row
 * opens either a text dialog or a bottom list dialog, which writes the chosen text back into that
 * row and refreshes it. Country and time-zone rows show localized names taken from
 * StaticCache.countryAndTimezone, picking the Chinese or English label by StaticCache.appLanguage.
 * The Next button reads the four values back by key and calls viewModel.create only when all of
 * them are non-blank; it then opens the success screen and closes this one.
 */
package com.dordatia.operator.smart_link.ui.fg.next

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.chad.library.adapter.base.BaseQuickAdapter
import com.dordatia.operator.R
import com.dordatia.operator.StaticCache
import com.dordatia.operator.dialog.EditTextDialog
import com.dordatia.operator.ext.click
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.smart_link.ui.widget.BottomListDialog2
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.android.synthetic.main.activity_fg_g2_setting_site_info.*
import java.util.Locale

class FgG3CreateSiteActivity : KeepScreenOnActivity(), Tips by TipsDelegate() {

    /**
     * Row keys are used to build the list and to find rows again in the prefill observer, the
     * click handler and the Next button, so each key must stay unique among the rows.
     */
    companion object {
        private const val SITE_NAME = "SITE_NAME"
        private const val GW_NAME = "GW_NAME"
        private const val TIME_ZONE = "TIME_ZONE"
        private const val COUNTRY = "COUNTRY"

        private const val ITEM_TYPE = 1

        /**
         * Opens the screen with no extras, so every starting value comes from the view model.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, FgG3CreateSiteActivity::class.java))
        }
    }

    /**
     * Assigned in onCreate before any observer or click handler reads it.
     */
    lateinit var viewModel: FgG3CreateSiteViewModel

    /**
     * Holds the four OptionItem rows; row values are edited in place, and each change is followed
     * by notifyItemChanged for that position.
     */
    val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fg_g2_setting_site_info)

        setSupportActionBar(titleBar)
        titleBar.setNavigationOnClickListener {
            finish()
        }
        nextBtn.text = getString(R.string.common_next)
        title = getString(R.string.fgnew_creat_gateway)

        viewModel = ViewModelProvider(this).get(FgG3CreateSiteViewModel::class.java)

        recyclerView.adapter = adapter

        // Shows a loading tip, copies each field of the prefill result into the row with the
        // matching key, and clears the tip once every row has been refreshed.
        lifecycleScope.launchWhenCreated {
            showLoading()
            viewModel.fillValue().observe(this@FgG3CreateSiteActivity) { info ->
                adapter.data.forEachIndexed { index, item ->
                    when (item.key) {
                        SITE_NAME -> item.value = info.siteName
                        // The stored time zone is matched against each entry's value. The row
                        // shows keyCN when appLanguage equals the language of
                        // Locale.SIMPLIFIED_CHINESE and keyEN otherwise, and shows an empty string
                        // when no entry matches or the label is null.
                        TIME_ZONE -> {
                            val timeZoneItem =
                                StaticCache.countryAndTimezone?.timeZoneData?.firstOrNull {
                                    it.value == info.timeZone
                                }
                            item.value = if (StaticCache.appLanguage == Locale.SIMPLIFIED_CHINESE.language) {
                                timeZoneItem?.keyCN
                            } else {
                                timeZoneItem?.keyEN
                            } ?: ""
                        }
                        GW_NAME -> item.value = info.assetAlias
                        // countryValue is compared as a string, so a countryValue of 86 matches an
                        // info.country of "86"; a country with no match leaves the row empty.
                        COUNTRY -> {
                            val country = StaticCache.countryAndTimezone?.countryData?.firstOrNull {
                                it.countryValue?.toString() == info.country
                            }
                            item.value = if (StaticCache.appLanguage == Locale.SIMPLIFIED_CHINESE.language) {
                                country?.countryCN
                            } else {
                                country?.countryEN
                            } ?: ""
                        }
                    }
                    // Each row is redrawn, even one whose key matched no branch.
                    adapter.notifyItemChanged(index)
                }
                cancelTips()
            }
        }

        // Null errors are ignored; any other value is shown in a tip that stays until the user
        // closes it.
        viewModel.error_2.observe(this) {
            it?.let {
                showTipsWillUserClose(it)
            }
        }

        // Every row starts empty and operable, so the adapter shows its ic1 icon.
        val list = listOf<OptionItem<String>>(
            OptionItem(
                key = SITE_NAME,
                name = getString(R.string.common_site_name),
                value = "",
                type = ITEM_TYPE,
                operable = true
            ),
            OptionItem(
                key = GW_NAME,
                name = getString(R.string.common_gateway),
                value = "",
                type = ITEM_TYPE,
                operable = true
            ),
            OptionItem(
                key = COUNTRY,
                name = getString(R.string.siteEdit_country),
                value = "",
                type = ITEM_TYPE,
                operable = true
            ),
            OptionItem(
                key = TIME_ZONE,
                name = getString(R.string.siteEdit_time_zone),
                value = "",
                type = ITEM_TYPE,
                operable = true
            ),
        )
        adapter.setList(list)

        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            when (item.key) {
                // Site name and gateway name are edited as free text; the dialog starts from the
                // current value, or from an empty string when it is null.
                SITE_NAME -> {
                    EditTextDialog(this)
                        .setTitle(item.name)
                        .setValue(item.value ?: "")
                        .setOkListener {
                            item.value = it
                            adapter.notifyItemChanged(position)
                        }
                        .show()
                }
                // Entries without a value are dropped by mapNotNull. The entry whose label equals
                // the row's current text is marked checked, so a prefilled zone appears selected.
                TIME_ZONE -> {
                    val bottomListDialog2 = BottomListDialog2(this).apply {
                        setTitle(item.name)
                        setList(
                            StaticCache.countryAndTimezone?.timeZoneData?.mapNotNull {
                                it.value?.let { value ->
                                    val name = if (StaticCache.appLanguage == Locale.SIMPLIFIED_CHINESE.language) {
                                        it.keyCN
                                    } else {
                                        it.keyEN
                                    }
                                    OptionItem(
                                        value,
                                        name ?: "",
                                        "",
                                        ITEM_TYPE,
                                        isChecked = item.value == name
                                    )
                                }
                            }
                        )
                    }.apply {
                        // The row keeps the chosen entry's display name, not its value; a null
                        // item leaves the row null, which the Next check treats as blank.
                        setOnItemClickListener { optionItem, pos ->
                            item.value = optionItem?.name
                            adapter.notifyItemChanged(position)
                            this.dismiss()
                        }
                    }
                    bottomListDialog2.show()
                }
                GW_NAME -> {
                    EditTextDialog(this)
                        .setTitle(item.name)
                        .setValue(item.value ?: "")
                        .setOkListener {
                            item.value = it
                            adapter.notifyItemChanged(position)
                        }
                        .show()
                }
                COUNTRY -> {
                    // Built the same way as the time-zone list, with countryValue as the option
                    // key and the localized country name as its label.
                    val bottomListDialog2 = BottomListDialog2(this).apply {
                        setTitle(item.name)
                        setList(
                            StaticCache.countryAndTimezone?.countryData?.mapNotNull {
                                it.countryValue?.toString()?.let { value ->
                                    val name = if (StaticCache.appLanguage == Locale.SIMPLIFIED_CHINESE.language) {
                                        it.countryCN
                                    } else {
                                        it.countryEN
                                    }
                                    OptionItem(
                                        value,
                                        name ?: "",
                                        "",
                                        ITEM_TYPE,
                                        isChecked = item.value == name
                                    )
                                }
                            }
                        )
                    }.apply {
                        // Stores the chosen country's display name, or an empty string when the
                        // item is null.
                        setOnItemClickListener { optionItem, pos ->
                            item.value = optionItem?.name ?: ""
                            adapter.notifyItemChanged(position)
                            this.dismiss()
                        }
                    }
                    bottomListDialog2.show()
                }
            }
        }

        // Each value is found by key rather than by position, so row order does not matter here.
        nextBtn.click {
            val siteName = adapter.data.firstOrNull {
                it.key == SITE_NAME
            }?.value
            val gwName = adapter.data.firstOrNull {
                it.key == GW_NAME
            }?.value
            val country = adapter.data.firstOrNull {
                it.key == COUNTRY
            }?.value
            val tz = adapter.data.firstOrNull {
                it.key == TIME_ZONE
            }?.value
            // All four values must be non-null and contain a character that is not whitespace; for
            // example, a site name of "  " fails the check and shows the completion tip instead.
            if (siteName.isNullOrBlank().not() && gwName.isNullOrBlank()
                    .not() && country.isNullOrBlank()
                    .not()
                && tz.isNullOrBlank().not()
            ) {
                lifecycleScope.launchWhenCreated {
                    showLoading()
                    // The non-null assertions hold because each value passed the check above.
                    // Country and time zone are sent as the display names the rows hold.
                    viewModel.create(
                        siteName!!,
                        gwName!!,
                        country!!,
                        tz!!
                    ).observe(this@FgG3CreateSiteActivity) {
                        // Any emission from create is treated as success: the tip is cleared, the
                        // success screen is opened and this screen is finished.
                        cancelTips()
                        FgG3CreateSuccessActivity.start(this@FgG3CreateSiteActivity)
                        finish()
                    }
                }
            } else {
                // show error
                showTipsWillUserClose(
                    getString(R.string.input_complete_tip)
                )
            }
        }

    }

    /**
     * Binds each OptionItem to item_option2, putting the name in nameTv and the value in valueTv,
     * and shows the ic1 icon only for operable rows.
     */
    class Adapter :
        BaseQuickAdapter<OptionItem<String>, com.chad.library.adapter.base.viewholder.BaseViewHolder>(
            R.layout.item_option2
        ) {
        override fun convert(
            holder: com.chad.library.adapter.base.viewholder.BaseViewHolder,
            item: OptionItem<String>
        ) {
            holder.setText(R.id.nameTv, item.name)
            holder.setText(com.zeninfor.operator.googleMapChint.R.id.valueTv, item.value)
            holder.setVisible(R.id.ic1, item.operable)
        }

    }
}
