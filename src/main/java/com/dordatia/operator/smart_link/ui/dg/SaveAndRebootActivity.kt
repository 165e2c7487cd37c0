/*
 * Shows a step-by-step status list while a command is saved to a device, optionally followed by a
 * reboot and a reconnection. onCreate reads the intent extras, starts the save through the view
 * model and observes its LiveData results. Each result adds or updates a row in the nested adapter
 * by a fixed id: 0 for save, 1 for waiting on restart, 2 for reconnecting and 3 for done. The
 * got-it button becomes a retry button on failures and a close button once the reconnection
 * succeeds.
 */
package com.dordatia.operator.smart_link.ui.dg

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.smart_link.ui.connect_dev.Status
import com.google.android.material.button.MaterialButton

class SaveAndRebootActivity : KeepScreenOnActivity() {

    /**
     * One adapter instance holds all rows; the retry handlers empty it with setList(null) and
     * rebuild it from row 0.
     */
    private val saveStatusAdapter = SaveStatusListAdapter()
    /**
     * Set once in onCreate; every later use goes through a safe call.
     */
    private var viewModel: SaveAndRebootViewModel? = null

    /**
     * Holds one Status per step and draws each step's spinner or result icon from its status.
     */
    class SaveStatusListAdapter :
        BaseQuickAdapter<Status, BaseViewHolder>(R.layout.item_connect_status) {
        // Reuses the first row still processing when it has the same id, otherwise appends a new row
        fun addStatus(id: Int, description: String) {
            // Only the first row still processing is checked, so with row 0 processing,
            // addStatus(0, text) replaces its text while addStatus(1, text) appends a second row.
            val processing = data.firstOrNull { it.status == Status.PROCESSING }
            if (processing == null || id != processing.id) {
                addData(Status(id, Status.PROCESSING, description))
            } else {
                setStatus(id, Status.PROCESSING, description)
            }
        }

        /**
         * Updates the first row with this id; an id not yet in the list gives index -1, getOrNull
         * returns null and the call does nothing, so setStatus(2, ...) before row 2 is added is
         * ignored.
         */
        fun setStatus(id: Int, status: Int, description: String) {
            val index = data.indexOfFirst { it.id == id }
            data.getOrNull(index)?.let { statusNode ->
                statusNode.status = status
                statusNode.description = description
                notifyItemChanged(index)
            }
        }

        /**
         * PROCESSING shows the spinner and removes the icon; FAILURE, SUCCESS and TIPS hide the
         * spinner and show an icon; INFO removes both.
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
                    holder.getViewOrNull<AppCompatImageView>(R.id.okStatusIv)?.apply {
                        // The tint is cleared because a recycled holder may still carry the
                        // primary-color tint from a SUCCESS row.
                        imageTintList = null
                        setImageResource(R.drawable.ic_fail)
                    }
                }
                Status.SUCCESS -> {
                    holder.setVisible(R.id.statusPb, false)
                    holder.setVisible(R.id.okStatusIv, true)
                    holder.getViewOrNull<AppCompatImageView>(R.id.okStatusIv)?.apply {
                        imageTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                context,
                                R.color.colorPrimary
                            )
                        )
                        setImageResource(R.drawable.ic_success)
                    }
                }
                Status.TIPS ->{
                    holder.setVisible(R.id.statusPb, false)
                    holder.setVisible(R.id.okStatusIv, true)
                    holder.getViewOrNull<AppCompatImageView>(R.id.okStatusIv)?.apply {
                        imageTintList = null
                        setImageResource(R.drawable.ic_svstatus_info)
                    }

                }

                Status.INFO ->{
                    holder.setGone(R.id.statusPb, true)
                    holder.setGone(R.id.okStatusIv, true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dg_save)
        val titleBar = findViewById<TitleBar>(R.id.titleBar)
        setSupportActionBar(titleBar)
        findViewById<RecyclerView>(R.id.statusRv).apply {
            adapter = saveStatusAdapter
        }
        // Obtains the view model scoped to this activity, so it is kept across configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(SaveAndRebootViewModel::class.java)
        val title = intent.getStringExtra("TITLE")
        title?.let { setTitle(it) }
        // A missing extra shows empty text instead of null.
        findViewById<TextView>(R.id.ftTv).text = intent.getStringExtra(SHOW_CONTENT) ?: ""
        // 0xFF is used as the "no operation" default when the extra is absent.
        val fCode = intent.getByteExtra(CMD_FCODE, 0xFF.toByte())
        val cmdContent = intent.getStringExtra(CMD_CONTENT)
        val needSendReboot = intent.getBooleanExtra(NEED_SEND_REBOOT, false)

        // With no operation code, no save starts, no observers are registered and the status list
        // stays empty.
        if (fCode == 0xFF.toByte())
            return
        viewModel?.apply {
            // Row 0 is added before startSave so that the result observers below can find it by
            // id.
            saveStatusAdapter.addStatus(0, getString(R.string.saving))
            startSave(fCode, cmdContent)
            connectStatusListener()
            // Observed with the activity lifecycle, so updates arrive only while the activity is
            // active and stop when it is destroyed.
            saveSuccessLiveData.observe(this@SaveAndRebootActivity) { success ->
                if (true == success) {
                    saveStatusAdapter.setStatus(0, Status.SUCCESS,getString(R.string.common_save_success))
                    if (needSendReboot) {
                        sendReboot()
                        // The hasObservers check keeps a later successful save, for example after
                        // a retry, from registering a second observer that would apply each reboot
                        // result twice.
                        if (!rebootSuccessLiveData.hasObservers()) rebootSuccessLiveData.observe(this@SaveAndRebootActivity) { rebootSuccess ->
                            if (true == rebootSuccess) {
                                saveStatusAdapter.addStatus(1, getString(R.string.sl_waiting_restart))
                            } else {
                                // A reboot failure is shown on row 0, the save row, and the retry
                                // below repeats the whole save with the same code and content.
                                saveStatusAdapter.setStatus(0, Status.FAILURE, getString(R.string.sl_failed_restart_gateway))
                                findViewById<MaterialButton>(R.id.gotItBtn).visibility = VISIBLE
                                findViewById<MaterialButton>(R.id.gotItBtn).text =
                                    getString(R.string.error_retry)
                                findViewById<MaterialButton>(R.id.gotItBtn).setOnClickListener {
                                    // Clears every row so the retry starts again from a single
                                    // processing row 0.
                                    saveStatusAdapter.setList(null)
                                    saveStatusAdapter.addStatus(0, getString(R.string.saving))
                                    findViewById<MaterialButton>(R.id.gotItBtn).visibility = GONE
                                    startSave(fCode, cmdContent)
                                }
                            }
                        }
                    } else {
                        // Without a reboot command, the flow moves straight to row 1 and waits for
                        // the connection status.
                        saveStatusAdapter.addStatus(1, getString(R.string.sl_waiting_restart))
                    }
                } else {
                    saveStatusAdapter.setStatus(0, Status.FAILURE,getString(R.string.common_save_faild))
                    findViewById<MaterialButton>(R.id.gotItBtn).visibility = VISIBLE
                    findViewById<MaterialButton>(R.id.gotItBtn).text = getString(R.string.error_retry)
                    findViewById<MaterialButton>(R.id.gotItBtn).setOnClickListener {
                        saveStatusAdapter.setList(null)
                        saveStatusAdapter.addStatus(0, getString(R.string.saving))
                        findViewById<MaterialButton>(R.id.gotItBtn).visibility = GONE
                        startSave(fCode, cmdContent)
                    }
                }
            }

            // A false value means the gateway restarted and reconnecting began: row 1 turns to
            // success and row 2 is added. A true value means the reconnection is done: row 2 turns
            // to success and row 3 closes the flow.
            connectStatusLiveData.observe(this@SaveAndRebootActivity) { connectSuccess ->
                if (true == connectSuccess) {
                    saveStatusAdapter.setStatus(2, Status.SUCCESS, getString(R.string.sl_success_reconnected))

                    // addStatus creates row 3 as processing, and setStatus then switches it at
                    // once to success so that it shows the check icon.
                    saveStatusAdapter.addStatus(3, getString(R.string.common_execut_success))
                    saveStatusAdapter.setStatus(3, Status.SUCCESS,getString(R.string.common_execut_success))

                    findViewById<MaterialButton>(R.id.gotItBtn).visibility = VISIBLE
                    findViewById<MaterialButton>(R.id.gotItBtn).text = getString(R.string.common_got_it)
                    findViewById<MaterialButton>(R.id.gotItBtn).setOnClickListener {
                        finish()
                    }
                } else {
                    saveStatusAdapter.setStatus(1, Status.SUCCESS,getString(R.string.sl_gateway_restarted))
                    saveStatusAdapter.addStatus(2, getString(R.string.sl_reconnecting))
                }
            }
            // Only a true value acts here; false or null is ignored.
            connectFailLiveData.observe(this@SaveAndRebootActivity) { connectFail ->
                if (true == connectFail) {
                    saveStatusAdapter.setStatus(2, Status.FAILURE,getString(R.string.sl_reconnect_device_failed))
                    findViewById<MaterialButton>(R.id.gotItBtn).visibility = VISIBLE
                    findViewById<MaterialButton>(R.id.gotItBtn).text = getString(R.string.error_retry)
                    findViewById<MaterialButton>(R.id.gotItBtn).setOnClickListener {
                        // This retry keeps the list, so row 2 stays marked as failed until a later
                        // true connection status sets it to success.
                        findViewById<MaterialButton>(R.id.gotItBtn).visibility = GONE
                        reconnect()
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles the up button by closing the activity while still returning the superclass
        // result.
        if (android.R.id.home == item.itemId)
            finish()
        return super.onOptionsItemSelected(item)
    }
}
