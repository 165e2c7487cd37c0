package com.dordatia.operator.presenter

import android.content.Context
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.view.NewInverterSettingModeListView

/**
 * Presenter of the remote inverter mode groups (the screen lists the groups it was given).
 */
class NewInverterSettingModeListPresenter(context: Context) : BasePresenter<NewInverterSettingModeListView>(context)
