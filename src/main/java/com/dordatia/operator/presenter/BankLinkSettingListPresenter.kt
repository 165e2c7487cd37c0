package com.dordatia.operator.presenter

import android.content.Context
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.view.BankLinkSettingListView

/**
 * Presenter of the battery-bank register group grid (the groups come with the screen).
 */
class BankLinkSettingListPresenter(context: Context) : BasePresenter<BankLinkSettingListView>(context)
