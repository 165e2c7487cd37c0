/*
 * Shows the progress of a data sync and reacts to its outcome. Views are built in onCreateView;
 * onActivityCreated then takes the view model, starts a sync there if none has started, and
 * observes three LiveData streams: progress text updates the label, completion shows a success
 * toast, stores the time and hides the bar, and a network failure shows a toast and closes the
 * activity. Coroutines use the MainScope the class delegates to, which is cancelled in onDestroy.
 */
package com.dordatia.operator.mvp.sync_data

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.ui.widget.MyTextView
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SyncDataFragment : Fragment(), CoroutineScope by MainScope(), Tips by TipsDelegate() {

    companion object {
        fun newInstance() = SyncDataFragment()
    }

    private var viewModel: SyncDataViewModel? = null

    private var progressTV: TextView? = null
    private var progressBar: ProgressBar? = null
    private var tipsTv: MyTextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sync_data_fragment, container, false)
        view.findViewById<ImageView>(R.id.backTV).setOnClickListener {
            activity?.finish()
        }
        progressTV = view.findViewById(R.id.progressTV)
        // Shown until the first progress value arrives.
        progressTV?.text = "0%"
        progressBar = view.findViewById(R.id.progressBar)
        tipsTv = view.findViewById(R.id.tipsTv)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same view model and its sync state survive a
        // configuration change; a sync starts only in a view model that has not started one.
        viewModel = ViewModelProviders.of(this).get(SyncDataViewModel::class.java).apply {
            if (downloadJob == null) obsoleteLocalProtocolAndSyncData()
            // Observers are bound to viewLifecycleOwner, so they are removed when the view is
            // destroyed and not stacked when it is rebuilt.
            process.observe(viewLifecycleOwner, Observer {
                // A null emission is ignored and leaves the last text shown.
                if (it != null) {
                    progressTV?.text = it
                }
            })
            downloadEnd.observe(viewLifecycleOwner, Observer {
                // With no attached context the toast and timestamp are skipped, but the progress
                // bar is still hidden.
                context?.let { context ->
                    context.showTipsByToast(
                        context.getString(R.string.model_sync_success),
                        0,
                        R.drawable.ic_success_1
                    )
                    // Saves the completion time in milliseconds under UPDATE_TIME; it is written
                    // only on this success path.
                    context.getSharedPreferences(SharedPrefUtil.SHARE_NAM, Context.MODE_PRIVATE).edit()
                        .putLong(Constants.UPDATE_TIME, System.currentTimeMillis()).apply()
                }
                progressBar?.visibility = View.GONE
            })
            netFailed.observe(viewLifecycleOwner, Observer {
                context?.let {
                    it.showTipsByToast(getString(R.string.network_unavailable), 0)
                }
                // runs in the view model's scope, then leaves the page on the main thread
                launch(Dispatchers.IO) {
                    // Finishing the activity has to happen on the main thread, hence the switch
                    // back from IO.
                    withContext(Dispatchers.Main) {
                        this@SyncDataFragment.activity?.finish()
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the delegated MainScope so coroutines started through it stop with the fragment.
        cancel()
    }

}
