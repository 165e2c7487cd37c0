package com.dordatia.operator.presenter

import android.content.Context
import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.view.NewConfigInternetSettingsView

/**
 * Presenter of the internet channel screen. The screen sends its own commands; this keeps the view attached.
 */
class NewConfigInternetSettingsPresenter(context: Context) : BasePresenter<NewConfigInternetSettingsView>(context)
