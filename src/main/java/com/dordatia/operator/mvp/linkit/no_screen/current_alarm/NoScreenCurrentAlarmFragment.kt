/*
 * Shows the current-alarm screen: a toolbar whose left icon pops back, and a
 * NoScreenCurrentAlarmListFragment placed in its container. While visible it listens for TCP
 * replies through the activity, when that activity is a Connecter. It forwards Modbus data and
 * timeouts to a NoScreenCurrentHistoryViewModel scoped to this fragment, which the list child also
 * fetches from its parent and observes.
 */
package com.dordatia.operator.mvp.linkit.no_screen.current_alarm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders

import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.ui.widget.MyToolBar

class NoScreenCurrentAlarmFragment : BaseSupportFragment() {
    private var viewModel: NoScreenCurrentHistoryViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.noscreen_current_alarm_layout, container, false).also {
            val toolbar = it.findViewById<MyToolBar>(R.id.toolbar)
            toolbar.tvCenter = getString(R.string.lcd_history_alarm_c)
            toolbar.leftText = getString(R.string.common_back)
            toolbar.tvLeftIcon.setOnClickListener { pop() }
            // commitNow runs the transaction at once, so the list child is attached before this
            // view is returned.
            childFragmentManager.beginTransaction()
                    .replace(R.id.container, NoScreenCurrentAlarmListFragment.newInstance())
                    .commitNow()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                NoScreenCurrentAlarmFragment().apply {
                    arguments = Bundle().apply {

                    }
                }
    }

    private val mReceiveDataListener = object : TcpReceiveInterface {
        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {
            viewModel?.dataResult(lastSendCommand, retData)
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String?) {
            // Each timeout drops one queued command; the ViewModel hears of it only once the
            // activity's queue is empty.
            mainActivity?.popCommand()
            if (mainActivity?.isCommandEmpty() == true) {
                viewModel?.timeOut(lastSendCommand)
            }
        }

        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {

        }
    }

    /**
     * Null when detached or when the activity is not a Connecter, which makes every call through
     * it a no-op.
     */
    private val mainActivity: Connecter?
        get() = (activity as? Connecter)

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        mainActivity?.removeReceiveListener(this.mReceiveDataListener)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Leftover queued commands are discarded before this screen starts listening.
        mainActivity?.clearCommndQueue()
        mainActivity?.addReceiveListener(this.mReceiveDataListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(NoScreenCurrentHistoryViewModel::class.java)
        viewModel?.setMainActivity(mainActivity)
    }
}
