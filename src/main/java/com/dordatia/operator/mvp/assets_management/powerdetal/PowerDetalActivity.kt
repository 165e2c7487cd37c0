/*
 * Hosts three pages for one site, switched only from a bottom navigation bar, and opens the photo
 * picker or camera for them. onCreate reads the site id and site object from the launching intent
 * into companion fields, which the page fragments and the picker read, and keeps this instance's
 * own copies. onResume writes those copies back, so another instance that replaced the shared
 * values does not leave this one showing its site. The pager adapter builds pages from the
 * companion values, so they must be set before initView.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal

import android.os.Bundle
import android.text.SpannableString
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dordatia.g3.bean.site.NewSiteListBean
import com.dordatia.operator.R
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.ChartDataFragment
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.EventAlarmlFragment
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.PowerDetalFragment
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.IOException
import me.iwf.photopicker.PhotoPicker
import me.iwf.photopicker.utils.ImageCaptureManager

class PowerDetalActivity : BaseActivity() {
    private lateinit var viewPager2: ViewPager2
    private lateinit var bottomNavigationView: BottomNavigationView
    var list: java.util.ArrayList<NewSiteListBean.SiteInformations>? = null

    companion object {
        /**
         * Shared by every instance of this activity and read by the page factories and by
         * showPhotoPicker. Reading either before it is first set throws
         * UninitializedPropertyAccessException.
         */
        lateinit var id: String
        lateinit var siteInformation: NewSiteListBean.SiteInformations
    }

    private var captureManager: ImageCaptureManager? = null
    private var ownId: String? = null
    private var ownSite: NewSiteListBean.SiteInformations? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_power_detal)
        intent?.let {
            // A missing id extra leaves id untouched, so it keeps a value set by an earlier
            // instance or stays uninitialized.
            it.getStringExtra("id")?.let {
                id = it
                ownId = it
            }
            // A missing site extra throws NullPointerException here, and an object of another type
            // throws ClassCastException, so the activity cannot start without one.
            siteInformation = (it.getSerializableExtra("site")
                ?: throw NullPointerException("null cannot be cast to non-null type com.dordatia.g3.bean.site.NewSiteListBean.SiteInformations")) as NewSiteListBean.SiteInformations
            ownSite = siteInformation
        }
        initView()
        initListener()

    }

    override fun onResume() {
        super.onResume()
        ownId?.let { id = it }
        ownSite?.let { siteInformation = it }
    }


    private fun initView() {
        val toolbar = findViewById<TitleBar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The toolbar's navigation button closes the activity.
        toolbar?.setNavigationOnClickListener {
            finish()
        }
        viewPager2 = findViewById(R.id.view_pager)!!
        // Swiping is turned off, so the page changes only through the bottom navigation listener.
        viewPager2.isUserInputEnabled = false
        bottomNavigationView = findViewById(R.id.nav_view)!!
        viewPager2.adapter = MyPagerAdapter(this)
    }

    private fun initListener() {
        bottomNavigationView.setOnNavigationItemSelectedListener(object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Maps home to page 0, dashboard to 1 and notifications to 2. Returning true shows
                // the item as selected, while an unknown id returns false and leaves both the
                // selection and the page unchanged.
                return when (item.itemId) {

                    R.id.navigation_dashboard -> {
                        viewPager2.currentItem = 1
                        true
                    }

                    R.id.navigation_home -> {
                        viewPager2.currentItem = 0
                        true
                    }

                    R.id.navigation_notifications -> {
                        viewPager2.currentItem = 2
                        true
                    }

                    else -> {
                        false
                    }
                }
            }


        })
    }

    inner class MyPagerAdapter(fragmentActivity: FragmentActivity) :
        FragmentStateAdapter(fragmentActivity) {
        /**
         * Must match the branches in createFragment; a larger count reaches the else branch and
         * throws.
         */
        override fun getItemCount() = 3

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    PowerDetalFragment.newInstance(id)
                }

                1 -> {
                    // Throws NullPointerException if the site has no name.
                    ChartDataFragment.newInstance(id, siteInformation.siteName!!)
                }
                2 -> {
                    EventAlarmlFragment.newInstance(id)
                }

                else -> throw IndexOutOfBoundsException("一共只有三个fragment");
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.power_menu, menu)
        var filter = menu?.findItem(R.id.filtrate);
        var spannableString = SpannableString(filter?.title)
        filter?.title = spannableString;
        var download = menu?.findItem(R.id.download);
        var spannableStringDownLoad =
            SpannableString(download?.title)
        download?.title = spannableStringDownLoad;
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps the capture manager for later use. The picker allows one photo, offers the camera and
     * returns under PhotoPicker.REQUEST_CODE.
     */
    fun showPhotoPicker(imageCaptureManager: ImageCaptureManager?) {
        captureManager = imageCaptureManager
        PhotoPicker.builder()
            .setPhotoCount(1)
            .setShowCamera(true)
            .setShowGif(false)
            .setPreviewEnabled(true)
            .setSiteId(id)
            .start(this, PhotoPicker.REQUEST_CODE)
    }


    @Throws(IOException::class)
    fun showCamera(imageCaptureManager: ImageCaptureManager?) {
        // Stored before the camera starts, replacing any manager kept by showPhotoPicker.
        captureManager = imageCaptureManager
        // Creating the capture intent may throw IOException, which is passed on to the caller. The
        // result comes back under ImageCaptureManager.REQUEST_TAKE_PHOTO.
        val intent = imageCaptureManager?.dispatchTakePictureIntent()
        startActivityForResult(intent, ImageCaptureManager.REQUEST_TAKE_PHOTO)
    }
}
