/*
 * Shows one site's details and actions, starting from the site id, name and serialized site
 * information passed in the launching Intent. The view model loads the site, and each result is
 * copied onto the stored site information, which the menu actions then hand to other screens. Two
 * tabs drive a pager that cannot be swiped, holding a fleet fragment and an event fragment. Menu
 * items open the edit, move, map, photo and profile screens, or ask to confirm a delete. View
 * model live data report delete success, errors and a logged-out state, while result codes 2001
 * and 2033 post a new counter value to sendLiveData.
 */
package com.dordatia.operator.management_toolbox.asset.ess_site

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
import com.dordatia.operator.R
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.management_toolbox.asset.MoveSiteActivity
import com.dordatia.operator.management_toolbox.asset.pv_site.details.ActivityImgUpload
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

class ESSSiteDetailsActivity : BaseActivity(), Tips by TipsDelegate() {
    private lateinit var viewModel: ESSSiteDetailViewModel
    // Falls back to empty when the ID extra is missing; the same value is used for loading,
    // deleting, the fragments and the move screen.
    private var id:String = ""
    private var siteName:String? = ""
    private var confirmDialog: CupertinoDialog? = null
    private var picture: String? = null
    private var description: String? = null
    private var siteDetails: SiteDetails? = null
    // Starts as the object sent by the caller and is overwritten field by field on each load, so
    // edit and map screens receive current values.
    private var siteInformation: NewSiteListBean.SiteInformations? = null
    // Incremented on each successful edit result to notify observers of sendLiveData
    private var autoAdd = 0
    // Extra keys read in onCreate and reused when starting MoveSiteActivity.
    companion object{
        const val ID = "ID"
        const val NAME = "NAME"
        const val SITE = "site"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pv_site_details)
        viewModel= ViewModelProviders.of(this).get(ESSSiteDetailViewModel::class.java)
        setSupportActionBar(titleBar)
        titleBar.setNavigationOnClickListener { finish() }
        // Swiping is disabled, so only the tab listener below changes the page.
        viewPager2.isUserInputEnabled = false
        viewPager2.offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT

        id = intent.getStringExtra(ID)?:""
        siteName = intent.getStringExtra(NAME)
        title = siteName

        // The SITE extra is required: a missing one fails this cast to a non-null type.
        siteInformation = intent.getSerializableExtra(SITE)as   NewSiteListBean.SiteInformations

        // Each emission replaces siteDetails; if it has no siteInfo, nothing is copied and the
        // previous values stay.
        viewModel.siteLiveData.observe(this){
            siteDetails = it
            siteDetails?.siteInfo?.let {site->
                description = site.config?.description
                picture = site.config?.picture
                siteInformation?.id =site.id
                siteInformation?.siteName = site.name
                siteInformation?.country = site.country?.toString()
                siteInformation?.timeZone = site.timeZone
                siteInformation?.address = site.address
                siteInformation?.siteType = site.type?.toString()
                siteInformation?.electricityPrice = site.electricityPrice?.toString()
                siteInformation?.temperatureUnit = site.temperatureUnit
                siteInformation?.remarks = site.comments
                siteInformation?.gatewayInterval = site.uploadInterval?.toString()
                siteInformation?.installedCapacity = site.installedCapacity?.toString()
                siteInformation?.gridType = site.gridType?.toString()

                // A new coordinate object is built on every load, so a missing latitude or
                // longitude keeps that object's default, not the previous value; longitude is
                // narrowed to Float.
                val latitudeLongitude = NewSiteListBean.LatitudeLongitude()
                site.position?.latitude?.let {
                    latitudeLongitude.latitude = it
                }
                site.position?.longitude?.let {
                    latitudeLongitude.longitude = it.toFloat()
                }
                siteInformation?.latitudeLongitude = latitudeLongitude
            }

        }
        // Observers are attached first, and results arrive through siteLiveData above.
        viewModel.getSite(id, 1)

