/*
 * Shows one PV site as three tabs (fleet, data and event) over a ViewPager2, and hosts a menu for
 * editing, locating, photographing, profiling, moving and deleting the site. onCreate must run
 * first: it reads the site id, name and serialized SiteInformations from the intent, then wires
 * observers on PvSiteDetailViewModel. Site details loaded by the view model are copied into
 * siteInformation, and the menu screens receive that object. Child screens report back through
 * onActivityResult, which bumps a counter into sendLiveData. A delete confirmed in the dialog ends
 * with the liveData observer finishing the activity with result 1001.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.dordatia.g3.bean.site.NewSiteListBean
import com.dordatia.g3.ui.activity.MySiteInfoChartActivity
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.management_toolbox.asset.MoveSiteActivity
import com.dordatia.operator.management_toolbox.asset.ess_site.ESSSiteDetailsActivity
import com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting.ProfileSettingsActivity
import com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting.SiteDetails
import com.dordatia.operator.management_toolbox.home.AllEventFragment
import com.dordatia.operator.mvp.assets_management.powerdetal.SiteSettingAssetActivity
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.activity.MySiteGoogleMapsActivity
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_pv_site_details.*

class PvSiteDetailsActivity : BaseActivity(), Tips {
    // All the Tips overrides at the bottom forward to this one delegate, so loading and tip
    // dialogs share its state.
    private val tipsDelegate = TipsDelegate()
    private lateinit var viewModel: PvSiteDetailViewModel
    // Created lazily on the first delete request and reused afterwards; onDestroy cancels it.
    private var confirmDialog: CupertinoDialog? = null
    private lateinit var siteId: String
    // Incremented before each push to sendLiveData, so every posted value differs from the
    // previous one.
    private var autoAdd: Int = 0
    private var description: String? = null
    private var picture: String? = null
    private var siteName: String? = null
    // Holds the last value from siteLiveData and may be null until that arrives; the profile menu
    // item passes its siteInfo on.
    private var siteDetails: SiteDetails? = null
    // Starts as the object passed in the SITE extra and is overwritten field by field whenever
    // fresh site details arrive.
    private lateinit var siteInformation: NewSiteListBean.SiteInformations

    companion object {
        const val SITE = "site"
        const val ID = "ID"
        const val NAME = "NAME"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pv_site_details)
        viewModel = ViewModelProviders.of(this).get(PvSiteDetailViewModel::class.java)
        setSupportActionBar(titleBar)
        titleBar.setNavigationOnClickListener {
            finish()
        }
        // With swiping off, pages change only through the tab listener below.
        viewPager2.isUserInputEnabled = false
        viewPager2.offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT

        // A missing id becomes an empty string rather than null, which the Data tab treats as
        // "cannot open chart".
        siteId = intent.getStringExtra(ID) ?: ""
        siteName = intent.getStringExtra(NAME)
        title = siteName
        // The SITE extra is required: if it is absent, the non-null cast throws and onCreate
        // fails.
        siteInformation =
            intent.getSerializableExtra(SITE) as NewSiteListBean.SiteInformations

        // Keeps the cached name, description, picture and siteInformation in sync with the server
        // copy, so later menu actions send current values.
        viewModel.siteLiveData.observe(this) {
            siteDetails = it
            it?.run {
                siteInfo?.run {
                    siteName = name
                    this@PvSiteDetailsActivity.description = config?.description
                    this@PvSiteDetailsActivity.picture = config?.picture
                    // Numeric and enum-like server fields are stored as strings here, with null
                    // kept as null through the safe toString calls.
                    siteInformation.id = id
                    siteInformation.siteName = name
                    siteInformation.country = country?.toString()
                    siteInformation.timeZone = timeZone
                    siteInformation.address = address
                    siteInformation.siteType = type?.toString()
                    siteInformation.electricityPrice = electricityPrice?.toString()
                    siteInformation.temperatureUnit = temperatureUnit
                    siteInformation.remarks = comments
                    siteInformation.gatewayInterval = uploadInterval?.toString()
                    siteInformation.installedCapacity = installedCapacity?.toString()
                    siteInformation.gridType = gridType?.toString()
                    // A fresh LatitudeLongitude is always assigned, so a site without a position
                    // replaces any earlier coordinates with an empty object.
                    val latitudeLongitude = NewSiteListBean.LatitudeLongitude()
                    position?.run {
                        latitude?.run {
                            latitudeLongitude.latitude = this
                        }
                        longitude?.run {
                            // Latitude is assigned as is, while longitude is converted with
                            // toFloat to match the bean field.
                            latitudeLongitude.longitude = this.toFloat()
                        }
                    }
                    siteInformation.latitudeLongitude = latitudeLongitude
                }
            }
        }
        // Emits after a successful removeSite; setting result 1001 before finish lets the caller
        // react to the deletion.
        viewModel.liveData.observe(this) {
            showTipsByDialog(getString(R.string.common_execut_success))
            setResult(1001)
            finish()
        }
        // Each error observer first dismisses any pending tip or loading dialog, then shows the
        // message only when it is non-null.
        viewModel.error_2.observe(this) {
            cancelTips()
            it?.let {
                showTipsByDialog(it, R.drawable.ic_login_error_hint)
            }
        }
        viewModel.errorStringRes_2.observe(this) {
            cancelTips()
            it?.let {
                showTipsByDialog(getString(it), R.drawable.ic_login_error_hint)
            }
        }
        // Restarts MainActivity in a cleared task with the logout flag, so no screen from the old
        // session stays on the back stack.
        viewModel.notLoggedIn.observe(this) {
            cancelTips()
            startActivity(Intent(
                this,
                MainActivity::class.java
            ).apply {
                putExtra("logout", true)
                flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            finish()
        }

        /*初始化ViewPage2*/
        val fleetFragment =
            PvSiteFleetFragment.newInstance(siteId, intent.getStringExtra(NAME))
        // The Data page is built the same way as the Fleet page because selecting tab 1 opens a
        // separate chart screen instead of paging to it.
        val dataFragment =
            PvSiteFleetFragment.newInstance(siteId, intent.getStringExtra(NAME))
        val pvEventFragment =
            AllEventFragment.newInstance(null, siteId)
        val fragmentList =
            listOf<Fragment>(fleetFragment, dataFragment, pvEventFragment)

        // The pager uses the adapter declared in ESSSiteDetailsActivity, not the nested one in
        // this class.
        viewPager2.adapter =
            ESSSiteDetailsActivity.PvSiteViewPagerAdapter(fragmentList, this)
        // The tab order must match fragmentList, since a tab's position is used directly as the
        // page index.
        navView.addTab(navView.newTab().setText("Fleet"), true)
        navView.addTab(navView.newTab().setText("Data"))
        navView.addTab(navView.newTab().setText("Event"))
        navView.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val position = tab?.position ?: 0
                // Tabs 0 and 2 jump to their page without animation, while tab 1 launches
                // MySiteInfoChartActivity and leaves the pager where it was.
                if (position != 1) {
                    viewPager2.setCurrentItem(position, false)
                } else {
                    // The chart screen needs both an id and a non-empty name; if either is
                    // missing, selecting Data does nothing.
                    if (siteId == "") {
                        return
                    }
                    if (siteName == null) {
                        return
                    }
                    if (siteName == "") {
                        return
                    }
                    val intent = Intent(
                        this@PvSiteDetailsActivity,
                        MySiteInfoChartActivity::class.java
                    )
                    intent.putExtra("title", siteName)
                    // Model is always sent empty, and the same site id goes under both "siteId"
                    // and "id".
                    intent.putExtra("model", "")
                    intent.putExtra("siteId", siteId)
                    intent.putExtra("id", siteId)
                    startActivity(
                        intent
                    )
                }

            }

            // When a page tab is left while the strip reports Data as selected, the leaving tab is
            // selected again, so the highlight returns to the page that is still shown.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val position = tab?.position ?: 0
                if (position != 1) {
                    if (navView.selectedTabPosition == 1) {
                        navView.selectTab(tab)
                    }

                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }


    // Serves the fragments it is given, in list order: item count is the list size, and
    // createFragment returns the prebuilt instance at that position.
    class PvSiteViewPagerAdapter(
        private val fragmentList: List<Fragment>,
        fragmentActivity: FragmentActivity
    ) :
        FragmentStateAdapter(
            fragmentActivity
        ) {
        override fun getItemCount(): Int {
            return fragmentList.size
        }

        override fun createFragment(position: Int): Fragment {
            return fragmentList[position]
        }
    }

    //菜单
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.pv_site_menu2, menu)
        return super.onCreateOptionsMenu(menu)
    }

    //菜单回调
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every branch falls through to the superclass call, so the method returns whatever the
        // base implementation decides.
        when (item.itemId) {
            R.id.editSite -> {
                val intent = Intent(
                    this,
                    SiteSettingAssetActivity::class.java
                )
                var bundle = Bundle()
                bundle.putSerializable(Constants.APP_PROJECT, siteInformation)
                intent.putExtras(bundle)
                // Request code 2001 is shared with the profile item, and the map, address and
                // photo items all use 2002.
                startActivityForResult(
                    intent,
                    2001
                )
            }
            R.id.siteLocation -> {
                val intent = Intent(
                    this,
                    MySiteGoogleMapsActivity::class.java
                )
                var bundle = Bundle()
                bundle.putSerializable(SITE, siteInformation)
                intent.putExtras(bundle)
                startActivityForResult(
                    intent,
                    2002
                )
            }
            R.id.sitePhoto -> {
                val intent = Intent(
                    this,
                    ActivityImgUpload::class.java
                )
                intent.putExtra("url", picture)
                intent.putExtra("siteId", siteId)
                intent.putExtra("message", description)
                startActivityForResult(
                    intent,
                    2002
                )
            }
            R.id.deleteSite -> {

                // Any dialog still showing is closed before it is reconfigured, so only one
                // confirmation is ever visible.
                confirmDialog?.cancel()
                if (confirmDialog == null) {
                    confirmDialog = CupertinoDialog(
                        this
                    )
                }
                confirmDialog!!.setIconResource(R.drawable.ic_login_error_hint)
                    .setMessage(getString(R.string.common_delete))
                    .setLeftButton(getString(R.string.common_cancel)) {
                    }.setRightButton(getString(R.string.common_ok)) {
                        // Only the confirm button triggers deletion; the page closes later, from
                        // the liveData observer, once removal succeeds.
                        viewModel.removeSite(siteId)
                    }.show()
                //调用接口删除成功后，关闭页面
            }
            R.id.siteAddress -> {
                val intent = Intent(
                    this,
                    MySiteGoogleMapsActivity::class.java
                )
                var bundle = Bundle()
                bundle.putSerializable(SITE, siteInformation)
                intent.putExtras(bundle)
                startActivityForResult(
                    intent,
                    2002
                )
            }
            R.id.siteProfile -> {
                // siteDetails may still be null here if the site has not loaded, in which case a
                // null siteInfo is passed.
                startActivityForResult(
                    ProfileSettingsActivity.getStartActivityIntent(this, siteDetails?.siteInfo),
                    2001
                )
            }
            R.id.moveSite -> {
                val intent = Intent(
                    this,
                    MoveSiteActivity::class.java
                )
                intent.putExtra(
                    ID,
                    siteId
                )
                intent.putExtra(NAME, siteName)
                // Started without a result code, so moving a site does not trigger the refresh in
                // onActivityResult.
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any tip and the confirmation dialog so neither outlives the activity.
        cancelTips()
        confirmDialog?.cancel()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Branches on the result code set by the child screen, not on the request code. For
        // example, a child returning 2002 shows the upload tip and raises autoAdd from 0 to 1,
        // posting 1.
        when (resultCode) {
            // Codes 2001 and 2033 both show the generic success message; any other code changes
            // nothing.
            2001 -> {

                showTipsByDialog(getString(R.string.common_execut_success))
                autoAdd++
                viewModel.sendLiveData.value = autoAdd
            }
            2033 -> {
                showTipsByDialog(getString(R.string.common_execut_success))
                autoAdd++
                viewModel.sendLiveData.value = autoAdd
            }
            2002 -> {
                showTipsByDialog(getString(R.string.upload_success))
                autoAdd++
                viewModel.sendLiveData.value = autoAdd
            }
        }
    }

    /****************************提示相关方法代理*********************************/
    override fun Context.cancelTips() {
        // Each Tips method runs the delegate's matching extension with this Context as receiver,
        // so the delegate holds all dialog state.
        tipsDelegate.apply { cancelTips() }
    }

    override fun Context.showLoading(msg: String) {
        tipsDelegate.apply { showLoading(msg) }
    }

    override fun Context.showTipsByDialog(msg: String, iconRes: Int?) {
        tipsDelegate.apply { showTipsByDialog(msg, iconRes) }
    }

    override fun Context.showTipsByToast(msg: String, duration: Int, iconRes: Int?) {
        tipsDelegate.apply { showTipsByToast(msg, duration, iconRes) }
    }

    override fun Context.showTipsWillUserClose(
        msg: String,
        closeButtonNameStrRes: Int,
        iconRes: Int?,
        cancelListener: ((dialog: CupertinoDialog) -> Unit)?
    ) {
        tipsDelegate.apply { showTipsWillUserClose(msg, closeButtonNameStrRes, iconRes, cancelListener) }
    }
}
