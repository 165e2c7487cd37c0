package com.dordatia.operator.presenter

import android.content.Context
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.view.NewConfigInternetSettingWifiView

/**
 * Presenter of the gateway Wi-Fi client screen. The screen sends its own set commands; this keeps the view attached.
 */
class NewConfigInternetSettingWifiPresenter(context: Context) : BasePresenter<NewConfigInternetSettingWifiView>(context)
