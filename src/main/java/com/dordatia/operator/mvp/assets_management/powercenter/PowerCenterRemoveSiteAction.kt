/*
 * Dialog callback that asks the activity's view model to remove the site whose id is held in the
 * activity's manageBean.
 */
package com.dordatia.operator.mvp.assets_management.powercenter

import com.dordatia.operator.cupertino.CupertinoDialog

internal class PowerCenterRemoveSiteAction(private val activity: PowerCenterActivity) : Function1<CupertinoDialog, Unit> {
    override fun invoke(it: CupertinoDialog) {
        activity.powerCenterViewModel.removeSite(activity.manageBean.id)
    }

}
