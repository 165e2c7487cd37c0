/*
 * Declares the callbacks, added to MvpView, through which RegisterGroup lists and NewBank beans
 * are handed to the main view.
 */
package com.dordatia.operator.view

import com.dordatia.operator.base.MvpView
import com.dordatia.operator.bean.NewBankDataBean
import com.dordatia.operator.bean.NewBankListBean
import com.dordatia.operator.bean.protocol.RegisterGroup

/**
 * NewBank 主界面的 view 接口
 */
interface NewBankMainView: MvpView {
    fun getList(list: List<RegisterGroup>)
    fun onEditContentBean(bean: NewBankListBean)
    fun onNewBankDataView(bean: NewBankDataBean)
    /**
     * Unlike getList, this callback takes a mutable ArrayList rather than a read-only List.
     */
    fun onCheckSettingList(list: ArrayList<RegisterGroup>)
}
