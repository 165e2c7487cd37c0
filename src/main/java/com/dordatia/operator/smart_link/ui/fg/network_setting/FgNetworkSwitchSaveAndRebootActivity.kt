/*
 * Runs a save-then-reboot sequence for a network setting and shows each stage as a row in a status
 * list. onCreate reads the command, display text and reboot flag from the launching intent, then
 * startSave asks the view model to save; on success it may ask for a reboot, and after a
 * successful reboot detectingSubmodule waits for a detection result while showing a countdown.
 * SaveStatusListAdapter keys rows by id 0 (save), 1 (reboot) and 2 (detection). Save and reboot
 * failures show gotItBtn as a retry that reruns startSave, while a detection failure retries only
 * detection.
 */
package com.dordatia.operator.smart_link.ui.fg.network_setting

import android.app.Activity
import android.content.res.ColorStateList
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View.GONE
import android.view.View.VISIBLE

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity
import com.dordatia.operator.smart_link.ui.connect_dev.Status

import kotlinx.android.synthetic.main.activity_dg_save.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FgNetworkSwitchSaveAndRebootActivity:KeepScreenOnActivity() {

    /**
     * Assigned in onCreate before startSave runs, so every later use finds it set.
     */
    private lateinit var viewModel:FgNetworkSwitchSaveAndRebootViewModel

    private val saveStatusAdapter = SaveStatusListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dg_save)

        setSupportActionBar(titleBar)

        statusRv.adapter = saveStatusAdapter

        viewModel = ViewModelProvider(this).get(FgNetworkSwitchSaveAndRebootViewModel::class.java)

        // getIntent always puts this extra, and its default is an empty string rather than null,
        // so a caller that gives no title gets an empty title.
        intent.getStringExtra("TITLE")?.let {
            titleBar.setTitle(it)
        }

        ftTv.text = intent.getStringExtra(SHOW_CONTENT)?:""
        val cmdContent = intent.getStringExtra(CMD_CONTENT)
        // Defaults to false when the extra is missing, while getIntent defaults it to true.
        val needReboot = intent.getBooleanExtra(NEED_SEND_REBOOT,false)
        startSave(cmdContent,needReboot)
        // True adds row 1 as waiting for restart. False marks the save row 0 with the
        // reboot-failure text and offers a retry that reruns the whole save.
        viewModel.sendRebootOkLiveData.observe(this){
            if(it == true){
                saveStatusAdapter.addStatus(1, getString(R.string.sl_waiting_restart))
            }else{
                saveStatusAdapter.setStatus(0,Status.FAILURE,getString(R.string.sl_failed_restart_gateway))

                gotItBtn.visibility = VISIBLE
                gotItBtn.text = getString(R.string.error_retry)
                gotItBtn.setOnClickListener {
                    gotItBtn.visibility = GONE
                    startSave(cmdContent,needReboot)
                }
            }
        }

    }


    private fun startSave(cmdContent:String?,needReboot:Boolean){

        lifecycleScope.launchWhenCreated {
            // Clears all rows so a retry starts again from row 0 and reuses ids 0 to 2 without
            // leaving stale rows.
            saveStatusAdapter.setList(null)
            saveStatusAdapter.addStatus(0,getString(R.string.saving))

            viewModel.startSave(cmdContent).observe(this@FgNetworkSwitchSaveAndRebootActivity){
                if(it == true){
                    saveStatusAdapter.setStatus(0,Status.SUCCESS,getString(R.string.common_save_success))

                    // When no reboot is requested, only a waiting-for-restart row 1 is added and
                    // nothing is sent.
                    if(needReboot){

                        lifecycleScope.launchWhenCreated {

                            // Only a result of true counts as success; anything else falls into
                            // the failure branch.
                            viewModel.sendReboot().observe(this@FgNetworkSwitchSaveAndRebootActivity){ result->
                                if(result == true){

                                    saveStatusAdapter.setStatus(1,Status.SUCCESS,getString(
                                        R.string.sl_gateway_restarted))

                                    detectingSubmodule()
                                }else{
                                    saveStatusAdapter.setStatus(1,Status.FAILURE,getString(R.string.sl_failed_restart_gateway))

                                    gotItBtn.visibility = VISIBLE
                                    gotItBtn.text = getString(R.string.error_retry)
                                    gotItBtn.setOnClickListener {
                                        gotItBtn.visibility = GONE
                                        // Retrying a failed reboot reruns the save first, not just
                                        // the reboot.
                                        startSave(cmdContent,needReboot)
                                    }
                                }
                            }

                        }
                    }else{
                        saveStatusAdapter.addStatus(1, getString(R.string.sl_waiting_restart))
                    }

                }else{
                    saveStatusAdapter.setStatus(0,Status.FAILURE,getString(R.string.common_save_faild))
                    gotItBtn.visibility = VISIBLE
                    gotItBtn.text = getString(R.string.error_retry)
                    gotItBtn.setOnClickListener {
                        gotItBtn.visibility = GONE
                        startSave(cmdContent,needReboot)
                    }
                }
            }
        }
    }

    private fun detectingSubmodule(){

        // On a retry, row 2 already exists, so it is reset to PROCESSING instead of being added a
        // second time.
        if(saveStatusAdapter.data.any { it.id == 2 }){
            saveStatusAdapter.setStatus(2,Status.PROCESSING,getString(R.string.cm_detecting_submodule))
        }else{
            saveStatusAdapter.addStatus(2,getString(R.string.cm_detecting_submodule))
        }
        lifecycleScope.launchWhenCreated {
            // Shows a seconds countdown from 60 to 0 until the detection result arrives
            val countDownJob:Job = launch {
                // Worked timing: the first update comes after 1 s and shows 60, then one update
                // per second down to 0, so there are 61 updates and the loop stops at about 61 s
                // if no result has arrived.
                var countDown = 60
                delay(1000)
                while (isActive){

                    saveStatusAdapter.setStatus(2,Status.PROCESSING,"${getString(R.string.cm_detecting_submodule)}(${countDown})")

                    // The check comes after the update, so "(0)" is shown before the loop ends;
                    // the row stays PROCESSING afterwards.
                    if(countDown<=0){
                        break
                    }
                    countDown--

                    delay(1000)
                }
            }

            viewModel.detectingSubmodule().observe(this@FgNetworkSwitchSaveAndRebootActivity){
                // Cancelling first keeps a pending countdown tick from overwriting the result text
                // set below.
                countDownJob.cancel()
                if(it == true){
                    saveStatusAdapter.setStatus(2,Status.SUCCESS,getString(
                        R.string.cm_switch_success))

                    gotItBtn.visibility = VISIBLE
                    gotItBtn.text = getString(R.string.common_got_it)
                    gotItBtn.setOnClickListener {
                        finish()
                    }
                }else{
                    saveStatusAdapter.setStatus(2,Status.FAILURE,getString(R.string.cm_switch_fail))
                    gotItBtn.visibility = VISIBLE
                    gotItBtn.text = getString(R.string.error_retry)
                    gotItBtn.setOnClickListener {
                        gotItBtn.visibility = GONE
                        detectingSubmodule()
                    }
                }
            }
        }
    }

    /**
     * The toolbar up arrow closes the screen; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rows are Status objects changed in place by setStatus, so the list is updated without
     * replacing items.
     */
    class SaveStatusListAdapter:
        BaseQuickAdapter<Status, BaseViewHolder>
        (R.layout.item_connect_status) {

        /**
         * If the first PROCESSING row has this id, its text is updated instead of adding a
         * duplicate. Example: with row 0 processing, addStatus(0, ...) rewrites row 0, but
         * addStatus(1, ...) appends a new row. A matching id on a row that is not processing still
         * appends.
         */
        fun addStatus(id:Int, description: String){
            val processingStatus = data.find { it.status == Status.PROCESSING }
            if(processingStatus != null && id ==processingStatus.id){
                setStatus(id,Status.PROCESSING,description)
            }else{
                addData(Status(id,Status.PROCESSING,description))
            }

        }

        /**
         * An unknown id gives index -1 from indexOfFirst, getOrNull returns null, and the call
         * does nothing.
         */
        fun setStatus(id:Int, status:Int, description:String){
            data.indexOfFirst {
                it.id == id
            }.let {
                val currentData = data.getOrNull(it)
                if(currentData != null){
                    currentData.status = status
                    currentData.description = description
                    notifyItemChanged(it)
                }
            }
        }

        /**
         * Maps the row status to the progress spinner and result icon. Every branch sets both
         * views, because recycled holders keep what the previous row set.
         */
        override fun convert(holder: BaseViewHolder, item: Status) {
            holder.setText(R.id.descriptionTv,item.description)
            when(item.status){
                Status.PROCESSING->{
                    holder.setVisible(R.id.statusPb,true)
                    holder.setGone(R.id.okStatusIv,true)
                }

                Status.FAILURE->{
                    holder.setVisible(R.id.statusPb,false)
                    holder.setVisible(R.id.okStatusIv,true)
                    holder.getViewOrNull<AppCompatImageView>(R.id.okStatusIv)?.run {
                        // The tint is cleared so the primary-colour tint from a SUCCESS row does
                        // not carry over onto the fail icon.
                        imageTintList = null
                        setImageResource(R.drawable.ic_fail)

                    }
                }

                Status.SUCCESS->{
                    holder.setVisible(R.id.statusPb,false)
                    holder.setVisible(R.id.okStatusIv,true)
                    holder.getViewOrNull<AppCompatImageView>(R.id.okStatusIv)?.run {
                        // Success icons are tinted with the app's primary colour.
                        imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context,R.color.colorPrimary))
                        setImageResource(R.drawable.ic_success)
                    }
                }

                Status.TIPS->{
                    holder.setVisible(R.id.statusPb,false)
                    holder.setVisible(R.id.okStatusIv,true)
                    holder.getViewOrNull<AppCompatImageView>(R.id.okStatusIv)?.run {
                        imageTintList = null
                        setImageResource(R.drawable.ic_svstatus_info)

                    }
                }
                // INFO rows show text only, with both the spinner and the icon gone.
                Status.INFO->{
                    holder.setGone(R.id.statusPb,true)
                    holder.setGone(R.id.okStatusIv,true)

                }
            }
        }
    }

    companion object {
        /**
         * Private, so callers can only supply the command through getIntent.
         */
        private const val CMD_CONTENT = "CMD_CONTENT"
        const val SHOW_CONTENT = "SHOW_CONTENT"
        const val NEED_SEND_REBOOT = "NEED_SEND_REBOOT"

        /**
         * Builds the launch intent with every extra key that onCreate reads. needSendReboot
         * defaults to true, so a reboot is sent unless the caller opts out.
         */
        fun getIntent(
            activity: Activity,
            saveCmd:String,
            title:String = "",
            showContent:String = "",
            needSendReboot: Boolean = true
        ):Intent
        {
            return Intent(activity, FgNetworkSwitchSaveAndRebootActivity::class.java).apply {
                putExtra(CMD_CONTENT,saveCmd)
                putExtra("TITLE",title)
                putExtra(SHOW_CONTENT,showContent)
                putExtra(NEED_SEND_REBOOT,needSendReboot)
            }
        }
    }
}