        // Every emission is treated as success: the screen shows a message, returns result code
        // 1001 to its caller and closes.
        viewModel.liveData.observe(this){
            showTipsByDialog(getString(R.string.common_execut_success))
            setResult(1001)
            finish()
        }
        // A null error only dismisses the current tip.
        viewModel.error.observe(this){
            cancelTips()
            if (it!=null){
                showTipsByDialog(it, R.drawable.ic_login_error_hint)
            }
        }
        viewModel.errorStringRes.observe(this){
            cancelTips()
            if (it!=null){
                showTipsByDialog(getString(it), R.drawable.ic_login_error_hint)
            }
        }
        // Clearing the task means back navigation can't return here, and the "logout" extra is
        // passed to MainActivity.
        viewModel.notLoggedIn.observe(this){
            cancelTips()
            val intentMain = Intent(this, MainActivity::class.java)
            intentMain.putExtra("logout", true)
            intentMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intentMain)
            finish()
        }

        // Page order must match the tab order below: index 0 is the fleet page and 1 is the events
        // page.
        viewPager2.adapter = PvSiteViewPagerAdapter(
            listOf<Fragment>(
                ESSSiteFleetFragment.newInstance(
                    id,
                    intent.getStringExtra(NAME)
                ),
                AllEventFragment.newInstance(null, id)
            ),
            this
        )
        // This tab is selected before the listener exists, so no callback fires, and the pager is
        // already on page 0.
        navView.addTab(navView.newTab().setText("Fleet"), true)
        navView.addTab(navView.newTab().setText("Event"))
        navView.addOnTabSelectedListener(object :TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to page 0; false switches the page without animation.
                val index = tab?.position ?: 0
                viewPager2.setCurrentItem(index, false)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.pv_site_menu2, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.editSite -> {
                // Edit and profile use request code 2001, while map and photo use 2002.
                var intent = Intent(this, SiteSettingAssetActivity::class.java)
                var bundle = Bundle()
                bundle.putSerializable(Constants.APP_PROJECT, siteInformation)
                intent.putExtras(bundle)
                startActivityForResult(intent, 2001)
            }
            R.id.deleteSite -> {
                // Any open confirm dialog is cancelled, and a single instance is reused for later
                // taps.
                confirmDialog?.cancel()
                if (confirmDialog == null) {
                    confirmDialog = CupertinoDialog(this)
                }
                confirmDialog!!.setIconResource(R.drawable.ic_login_error_hint)
                    .setMessage(getString(R.string.common_delete))
                    .setLeftButton(getString(R.string.common_cancel)) {}
                    .setRightButton(getString(R.string.common_ok)) {
                        viewModel.removeSite(id)
                    }.show()
            }
            R.id.moveSite -> {
                var intent = Intent(this, MoveSiteActivity::class.java);
                intent.putExtra(ID, id)
                intent.putExtra(NAME, siteName)
                startActivity(intent)
            }
            R.id.siteAddress ,R.id.siteLocation-> {
                var intent =
                    Intent(this, MySiteGoogleMapsActivity::class.java)
                var bundle = Bundle()
                bundle.putSerializable("site", siteInformation)
                intent.putExtras(bundle)
                startActivityForResult(intent, 2002)
            }
            R.id.sitePhoto ->{
                var intent =
                    Intent(this, ActivityImgUpload::class.java)
                intent.putExtra("url", picture)
                intent.putExtra("siteId", id)
                intent.putExtra("message", description)
                startActivityForResult(intent, 2002)
            }
            R.id.siteProfile -> {
                startActivityForResult(
                    ProfileSettingsActivity.getStartActivityIntent(
                        this,siteDetails?.siteInfo
                    ),
                    2001
                )
            }
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }



    override fun onDestroy() {
        super.onDestroy()
        // Dismisses tips and the confirm dialog while the activity is torn down.
        cancelTips()
        confirmDialog?.cancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Switches on resultCode, not requestCode, so any child returning 2001 or 2033 triggers a
        // refresh; all other codes are ignored.
        when (resultCode) {
            2001 -> {
                showTipsByDialog(getString(R.string.common_execut_success))
                // Pre-increment makes every post a new value: the first success posts 1 and the
                // second posts 2.
                viewModel.sendLiveData.value = ++autoAdd
            }
            2033 -> {
                showTipsByDialog(getString(R.string.common_execut_success))
                viewModel.sendLiveData.value = ++autoAdd
            }

        }

    }

    // Public entry for other code to dismiss this screen's tips.
    fun cancelLoading() {
        cancelTips()
    }

    // Holds the fragment instances built in onCreate, and createFragment returns those same
    // objects by position.
    class PvSiteViewPagerAdapter(
        private val fragmentList: List<Fragment>,
        fragmentActivity: FragmentActivity
    ) : FragmentStateAdapter(fragmentActivity) {
        override fun getItemCount() = fragmentList.size
        override fun createFragment(position: Int) = fragmentList[position]
    }
}
