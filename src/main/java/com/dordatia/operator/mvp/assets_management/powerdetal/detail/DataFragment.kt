/*
 * Shows a power asset's site details and opens the site settings screen. It shares a
 * PowerDetalViewModel with its parent fragment, so it must be hosted as a child fragment. The
 * model is fetched in onCreateView and observed in onViewCreated, which refills five text rows
 * whenever the LiveData value changes. The manager button hands the site held statically by
 * PowerDetalActivity to SiteSettingAssetActivity.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dordatia.operator.R
import com.dordatia.operator.mvp.assets_management.powerdetal.PowerDetalActivity
import com.dordatia.operator.mvp.assets_management.powerdetal.SiteSettingAssetActivity
import com.dordatia.operator.util.Constants
import com.google.android.material.button.MaterialButton
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class DataFragment : Fragment(), CoroutineScope by MainScope() {

    /**
     * Assigned only when a parent fragment exists; without one, the lateinit field stays unset and
     * onViewCreated throws on first access.
     */
    private lateinit var viewModel: PowerDetalViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoping the ViewModel to the parent lets sibling fragments observe the same instance and
        // therefore the same data.
        parentFragment?.run {
            viewModel = ViewModelProviders.of(this).get(PowerDetalViewModel::class.java)
        }
        return inflater.inflate(R.layout.fragment_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with viewLifecycleOwner stops updates once the view is destroyed; a null value
        // or null site info leaves the rows as they were.
        viewModel.getfragmentLiveData().observe(viewLifecycleOwner, Observer { value ->
            value?.run {
                siteInfo?.run {
                    // Each row is a localized label followed by a field, and a null field appears
                    // as the text null through the string template.
                    view.findViewById<TextView>(R.id.tv_12)?.text =
                        "${getString(R.string.common_site_name)} ：${this.siteName}"
                    view.findViewById<TextView>(R.id.tv_13)?.text =
                        "${getString(R.string.sitedetail_address)}${this.address}"
                    view.findViewById<TextView>(R.id.tv_14)?.text =
                        "${getString(R.string.sitedetail_launched)}${this.createdStr}"
                    view.findViewById<TextView>(R.id.tv_15)?.text =
                        "${getString(R.string.sitedetail_timeZone)} : ${this.timeZoneName}"
                    view.findViewById<TextView>(R.id.tv_16)?.text =
                        "${getString(R.string.common_upload_interval)}：${this.gatewayInterval} ${getString(R.string.common_unit_minute)}"
                }
            }
        })

        view.findViewById<MaterialButton>(R.id.manager).setOnClickListener {
            val intent = Intent(
                parentFragment?.activity,
                SiteSettingAssetActivity::class.java
            )
            val bundle = Bundle()
            // The cast throws ClassCastException if the stored site object is not Serializable,
            // while null passes through unchanged.
            bundle.putSerializable(Constants.APP_PROJECT, PowerDetalActivity.siteInformation as Serializable?)
            intent.putExtras(bundle)
            // Because Fragment.startActivityForResult is used, the result tagged 2001 comes back
            // to this fragment's onActivityResult.
            startActivityForResult(intent, 2001)
        }
    }

    companion object {

        /**
         * Stored in the companion, so every DataFragment shares this value and each newInstance
         * call overwrites it.
         */
        private var siteInfo: PowerDetailBean? = null

        fun newInstance(value: PowerDetailBean?): DataFragment {
            val fragment = DataFragment()
            siteInfo = value
            return fragment
        }
    }
}
