/*
 * Sends a broadcast firmware-upgrade task for one device, then follows its progress and publishes
 * a log list plus a final success or error. addBroadcastUpgradeTask posts the task through
 * RemoteRepository and passes the returned id to getProgress. Each progress reply rebuilds the
 * shared upgradeLogList and publishes it. A finished upgrade then ends in upgradeSuccess or an
 * error message; an unfinished one hands the id to fetchUpgradeProgress on the IO dispatcher.
 * Coroutines launched here are cancelled in onCleared.
 */
package com.dordatia.operator.mvp.firmware_online_upgrade

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dordatia.operator.R
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.mvp.data.repository.remote_repository.RemoteRepository
import com.dordatia.operator.mvp.firmware_online_upgrade.bean.OnlineUpgradeTaskBean
import com.dordatia.operator.mvp.firmware_online_upgrade.bean.UpgradeLog
import com.dordatia.operator.mvp.firmware_online_upgrade.bean.UpgradeTaskProgressBean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class UpgradeStatusViewModel : BaseViewModel() {
    private val progress = MutableLiveData<Collection<UpgradeLog>>()
    private val upgradeSuccess = MutableLiveData<UpgradeTaskProgressBean>()
    /**
     * One list is reused for every reply, and progress is given this same instance each time
     * rather than a copy.
     */
    private val upgradeLogList: MutableList<UpgradeLog> = ArrayList(8)

    val progressLiveData: LiveData<Collection<UpgradeLog>> get() = progress
    fun getUpgradeSuccess(): LiveData<UpgradeTaskProgressBean> = upgradeSuccess

    private var taskSent = false

    fun addBroadcastUpgradeTask(
        deviceId: String?,
        deviceType: Int?,
        module: String?,
        templateId: String?,
        reservation: Boolean?,
        model: String?,
        firmwareVersion: String?
    ) {
        // A restored screen keeps this view model, so the task is sent only once.
        if (taskSent) return
        // The flag is set before the argument checks, so a call that stops early on a null
        // argument still counts as sent.
        taskSent = true
        (deviceId ?: return).let {
            RemoteRepository.addBroadcastUpgradeTask(
                OnlineUpgradeTaskBean(
                    deviceId,
                    deviceType ?: return,
                    firmwareVersion ?: return,
                    model ?: return,
                    module ?: return,
                    reservation ?: return,
                    templateId ?: return
                ),
                { getProgress(it) },
                postError
            )
        }
    }

    fun getProgress(id: String) {
        RemoteRepository.getUpgradeTaskProgress(id, { it ->
            upgradeLogList.clear()
            // With no logs, a single entry is made from the top-level fields, using the Chinese or
            // English step texts and the local time.
            if (it.upgradeLogs.isNullOrEmpty()) {
                if (CommonUtil.languageIsChinese()) {
                    upgradeLogList.add(
                        UpgradeLog(
                            it.downloadProcess,
                            it.upgradeStatus,
                            it.upgradeStep,
                            it.upgradeStepDesc,
                            System.currentTimeMillis()
                        )
                    )
                } else {
                    upgradeLogList.add(
                        UpgradeLog(
                            it.downloadProcess,
                            it.upgradeStatus,
                            it.upgradeStepEn,
                            it.upgradeStepDescEn,
                            System.currentTimeMillis()
                        )
                    )
                }
            } else {
                // Logs compare equal by step, so a repeated step replaces the last entry
                for (log in it.upgradeLogs) {
                    // Only neighbouring repeats collapse: steps A, A, B give [second A, B], while
                    // A, B, A keep all three entries.
                    if (log == upgradeLogList.lastOrNull())
                        upgradeLogList[upgradeLogList.lastIndex] = log
                    else
                        upgradeLogList.add(log)
                }
            }
            progress.value = upgradeLogList

            // Only an explicit true ends tracking; false or null keeps following the task.
            if (it.upgraded == true) {
                if (it.upgradeSuccess == true) {
                    upgradeSuccess.value = it
                } else {
                    // The message is the last log's status, or the step description in the current
                    // language when there are no logs; a null or blank message falls back to the
                    // generic failure string.
                    val msg = (if (it.upgradeLogs.isNullOrEmpty()) {
                        if ((CommonUtil.languageIsChinese())) it.upgradeStepDesc else it.upgradeStepDescEn
                    } else it.upgradeLogs.lastOrNull()?.status)

                    if (msg?.isNotBlank() == true) {
                        postError2(msg)
                    } else {
                        postErrorStringRes2(R.string.common_firmware_upgrade_fail)
                    }
                }
            } else {
                launch(Dispatchers.IO) {
                    fetchUpgradeProgress(
                        this@UpgradeStatusViewModel,
                        id
                    )
                }
            }
        }, postError)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels this view model's coroutine scope, so a pending progress job stops once the
        // screen is gone for good.
        cancel()
    }
}
