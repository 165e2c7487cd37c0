/*
 * Shows a PV site's profile: name, address, dates, capacity, price, description and picture. It
 * shares PvSiteDetailViewModel with its activity and loads page 1 of the site on open, on pull to
 * refresh and on each sendLiveData bump. A reply or either error signal ends the spinner.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.dordatia.operator.R

/**
 * A page of the PV site details: loads the site into the activity's view model and shows its
 * profile and picture. Pull to refresh, and an edit elsewhere, load it again.
 */
class PvSiteFleetFragment : Fragment() {

    private var viewModel: PvSiteDetailViewModel? = null
    private var refreshLayout: SwipeRefreshLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pv_site_fleet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a site id the page stays empty, and nothing is loaded or observed.
        val siteId = arguments?.getString(SITE_ID) ?: return
        // The name from the arguments shows until the first reply replaces it.
        view.findViewById<TextView>(R.id.siteNameTv).text = arguments?.getString(SITE_NAME) ?: ""
        refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            setOnRefreshListener { viewModel?.getSite(siteId, 1) }
        }
        // The model is scoped to the activity, so the activity and every page share one instance;
        // the reply of any getSite call reaches this observer.
        viewModel = ViewModelProviders.of(activity ?: return).get(PvSiteDetailViewModel::class.java).apply {
            siteLiveData.observe(viewLifecycleOwner) { details ->
                refreshLayout?.isRefreshing = false
                // A reply without siteInfo only stops the spinner and keeps the texts already
                // shown.
                val info = details?.siteInfo ?: return@observe
                view.findViewById<TextView>(R.id.siteNameTv).text = info.name ?: ""
                view.findViewById<TextView>(R.id.addressTv).text = info.address ?: ""
                view.findViewById<TextView>(R.id.launchedTv).text = info.createdAtStr ?: ""
                view.findViewById<TextView>(R.id.timeZoneTv).text = info.timeZone ?: ""
                // e.g. 5.2 gives "5.2 kWp"; a missing capacity gives an empty text.
                view.findViewById<TextView>(R.id.capacityTv).text =
                    info.installedCapacity?.let { "$it kWp" } ?: ""
                // e.g. price 0.15 with currency USD gives "0.15 USD/kWh"; with no currency it
                // gives "0.15 /kWh".
                view.findViewById<TextView>(R.id.priceTv).text =
                    info.electricityPrice?.let { "$it ${info.currencyUnit ?: ""}/kWh" } ?: ""
                view.findViewById<TextView>(R.id.descriptionTv).text = info.config?.description ?: ""
                // A blank or missing picture leaves the image view as it was.
                info.config?.picture?.takeIf { it.isNotBlank() }?.let {
                    Glide.with(this@PvSiteFleetFragment).load(it).into(view.findViewById<ImageView>(R.id.pictureIv))
                }
            }
            // LiveData passes a value set before this observer attached as soon as it attaches, so
            // an earlier bump also triggers a load.
            sendLiveData.observe(viewLifecycleOwner) { getSite(siteId, 1) }
            // Errors reach the activity's observers; they only end the spinner here.
            error_2.observe(viewLifecycleOwner) { refreshLayout?.isRefreshing = false }
            errorStringRes_2.observe(viewLifecycleOwner) { refreshLayout?.isRefreshing = false }
        }
        refreshLayout?.isRefreshing = true
        viewModel?.getSite(siteId, 1)
    }

    companion object {
        private const val SITE_ID = "SITE_ID"
        private const val SITE_NAME = "SITE_NAME"

        /**
         * siteName may be null, and the page then starts with an empty name.
         */
        fun newInstance(siteId: String, siteName: String?) = PvSiteFleetFragment().apply {
            arguments = Bundle().apply {
                putString(SITE_ID, siteId)
                putString(SITE_NAME, siteName)
            }
        }
    }
}
