/*
 * Shows a connection-lost banner or dialog for a lifecycle owner, choosing what to show from the
 * current data sources on each resume. With a NetworkInvRepository it is a banner that follows the
 * device network and opens wireless settings on tap. With a WiFiConnector it shows a modal dialog
 * whose quit button and cancel both finish all activities. Otherwise it is a banner driven by
 * HardwareDataSource's disconnected callback that opens ReconnectDevActivity on tap. onResume
 * registers listeners and onPause removes them, and the disconnectedNoCallback flag lets callers
 * suspend that pairing through the two public methods.
 */
package com.dordatia.operator.smart_link.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.NetworkUtils
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.smart_link.data.connector.WiFiConnector
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository
import com.dordatia.operator.smart_link.data.repository.inv_repository.NetworkInvRepository
import com.dordatia.operator.smart_link.ui.connect_dev.ReconnectDevActivity

/**
 * The ON_* annotated callbacks run only after this view is added as an observer to a Lifecycle;
 * the annotations alone do not call them.
 */
class ConnectStatusLayout : ConstraintLayout, LifecycleObserver {
    /**
     * The only child, holding the banner message; every constructor adds it through init().
     */
    private val textView = TextView(context)

    private var cupertinoDialog: CupertinoDialog? = null
    private var disconnectedListener: ((Boolean) -> Unit)? = null

    /**
     * While true, onResume returns at once, so a resume cannot re-register listeners after
     * unregisterDisconnectedListener; only registerDisconnectedListener clears it.
     */
    private var disconnectedNoCallback = false

    /**
     * Used only in the NetworkInvRepository branch: the banner shows while the network is down and
     * hides once any network type connects.
     */
    private val onNetworkStatusChangedListener =
        object : NetworkUtils.OnNetworkStatusChangedListener {
            override fun onDisconnected() {
                visibility = View.VISIBLE
            }

            override fun onConnected(networkType: NetworkUtils.NetworkType?) {
                visibility = View.GONE
            }
        }

    constructor(context: Context) : super(context) { init() }

    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : super(context, attrs) { init() }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
    ) : super(context, attrs, defStyleAttr) { init() }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int,
    ) : super(context, attrs, defStyleAttr, defStyleRes) { init() }

    private fun init() {
        textView.setTextColor(Color.WHITE)
        addView(textView)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        if (disconnectedNoCallback) return

        // The mode is chosen again on every resume, so a change of repository or connector takes
        // effect on the next resume.
        if (InvRepository.repository is NetworkInvRepository) {
            setOnClickListener {
                NetworkUtils.openWirelessSettings()
            }

            textView.text = context.getString(R.string.connect_exception)

            // Sets the starting state before registering, because the listener reports only later
            // changes.
            visibility = if (NetworkUtils.isConnected()) View.GONE else VISIBLE
            NetworkUtils.registerNetworkStatusChangedListener(onNetworkStatusChangedListener)
        }
        else {
            if (HardwareDataSource.connector is WiFiConnector) {
                // A null connectStatus and a false one both count as disconnected, so the dialog
                // appears at once on resume.
                if (HardwareDataSource.connector?.connectStatus != true)
                    wifiShowDialog()

                // True means disconnected, matching the other branch, which maps true to VISIBLE;
                // false is ignored, so reconnecting does not close an open dialog.
                val disconnectedListener: (Boolean) -> Unit = {
                    if (it) {
                        wifiShowDialog()
                    }
                }

                // onPause unregisters but keeps the field, so the old listener is removed again
                // before it is replaced; repeated resumes never leave two of this view's listeners
                // registered.
                this.disconnectedListener?.also {
                    HardwareDataSource.unregisterDisconnectedListener(it)
                }

                this.disconnectedListener = disconnectedListener
                HardwareDataSource.registerDisconnectedListener(disconnectedListener)
            }
            else {
                setOnClickListener {
                    context.startActivity(
                        Intent(
                            context,
                            ReconnectDevActivity::class.java
                        )
                    )
                }

                textView.text = context.getString(R.string.sl_reconnect_tips)

                // Example: with no connector, null == true is false, so the banner shows.
                visibility = if (HardwareDataSource.connector?.connectStatus == true) GONE else VISIBLE

                val disconnectedListener: (Boolean) -> Unit = {
                    visibility = if (it) VISIBLE else GONE
                }

                this.disconnectedListener?.also {
                    HardwareDataSource.unregisterDisconnectedListener(it)
                }

                this.disconnectedListener = disconnectedListener
                HardwareDataSource.registerDisconnectedListener(disconnectedListener)
            }
        }
    }

    private fun wifiShowDialog() {
        // A context that does not resolve to an Activity yields null, and then no dialog appears.
        val activity = ActivityUtils.getActivityByContext(context)
        if (activity != null) {
            // Dismissing the previous dialog keeps repeated disconnects from stacking dialogs.
            cupertinoDialog?.dismiss()
            cupertinoDialog = CupertinoDialog(activity).apply {
                // Outside touches are ignored; a cancel, such as the back key, is routed to the
                // cancel listener, which quits like the button.
                setCanceledOnTouchOutside(false)
                setIconResource(R.drawable.ic_link_setting_quit)
                setMessage(activity.getString(R.string.common_disconnected))
                setLeftButton(activity.getString(R.string.common_quit)) { _ ->
                    ActivityUtils.finishAllActivities()
                }
                setOnCancelListener { _ ->
                    ActivityUtils.finishAllActivities()
                }
            }
            cupertinoDialog?.show()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Both kinds of listener are removed, whichever branch onResume took.
        NetworkUtils.unregisterNetworkStatusChangedListener(onNetworkStatusChangedListener)

        disconnectedListener?.also {
            HardwareDataSource.unregisterDisconnectedListener(it)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Only the dialog is released here; onPause has already run before ON_DESTROY and removed
        // the listeners.
        cupertinoDialog?.dismiss()
    }

    /**
     * Stops callbacks and keeps them stopped across later resumes until
     * registerDisconnectedListener is called.
     */
    fun unregisterDisconnectedListener() {
        disconnectedNoCallback = true
        onPause()
    }

    /**
     * Clears the flag and then resumes, so the state is checked and the listeners are attached
     * again at once.
     */
    fun registerDisconnectedListener() {
        disconnectedNoCallback = false
        onResume()
    }
}
