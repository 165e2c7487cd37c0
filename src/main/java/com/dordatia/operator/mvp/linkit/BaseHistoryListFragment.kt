/*
 * Shows two tabs of history pages in a ViewPager2 under a toolbar with a back button. The subclass
 * supplies the title, tab labels, page fragments and view model. While visible, the fragment
 * clears the host activity's command queue and registers a listener; Modbus replies are passed to
 * the view model's dataResult. On a command timeout, the command is popped and a timeout is
 * reported only if the queue is then empty. The listener is removed when the fragment turns
 * invisible, and the activity is used only if it implements Connecter.
 */
package com.dordatia.operator.mvp.linkit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.Connecter
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface
import com.dordatia.operator.ui.widget.MyToolBar
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.tabs.TabLayoutMediator

import me.yokeyword.fragmentation.SupportFragment

abstract class BaseHistoryListFragment : SupportFragment(), Tips by TipsDelegate() {
    private var viewModel:BaseHistoryListViewModel? = null
    private var bankHistoryViewPager: ViewPager2? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.bank_history_activity, container, false)
        view.findViewById<MyToolBar>(R.id.toolbar).apply {
            setTvCenter(this@BaseHistoryListFragment.getTitle())
            setLeftText(getString(R.string.common_back))
            tvLeftIcon.setOnClickListener {
                pop()
            }
        }
        bankHistoryViewPager = view.findViewById(R.id.bankHistoryViewPager)
        val historyViewPagerAdapter = HistoryViewPagerAdapter(this,getFragment)
        bankHistoryViewPager?.adapter = historyViewPagerAdapter
        TabLayoutMediator(
            view.findViewById(R.id.tabLayout),
            bankHistoryViewPager ?: return view,
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text = getTabText(position)
            }).attach()
        return view
    }

    abstract val getFragment: (position: Int) -> Fragment

    abstract fun getTitle() : String

    abstract fun getTabText(position: Int) : String

    private fun getMainActivity(): Connecter? {
        return activity as? Connecter
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Removing the listener here stops replies from reaching this screen's view model while
        // another screen is shown.
        getMainActivity()?.removeReceiveListener(mReceiveDataListener)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        getMainActivity()?.clearCommndQueue()
        getMainActivity()?.addReceiveListener(mReceiveDataListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = getViewModel()
        // The view model receives the activity as a Connecter, or null when the host does not
        // implement it.
        viewModel?.setMainActivity(getMainActivity())
    }

    abstract fun getViewModel() : BaseHistoryListViewModel?

    private val mReceiveDataListener = object : TcpReceiveInterface {
        override fun receiveModbus(lastSendCommand: ByteArray, retData: ByteArray) {
            viewModel?.dataResult(lastSendCommand, retData)
        }

        // Agent replies are ignored by this screen.
        override fun receiveAgent(lastSendCommand: ByteArray, retData: ByteArray) {
        }

        override fun commandTimeOut(lastSendCommand: ByteArray, errStr: String?) {
            getMainActivity()?.popCommand()
            // Timeouts are forwarded only after the last queued command is popped, so a batch of
            // timed-out commands produces one timeOut call.
            if(getMainActivity()?.isCommandEmpty() == true)
                viewModel?.timeOut(lastSendCommand)
        }
    }

    class HistoryViewPagerAdapter(fragment: Fragment,val getFragment: (position: Int) -> Fragment) : FragmentStateAdapter(fragment) {

        override fun getItemCount(): Int {
            // The count is fixed at 2, so getFragment and getTabText are only asked for positions
            // 0 and 1.
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return getFragment(position)
        }
    }
}
