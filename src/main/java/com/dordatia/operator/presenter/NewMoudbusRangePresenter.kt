/*
 * Presenter that checks and saves Modbus address ranges for each protocol. onCheckID tests a
 * proposed start/end range against every interval already held in the config table beans and
 * returns its answer directly. onCheckValueName collects protocol display names for the view.
 * onSaveRange appends the new interval to an existing bean for the same protocol, or else to a
 * protocol config loaded from ProtocolRepository, and then hands the whole list back to the view.
 * The presenter keeps no state of its own.
 */
package com.dordatia.operator.presenter

import android.content.Context

import com.dordatia.operator.base.BasePresenter
import com.dordatia.operator.bean.ConfigTableBean
import com.dordatia.operator.bean.ConfigTableBean.IDL
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository
import com.dordatia.operator.view.NewMoudbusRangeView

class NewMoudbusRangePresenter(context: Context) : BasePresenter<NewMoudbusRangeView>(context) {
    override fun attachView(mvpView: NewMoudbusRangeView) {
        super.attachView(mvpView)
    }

    override fun detachView() {
        super.detachView()
    }

    /**
     * 判断该段地址是否被使用过
     */
    fun onCheckID(startId: Int, endId: Int, configTableBeans: List<ConfigTableBean>): Boolean {
       // Returns true when the new range touches any existing interval, with bounds inclusive.
       // Against an existing 10..20, start 15 hits the first test, 5..10 hits the second through
       // end 10, and 5..25 is caught by the containment test. A range of 21..30 passes all three,
       // giving false. Empty lists also give false.
       for (list in configTableBeans) {
            for (idl in list.idL) {
                if (startId < idl.s) {

                } else {
                    if (startId <= idl.e) {
                        return true
                    }
                }
                if (endId < idl.s) {

                } else {
                    if (endId <= idl.e) {
                        return true
                    }
                }
                //新区间完全包含已有区间
                if (startId <= idl.s && endId >= idl.e) {
                    return true
                }
            }
        }
        return false
    }

    fun onCheckValueName(list: ArrayList<Protocols?>?, isAdd: Boolean, position: Int) {
        val valueNames = ArrayList<String>()
        if (list != null) {
            // Null entries and null displayNames are skipped, so indices in valueNames need not match
            // positions in the input. A null list gives an empty list.
            for (protocol in list) {
                if (protocol == null) {
                    continue
                }
                val valueName = protocol.displayName
                        ?: continue
                valueNames.add(valueName)
            }
        }
        // The isAdd flag and position are passed through unchanged, next to the collected names.
        getMvpView().onCheckValueName(valueNames, isAdd, position)
    }

    /**
     * 保存地址段信息
     */
    fun onSaveRange(mSendConfigTableBean: List<ConfigTableBean>, startID: String, endId: String, protocolNumber: String, isAdd: Boolean) {
        var ishave = false  //判断取消后是否还添加一个新的条目
        // sendList is a new list but holds the same bean objects. Intervals added to matching
        // beans below therefore also appear in what is sent.
        val sendList = ArrayList<ConfigTableBean>()
        sendList.addAll(mSendConfigTableBean)
        if (isAdd) {
            //是否有同一个协议存在多个协议区间,有的话说明是添加区间
            for (list in mSendConfigTableBean) {
                // Every bean whose pId matches gets the interval and its own onEditBean call.
                // startID and endId must parse as integers, or toInt throws.
                if (protocolNumber == list.pId.toString()) {
                    val idl = IDL()
                    idl.s = startID.toInt()
                    idl.e = endId.toInt()
                    list.idL.add(idl)
                    ishave = true
                    getMvpView().onEditBean(list)
                }
            }
        }
        if (!ishave) {
            //新增
            val protocolContent = ProtocolRepository.takeProtocolContent(protocolNumber)
            val list = protocolContent?.config
            if (list != null) {
                val idl = IDL()
                idl.e = endId.toInt()
                idl.s = startID.toInt()
                // A missing interval list is created here, so the first range for a protocol can
                // be stored.
                val idL = list.idL ?: ArrayList()
                idL.add(idl)
                list.idL = idL
                getMvpView().onEditBean(list)
                sendList.add(list)
            }
        }
        getMvpView().onSaveRange(sendList)
    }

}
