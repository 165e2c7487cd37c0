/*
 * Shows the progress of saving a Wi-Fi setting command, and of the access point reconnection that
 * follows, as a two-row status list. onCreate reads the command from the intent, adds row 0 as
 * processing and asks the view model to save. It then observes two LiveData streams: the save
 * result updates row 0 and, on success, adds row 1, and reconnection codes update row 1. One
 * button is reused to retry or to close, and its label and click handler are replaced by whichever
 * observer fires last.
 */
package com.dordatia.operator.smart_link.ui.dg.network.setting

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.connect_dev.Status
import com.google.android.material.button.MaterialButton

class WiFiSettingSaveActivity : KeepScreenOnActivity() {

    /**
     * Nullable but assigned in onCreate before any use, and ViewModelProviders hands back the same
     * instance for this activity across configuration changes.
     */
    private var viewModel: WiFiSettingSaveViewModel? = null
    private val saveStatusAdapter = SaveStatusListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_dg_save)
        setSupportActionBar(findViewById<TitleBar>(R.id.titleBar))
        viewModel = ViewModelProviders.of(this).get(WiFiSettingSaveViewModel::class.java)
        findViewById<RecyclerView>(R.id.statusRv).adapter = saveStatusAdapter
        title = getString(R.string.connect_wifi_setting)
        // Clears the footer text before any status arrives.
        findViewById<TextView>(R.id.ftTv).text = ""
        // Without the extra, onCreate returns here, so no row is added, no save starts and no
        // observers are attached.
        var cmdContent =
            intent.getStringExtra("CMD_CONTENT") ?: return
        val saveStatus = getString(R.string.saving)
        // Row id 0 tracks the save step and id 1 tracks reconnection; every setStatus call below
        // finds its row by these ids.
        saveStatusAdapter.addStatus(0, saveStatus)
        viewModel?.let {
            // The save starts before the observers attach, but LiveData hands its latest value to
            // an observer once the activity is started, so an early result still reaches the
            // screen.
            it.saveWiFiSetting(cmdContent)
            it.saveSuccessLiveData.observe(this,
                Observer<Boolean?> { isSuccess ->
                    if (isSuccess == true) {
                        // On success row 0 turns green and row 1 is appended as processing, and
                        // only then can the reconnection codes below find a row to update.
                        saveStatusAdapter.setStatus(
                            0,
                            Status.SUCCESS,
                            getString(R.string.common_save_success)
                        )
                        saveStatusAdapter.addStatus(
                            1,
                            getString(R.string.common_reconnect)
                        )
                    } else {
                        // Covers both false and null; the retry sends the same command again but
                        // leaves row 0 marked failed until the next result arrives.
                        saveStatusAdapter.setStatus(
                            0, Status.FAILURE,
                            getString(R.string.common_save_faild)
                        )
                        findViewById<MaterialButton>(R.id.gotItBtn).visibility = View.VISIBLE
                        findViewById<MaterialButton>(R.id.gotItBtn).text =
                            getString(R.string.error_retry)
                        findViewById<MaterialButton>(R.id.gotItBtn).setOnClickListener {
                            viewModel?.saveWiFiSetting(cmdContent)
                        }
                    }
                })
            // Status codes of the AP reconnection reported by the view model
            it.apConnectStatusChangeLiveData.observe(this, Observer<Int?> { apConnectStatus ->
                if (apConnectStatus == 0) {
                    // Codes 0 and 3 mark row 1 failed and fall through to the close button below.
                    saveStatusAdapter.setStatus(
                        1, Status.FAILURE,
                        getString(R.string.invalid_ssid)
                    )
                } else if (apConnectStatus == 1) {
                    // Codes 1 and 2 render the same success text.
                    saveStatusAdapter.setStatus(
                        1, Status.SUCCESS,
                        getString(R.string.config_route_hint_connect)
                    )
                } else if (apConnectStatus == 2) {
                    saveStatusAdapter.setStatus(
                        1, Status.SUCCESS,
                        getString(R.string.config_route_hint_connect)
                    )
                } else if (apConnectStatus == 3) {
                    saveStatusAdapter.setStatus(
                        1, Status.FAILURE,
                        getString(R.string.disconnect)
                    )
                } else if (apConnectStatus == 4) {
                    saveStatusAdapter.setStatus(
                        1, Status.FAILURE,
                        getString(R.string.connection_timed_out)
                    )
                    // Here the retry repeats only the reconnection, not the save, and the early
                    // return stops the close setup below from overwriting this handler.
                    findViewById<MaterialButton>(R.id.gotItBtn).visibility = View.VISIBLE
                    findViewById<MaterialButton>(R.id.gotItBtn).text =
                        getString(R.string.error_retry)
                    findViewById<MaterialButton>(R.id.gotItBtn).setOnClickListener {
                        viewModel?.reconnectAp()
                    }
                    return@Observer
                } else if (apConnectStatus == 5 || apConnectStatus == 6) {
                    // Codes 5 and 6 share one failure text and, unlike 7 and 8, end with the close
                    // button rather than a retry.
                    saveStatusAdapter.setStatus(
                        1, Status.FAILURE,
                        getString(R.string.config_route_hint_ssd)
                    )
                } else if (apConnectStatus == 7 || apConnectStatus == 8) {
                    saveStatusAdapter.setStatus(
                        1, Status.FAILURE,
                        getString(R.string.config_route_hint_error)
                    )
                    findViewById<MaterialButton>(R.id.gotItBtn).visibility = View.VISIBLE
                    findViewById<MaterialButton>(R.id.gotItBtn).text =
                        getString(R.string.error_retry)
                    findViewById<MaterialButton>(R.id.gotItBtn).setOnClickListener {
                        viewModel?.reconnectAp()
                    }
                    return@Observer
                } else if (apConnectStatus == 9) {
                    // Code 9 puts row 1 back to processing but still offers the close button, so
                    // the user can leave while reconnection runs.
                    saveStatusAdapter.setStatus(
                        1, Status.PROCESSING,
                        getString(R.string.common_reconnect)
                    )
                }
                // This runs after every branch except the retry ones (4, 7, 8), including null or
                // codes outside 0..9 that match no branch and change no row.
                findViewById<MaterialButton>(R.id.gotItBtn).visibility = View.VISIBLE
                findViewById<MaterialButton>(R.id.gotItBtn).text =
                    getString(R.string.common_got_it)
                findViewById<MaterialButton>(R.id.gotItBtn).setOnClickListener { finish() }
            })
        }
    }

    /**
     * Rows are Status objects changed in place; id links a row to the step it tracks, and status
     * picks the icon drawn in convert.
     */
    class SaveStatusListAdapter :
        BaseQuickAdapter<Status, BaseViewHolder>(R.layout.item_connect_status) {
        fun addStatus(id: Int, description: String) {
            // Only the first processing row is checked. Example: with row 0 processing,
            // addStatus(0, text) rewrites row 0, while addStatus(1, text) appends a new row
            // because the ids differ.
            val processingStatus = data.firstOrNull { status -> status.status == Status.PROCESSING }
            if (processingStatus != null && id == processingStatus.id) {
                setStatus(id, Status.PROCESSING, description)
            } else {
                addData(Status(id, Status.PROCESSING, description))
            }
        }

        fun setStatus(id: Int, status: Int, description: String) {
            // An unknown id gives index -1, getOrNull returns null and nothing changes. A
            // reconnection code that arrives before row 1 exists is therefore dropped.
            val index = data.indexOfFirst { it.id == id }
            data.getOrNull(index)?.let {
                it.status = status
                it.description = description
                notifyItemChanged(index)
            }
        }

        /**
         * Holders are recycled, so each branch sets the progress bar, the icon and the tint again
         * instead of relying on the holder's earlier state; a status outside these five leaves the
         * holder unchanged.
         */
        override fun convert(holder: BaseViewHolder, item: Status) {
            holder.setText(R.id.descriptionTv, item.description)
            when (item.status) {
                Status.PROCESSING -> {
                    holder.setVisible(R.id.statusPb, true)
                    holder.setGone(R.id.okStatusIv, true)
                }
                Status.FAILURE -> {
                    holder.setVisible(R.id.statusPb, false)
                    holder.setVisible(R.id.okStatusIv, true)
                    val okStatusIv = holder.getViewOrNull<AppCompatImageView>(R.id.okStatusIv)
                    okStatusIv?.let {
                        // The tint is cleared so the failure drawable keeps its own colours, while
                        // the success branch tints its icon with the primary colour.
                        it.imageTintList = null
                        it.setImageResource(R.drawable.ic_fail)
                    }
                }
                Status.SUCCESS -> {
                    holder.setVisible(R.id.statusPb, false)
                    holder.setVisible(R.id.okStatusIv, true)
                    val okStatusIv = holder.getViewOrNull<AppCompatImageView>(R.id.okStatusIv)
                    okStatusIv?.let {
                        it.imageTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                it.context,
                                R.color.colorPrimary
                            )
                        )
                        it.setImageResource(R.drawable.ic_success)
                    }
                }
                Status.TIPS -> {
                    holder.setVisible(R.id.statusPb, false)
                    holder.setVisible(R.id.okStatusIv, true)
                    val okStatusIv = holder.getViewOrNull<AppCompatImageView>(R.id.okStatusIv)
                    okStatusIv?.let {
                        it.imageTintList = null
                        it.setImageResource(R.drawable.ic_svstatus_info)
                    }
                }
                Status.INFO -> {
                    // INFO rows show only their text, with neither the progress bar nor the icon.
                    holder.setGone(R.id.statusPb, true)
                    holder.setGone(R.id.okStatusIv, true)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The title bar's home arrow closes the screen, and the item is still passed on to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
