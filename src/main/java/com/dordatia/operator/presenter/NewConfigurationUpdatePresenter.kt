/*
 * Reads the connected gateway's info map, picks the hardware model by its PORTAL value and looks
 * up stored firmware for that model. It tries the last firmware recorded for the model first, then
 * the list entry with the greatest uploadAt. The view gets the firmware, its local path (empty
 * when unset) and the gateway's own model, or a no_firmware toast.
 */
package com.dordatia.operator.presenter

import android.content.Context
import android.text.TextUtils
import com.dordatia.operator.R
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository
import com.dordatia.operator.util.linkitanalysis.Analysis
import com.dordatia.operator.view.NewConfigurationUpdateView

/**
 * Finds the latest downloaded firmware for the connected gateway.
 */
class NewConfigurationUpdatePresenter(context: Context) :
    BasePresenter<NewConfigurationUpdateView>(context) {

    /**
     * Same portal rule as the firmware list: anything but "G3.5" looks for "CPS-FG4E-US",
     * otherwise the gateway's own model.
     */
    fun onCheckFirmwareInfo() {
        val info = Analysis.getInstance().infoList
        val model = info["Model"]
        // A null or empty PORTAL also differs from "G3.5", so only exactly "G3.5" uses the
        // gateway's model, which may be null when the map has no "Model".
        val hardwareModel = if (TextUtils.isEmpty(info["PORTAL"]) || info["PORTAL"] != "G3.5") {
            "CPS-FG4E-US"
        } else {
            model
        }
        // For example, with PORTAL "G3", both lookups use "CPS-FG4E-US".
        val firmware = FirmwareRepository.takeLastFirmwareInfoByHardwareModel(hardwareModel)
            ?: FirmwareRepository.takeFirmwareInfoListByHardwareModel(hardwareModel)
                ?.maxByOrNull { it.uploadAt ?: "" }
        if (!isViewAttached()) return
        if (firmware == null) {
            getMvpView().showToast(context.getString(R.string.no_firmware))
            return
        }
        // The gateway's own model is passed even when the lookup used the fixed model.
        getMvpView().onCheckFirmwareInfo(firmware, firmware.localPath ?: "", model)
    }
}
