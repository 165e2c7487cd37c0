package com.dordatia.operator.mvp.linkit

import com.dordatia.operator.mvp.data.Connecter

/**
 * A view model fed with the device replies of a history screen (BaseHistoryListFragment).
 */
interface BaseHistoryListViewModel {
    fun getMainActivity(): Connecter?

    /** The link to send the reads through; null when the host is not a Connecter. */
    fun setMainActivity(mainActivity: Connecter?)

    fun dataResult(lastSendData: ByteArray?, resultData: ByteArray?)

    /** The queue ran empty after a read got no reply. */
    fun timeOut(lastSendData: ByteArray?)
}
