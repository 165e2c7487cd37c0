package com.dordatia.operator.presenter

import android.content.Context
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.view.ScanDevicesView

/**
 * Presenter of the device scan entry (the screen only passes the SN on).
 */
class ScanDevicesPresenter(context: Context) : BasePresenter<ScanDevicesView>(context)
