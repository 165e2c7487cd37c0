/*
 * Shows one site's detail screen: statistics labels, a two-page carousel that advances on a timer,
 * and a list of devices where at most one can be selected for the move, delete or rename actions.
 * onCreateView builds the view model and the loading dialog. onViewCreated then wires listeners
 * and LiveData observers and requests the site with getSingleSite. The single-site observer fills
 * the labels and the list. Delete, move, upload and refresh all clear the selection held in
 * manageBean and fetch the site again. onActivityResult routes photo-picker and camera results to
 * an upload screen and re-fetches after its result comes back.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Nullable
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.g3.bean.site.NewSiteListBean
import com.dordatia.operator.R
import com.dordatia.operator.bean.MySiteInfoGatewayBean
import com.dordatia.operator.common.ToastUtil
import com.dordatia.operator.cupertino.CupertinoDialog
import com.dordatia.operator.mvp.assets_management.gatewaycenter.AllotGatewayActivity
import com.dordatia.operator.mvp.assets_management.gatewaycenter.GatewayDetailActivity
import com.dordatia.operator.mvp.assets_management.powercenter.ManageBean
import com.dordatia.operator.mvp.assets_management.powercenter.RenameDeviceRq
import com.dordatia.operator.mvp.assets_management.powerdetal.PowerDetalActivity
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.report.ReportActivity
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber.SubscribeActivity
import com.dordatia.operator.mvp.assets_management.utils.IosTipsDialog
import com.dordatia.operator.mvp.assets_management.utils.MyBottomSheetDialog
import com.dordatia.operator.ui.activity.ActivityImgUpload
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.widget.ConfigEditDialog
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.dialog.StateDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView

import java.io.Serializable
import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import me.iwf.photopicker.PhotoPicker
import me.iwf.photopicker.utils.ImageCaptureManager

/**
 * The class delegates CoroutineScope to MainScope, so launch runs its blocks on the main thread,
 * where touching viewPager2 is allowed. cancel() in onDestroy ends every job started this way.
 */
class PowerDetalFragment : Fragment(), CoroutineScope by MainScope() {
    private lateinit var viewPager2: ViewPager2
    private lateinit var adapter: CentralListAdapter
    private lateinit var powerCenterViewModel: PowerDetalViewModel
    private lateinit var homePageRefresh: SwipeRefreshLayout
    private var totalPage: Long = 0
    /**
     * Handle to the carousel coroutine. onPause cancels it, onResume restarts it, and every page
     * selection replaces it.
     */
    private var loopJob: Job? = null
    /**
     * Created only when a context exists in onCreateView. Shows the loading state first and is
     * then reused to show error messages.
     */
    private var stateDialog: StateDialog? = null
    private var currentPage: Long = 1
    private val pageSize = 10
    private var siteInfo: PowerDetailBean? = null
    private var captureManager: ImageCaptureManager? = null
    private lateinit var list:MutableList<DeviceInfo>
    /**
     * Read from the arguments on every access and falls back to an empty string. This value goes
     * to getSingleSite and to the subscribe and report screens.
     */
    private val siteId: String
        get() = arguments?.getString("id") ?: ""

    //底部管理模块 start
    private var iosTipsDialog: IosTipsDialog? = null
    /**
     * Kept between deletes: an existing dialog is cancelled and then reconfigured, not rebuilt.
     */
    internal var confirmDialog: CupertinoDialog? = null
    /**
     * Holds the one selected device's id and alias and whether anything is selected. The manage
     * button refuses to act while checked is false.
     */
    private lateinit var manageBean: ManageBean
    //底部管理模块 end

    override fun onPause() {
        super.onPause()
        // Stops auto-advance while the fragment is not in front. onResume starts it again.
        loopJob?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment. It is created here, before onViewCreated, because the observers
        // registered there read it.
        powerCenterViewModel = ViewModelProviders.of(this).get(PowerDetalViewModel::class.java)
        stateDialog = context?.let { StateDialog(it) }
        return inflater.inflate(R.layout.fragment_power_detal, container, false)
    }

    override fun onResume() {
        super.onResume()
        activity?.title = getString(R.string.mainscan_device_detail)
        // Pairs with the cancel in onPause, so exactly one loop runs while the fragment is
        // resumed.
        viewPagerStartLoop()
    }

    /**
     * Cancels any previous loop before starting, so only one auto-advance job runs at a time. The
     * first advance comes after two 5-second delays (10 s), and each later one comes 5 s apart.
     * From the last page the next index falls outside the adapter, so the pager wraps to 0.
     */
    private fun viewPagerStartLoop() {
        loopJob?.cancel()
        loopJob = launch {
            delay(5000)
            if (!isActive) return@launch
            delay(5000)
            while (true) {
                if (isActive) {
                    val size = viewPager2.adapter?.itemCount
                    // Example: with 2 pages and currentItem 1, the index 2 is not in 0 until 2, so
                    // the pager goes to 0.
                    if (size != null) viewPager2.setCurrentItem(if (viewPager2.currentItem + 1 in 0 until size) viewPager2.currentItem + 1 else 0)
                }
                if (!isActive) return@launch
                delay(5000)
            }
        }
    }

    /**
     * 显示菜单
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // No menu is inflated here. These ids must already be in the menu, because each findItem
        // result is dereferenced directly.
        menu.findItem(R.id.subscribe).isVisible = true
        menu.findItem(R.id.filtrate).isVisible = false
        menu.findItem(R.id.download).isVisible = false
    }

    /**
     * 菜单点击
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens the subscription screen for this site. The item is still passed to super so
            // its result is returned.
            R.id.subscribe -> activity?.let {
                val intent = Intent(it, SubscribeActivity::class.java)
                intent.putExtra("id", siteId)
                it.startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loading dialog stays up until the single-site, error or not-logged-in observer
        // dismisses it.
        stateDialog?.show(getString(R.string.loading), 0)
        manageBean = ManageBean("", "", false)
        iosTipsDialog = activity?.let { IosTipsDialog(it) }
        homePageRefresh = view.findViewById(R.id.home_page_refresh)
        adapter = CentralListAdapter()
        val rv = view.findViewById<RecyclerView>(R.id.rv_homepage)
        rv.layoutManager = LinearLayoutManager(parentFragment?.activity, RecyclerView.VERTICAL, false)
        rv.adapter = adapter

        // The list starts empty. The single-site observer replaces it with the fetched devices.
        list = mutableListOf()
        adapter.setList(list)

        view.findViewById<TextView>(R.id.deviceListTv)?.text = getString(R.string.cm_gateway_list) + " · "

        viewPager2 = view.findViewById(R.id.view_pager)
        viewPager2.adapter = MyPagerAdapter(this)

        // Any page selection, whether a swipe or the loop's own setCurrentItem, restarts the timer
        // through viewPagerStartLoop. The delay is counted again from each selection.
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                viewPagerStartLoop()
            }
        })

        // Clears the rows and the selection before fetching again, so a device must be chosen
        // again before the manage button acts.
        homePageRefresh.setOnRefreshListener {
            adapter.setList(null)
            manageBean.checked = false
            manageBean.id = ""
            manageBean.siteName = ""
            powerCenterViewModel.getSingleSite(siteId)
        }

        //管理按钮
        view.findViewById<MaterialButton>(R.id.managerBtn).setOnClickListener {
            // With nothing selected, only a tip is shown and no sheet opens.
            if (!manageBean.checked) {
                iosTipsDialog?.show(getString(R.string.cm_select_device_edited), Toast.LENGTH_SHORT)
                return@setOnClickListener
            }

            activity?.let { act ->
                val dialog = MyBottomSheetDialog(act, null, null, getString(R.string.cm_gateway_move), null, null, null)
                dialog.setOnDialogClickListener(object : MyBottomSheetDialog.DialogClickListener {
                    override fun dialogClickListener(id: Int) {
                        when (id) {
                            com.zeninfor.operator.googleMapChint.R.id.rtv -> {
                                dialog.dismiss()
                                val intent = Intent(
                                    activity,
                                    AllotGatewayActivity::class.java
                                )
                                intent.putExtra("id", manageBean.id)
                                // Request code 600. onActivityResult treats the move as done only
                                // when the result code is also 600.
                                startActivityForResult(intent, 600)
                            }
                            com.zeninfor.operator.googleMapChint.R.id.tv1 -> {
                                dialog.dismiss()
                                confirmDialog?.cancel()
                                // A new CupertinoDialog is built only the first time, or when the
                                // field is still null.
                                confirmDialog = if (confirmDialog == null) {
                                    activity?.let { CupertinoDialog(it) }
                                } else confirmDialog

                                confirmDialog?.setIconResource(R.drawable.ic_login_error_hint)?.setMessage(
                                    getString(R.string.common_delete)
                                )?.setLeftButton(getString(R.string.common_cancel)) { }
                                    ?.setRightButton(getString(R.string.common_ok)) {
                                        // Deletes only after the user confirms. The outcome
                                        // arrives through the remove-site observer further down.
                                        powerCenterViewModel.removeSite(manageBean.id)
                                    }?.show()
                            }
                            com.zeninfor.operator.googleMapChint.R.id.tv2 -> {
                                dialog.dismiss()
                                // The rename dialog opens with the device's current alias filled
                                // in.
                                showEditDialog(manageBean.id, getString(R.string.cm_rename), manageBean.siteName)
                            }
                            com.zeninfor.operator.googleMapChint.R.id.cancel -> dialog.dismiss()
                        }
                    }


                })
                dialog.show()
            }
        }

        // A checkbox tap reaches the item-child listener only after its id is registered here.
        adapter.addChildClickViewIds(R.id.state_checkbox)
        adapter.setOnItemChildClickListener { _, view, position ->
            val data = adapter.getItem(position)
            when {
                view.id == R.id.state_checkbox && view is CheckBox -> {
                    // Acts only when the checkbox reports a press, which ignores calls not made by
                    // touch.
                    if (!view.isPressed) return@setOnItemChildClickListener
                    // Single selection: every row's flag is cleared, this row is flagged, and all
                    // rows are rebound. Example: row A is checked and the user taps B; A becomes
                    // false, B true, and the redraw unticks A's box.
                    if (view.isChecked) {
                        // The row still shows as checked when its id or alias is null, but the
                        // selection stays empty, so the manage button only shows its tip.
                        if (data.id != null && data.assetAlias != null) {
                            manageBean.id = data.id
                            manageBean.siteName = data.assetAlias
                            manageBean.checked = true
                        } else {
                            manageBean.id = ""
                            manageBean.siteName = ""
                            manageBean.checked = false
                        }

                        adapter.data.forEach {
                            it.isChecked = false
                        }
                        data.isChecked = true
                        adapter.notifyDataSetChanged()
                    } else {
                        manageBean.id = ""
                        manageBean.siteName = ""
                        manageBean.checked = false
                        data.isChecked = false
                    }
                }
            }


        }

        // The request is sent before the observers are attached. LiveData hands its latest value
        // to an observer once it becomes active, so an early result still reaches it.
        powerCenterViewModel.getSingleSite(siteId)

        powerCenterViewModel.getsingleSiteLiveData().observe(viewLifecycleOwner, Observer<PowerDetailBean>
        {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            // The whole bean, which may be null, goes to the view model before any view is
            // updated.
            powerCenterViewModel.fragmentData(it)
            if (it != null) {
                val statisticsData = it.statisticsData
                if (statisticsData != null) {
                    // Each label gets a full-width colon prefix. The income and price rows also
                    // get the site's rate unit after a space.
                    view.findViewById<TextView>(R.id.totalSite)?.text = "："+statisticsData.etoday
                    view.findViewById<TextView>(R.id.onlineSite)?.text = "："+statisticsData.monthTotal
                    view.findViewById<TextView>(R.id.offlineSite)?.text = "："+statisticsData.yearTotal
                    view.findViewById<TextView>(R.id.abnormalSite)?.text = "："+statisticsData.currentPowerWithUnit
                    view.findViewById<TextView>(R.id.totalSite2)?.text = "："+statisticsData.todayIncome +" "+ it.siteInfo?.rateUnit
                    view.findViewById<TextView>(R.id.onlineSite2)?.text =
                        "："+it.siteInfo?.electricityPrice +" "+ it.siteInfo?.rateUnit
                    view.findViewById<TextView>(R.id.offlineSite2)?.text = "："+statisticsData.monthIncome +" "+ it.siteInfo?.rateUnit
                    view.findViewById<TextView>(R.id.abnormalSite2)?.text = "："+statisticsData.yearIncome +" "+ it.siteInfo?.rateUnit
                }
            }
            if (it != null) {
                // Only a non-empty device list updates the count and the rows. The count uses the
                // raw size, while the adapter gets the list without nulls. Example: three entries
                // with one null show "(3)" and two rows.
                if ((it.deviceInfo?.isEmpty() == false)) {
                  val _list =  it.deviceInfo!!
                    view.findViewById<TextView>(R.id.count).text = "("+_list.size+")"
                    adapter.setList(_list.filterNotNull())
                    // The whole device list comes in one response, so load-more is ended right
                    // away.
                    adapter.loadMoreModule.loadMoreEnd()
                }
            }



            // The site's coordinates are copied into the shared PowerDetalActivity.siteInformation
            // object. Longitude is converted to Float and latitude is assigned as it comes.
            // Whenever siteInfo is present, a new object replaces the old one, and it stays empty
            // when no coordinates come.
            it?.siteInfo?.let { _it ->
                val latitudeLongitude = NewSiteListBean.LatitudeLongitude()

                _it.latitudeLongitude?.let {

                    it.latitude?.let {
                        latitudeLongitude.latitude = it
                    }

                    it.longitude?.let {
                        latitudeLongitude.longitude = it.toFloat()
                    }
                }

                PowerDetalActivity.siteInformation.latitudeLongitude = latitudeLongitude
            }

        })

        // After a delete succeeds: show a tip, clear the rows, fetch again and drop the selection,
        // since the deleted device can no longer be chosen.
        powerCenterViewModel.getremoveSiteLiveData().observe(viewLifecycleOwner) {
            iosTipsDialog?.show(getString(R.string.common_execut_success), Toast.LENGTH_SHORT)

            adapter.setList(null)
            powerCenterViewModel.getSingleSite(siteId)
            manageBean.checked = false
            manageBean.id = ""
            manageBean.siteName = ""
        }

        // Both error observers stop the loading dialog and the refresh spinner, then reuse
        // stateDialog to show the message with the error icon.
        powerCenterViewModel.getError().observe(viewLifecycleOwner, Observer<String> {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            if (it != null) stateDialog?.show(it, R.drawable.ic_login_error_hint)

        })
        powerCenterViewModel.getErrorStringRes().observe(viewLifecycleOwner, Observer<Int> {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            if (it != null) stateDialog?.show(getString(it), R.drawable.ic_login_error_hint)

        })

        // Opens MainActivity with the logout flag. CLEAR_TASK with NEW_TASK removes the existing
        // back stack, and the host activity is finished too.
        powerCenterViewModel.getNotLoggedIn().observe(viewLifecycleOwner, Observer<Unit> {
            stateDialog?.dismiss()
            homePageRefresh.isRefreshing = false
            activity?.let { activity ->
                val goLoginIntent = Intent(activity, MainActivity::class.java)
                goLoginIntent.putExtra("logout", true)
                goLoginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(goLoginIntent)
                activity.finish()
            }
        })

        // A second callback. Each selection both restarts the timer and updates the position
        // indicators.
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                selectPosition(position)
            }
        })

        view.findViewById<MaterialButton>(R.id.manager2).setOnClickListener{
            val intent = Intent(context,ReportActivity::class.java)
            intent.putExtra("id", siteId)
            startActivity(intent)
        }
    }

    /**
     * Turns the indicator for the given position green and the other two grey. Positions other
     * than 0, 1 and 2 change nothing. It calls requireView, so it must run only while the view
     * exists.
     */
    fun selectPosition(position:Int){
        when(position){
            0 ->{
                requireView().findViewById<View>(R.id.view_position1).setBackgroundResource(R.drawable.bg_new_my_site_green)
                requireView().findViewById<View>(R.id.view_position2).setBackgroundResource(R.drawable.bg_new_my_site_grey)
                requireView().findViewById<View>(R.id.view_position3).setBackgroundResource(R.drawable.bg_new_my_site_grey)
            }
            1 ->{
                requireView().findViewById<View>(R.id.view_position1).setBackgroundResource(R.drawable.bg_new_my_site_grey)
                requireView().findViewById<View>(R.id.view_position2).setBackgroundResource(R.drawable.bg_new_my_site_green)
                requireView().findViewById<View>(R.id.view_position3).setBackgroundResource(R.drawable.bg_new_my_site_grey)
            }
            2 ->{
                requireView().findViewById<View>(R.id.view_position1).setBackgroundResource(R.drawable.bg_new_my_site_grey)
                requireView().findViewById<View>(R.id.view_position2).setBackgroundResource(R.drawable.bg_new_my_site_grey)
                requireView().findViewById<View>(R.id.view_position3).setBackgroundResource(R.drawable.bg_new_my_site_green)
            }
        }
    }


    @SuppressLint("WrongConstant")
    override fun onDestroy() {
        super.onDestroy()
        stateDialog?.dismiss()
        // Cancels the whole MainScope, which stops the carousel loop and any other coroutine
        // launched from this fragment.
        cancel()
    }

    private var mConfigDialog: ConfigEditDialog? = null
    /**
     * A new ConfigEditDialog is built on every call. When OK is pressed, the listener reads
     * firstKey and content from the dialog at that moment. A rename is sent only when the content
     * is not empty and both values are non-null.
     */
    internal fun showEditDialog(id: String?, title: String?, siteName: String?) {

        mConfigDialog = ConfigEditDialog(activity)
        mConfigDialog!!.setOnOkClickListener {
            val firstKey = mConfigDialog?.firstKey
            val content = mConfigDialog?.content
            if (!TextUtils.isEmpty(content)) {
                if (null != firstKey && null != content) {
                    val renameDeviceRq = RenameDeviceRq(firstKey, content)
                    powerCenterViewModel.renameSite(renameDeviceRq)
                }
            }
        }
        // These are set after the listener is attached. That is fine because the listener reads
        // them only when OK is clicked.
        mConfigDialog!!.firstKey = id
        mConfigDialog!!.title = title
        mConfigDialog!!.content = siteName
        mConfigDialog!!.showMyDialog("")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, @Nullable data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var capturePath = ""
        // A completed move: show a tip, fetch again and clear the selection, then return so the
        // later branches are skipped.
        if (requestCode == 600 && resultCode == 600) {
            iosTipsDialog?.show(getString(R.string.common_execut_success), Toast.LENGTH_SHORT)

            adapter.setList(null)
            powerCenterViewModel.getSingleSite(siteId)
            manageBean.checked = false
            manageBean.id = ""
            manageBean.siteName = ""
            return
        }

        when {
            // PhotoPicker.REQUEST_CODE is the request code passed to PhotoPicker in showPhotoPicker. A cancel gives
            // null data, and the method returns. Only the first photo is used, which matches
            // setPhotoCount(1).
            requestCode == PhotoPicker.REQUEST_CODE -> {//相册
                if (data == null) return
                val photos: ArrayList<String> = data.getStringArrayListExtra("SELECTED_PHOTOS")!!
                // The site id comes back from the picker's result and is passed on to the upload
                // screen unchanged.
                val siteID: String? = data.getStringExtra("SITE_ID")

                // The chosen path goes to ActivityImgUpload under request 2002. Its result is
                // handled by the result-code branches below.
                val s = photos[0]
                val intent = Intent(
                    activity,
                    ActivityImgUpload::class.java
                )
                intent.putExtra("filePath", s)
                intent.putExtra("siteId", siteID)
                startActivityForResult(intent, 2002)

            }
            // Uses the captureManager stored by showCamera or showPhotoPicker. galleryAddPic runs
            // before the path is read, and the site id comes from PowerDetalActivity.id, not from
            // siteId.
            requestCode == ImageCaptureManager.REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK -> {//相机
                captureManager?.galleryAddPic()
                captureManager?.currentPhotoPath?.let { capturePath = it }
                val intent = Intent(
                    activity,
                    ActivityImgUpload::class.java
                )
                intent.putExtra("filePath", capturePath)
                intent.putExtra("siteId", PowerDetalActivity.id)
                startActivityForResult(intent, 2002)
            }
            // These branches test only the result code. Because when checks in order, the two
            // request-code branches above take priority.
            resultCode == 2002 -> {//上传成功
                ToastUtil.showShort(
                    activity,
                    getString(R.string.upload_success)
                )
                powerCenterViewModel.getSingleSite(siteId)
            }
            // Another result code that counts as success and triggers a re-fetch of the site.
            resultCode == 2033 -> {
                ToastUtil.showShort(
                    activity,
                    getString(R.string.common_execut_success)
                )

                powerCenterViewModel.getSingleSite(siteId)
            }
        }
    }

    /**
     * Stores the capture manager so the camera branch of onActivityResult can read the photo path.
     * The picker allows one photo, shows a camera entry, hides GIFs and tags the pick with
     * PowerDetalActivity.id.
     */
    fun showPhotoPicker(captureManager: ImageCaptureManager?) {
        this.captureManager = captureManager
        activity?.let {
            PhotoPicker.builder()
                .setPhotoCount(1)
                .setShowCamera(true).setShowGif(false).setPreviewEnabled(true)
                .setSiteId(PowerDetalActivity.id)
                .start(it, this, PhotoPicker.REQUEST_CODE)
        }

    }

    fun showCamera(captureManager: ImageCaptureManager?) {
        this.captureManager = captureManager
        // The capture manager is stored before the camera starts, because the result handler needs
        // it later.
        startActivityForResult(captureManager?.dispatchTakePictureIntent(), ImageCaptureManager.REQUEST_TAKE_PHOTO)
    }

    /**
     * viewPage 适配器
     */
    inner class MyPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

        /**
         * Only positions 0 and 1 exist, which matches getItemCount. Page 0 gets the siteInfo
         * field, and page 1 gets the fixed argument "2".
         */
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> DataFragment.newInstance(siteInfo)
                1 -> ImageFragment.newInstance("2")
                else -> throw IndexOutOfBoundsException("一共只有两个fragment")
            }
        }

        override fun getItemCount(): Int = 2
    }

    /**
     * newInstance stores the id in the fragment's arguments, so each instance keeps its own id
     * and it survives recreation.
     */
    companion object {
        fun newInstance(id:String): PowerDetalFragment {
            val fragment = PowerDetalFragment()
            fragment.arguments = Bundle().apply { putString("id", id) }
            return fragment
        }
    }

    /**
     * Binds each device row: the title is sn and alias joined by a colon, then the model, an
     * optional status colour and the checkbox state. Tapping the row opens the gateway detail
     * screen.
     */
    class CentralListAdapter :
        BaseQuickAdapter<DeviceInfo, BaseViewHolder>(R.layout.gateway_center2), LoadMoreModule {
        @SuppressLint("UseCompatLoadingForDrawables")
        override fun convert(holder: BaseViewHolder, item: DeviceInfo) {

            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.siteName)?.text = item.sn+":"+item.assetAlias
            holder.getViewOrNull<TextView>(com.zeninfor.operator.googleMapChint.R.id.currentTotalPower)?.text = item.model

            // Normalises the colour before parsing. Example: " 00FF00 " is trimmed to "00FF00" and
            // becomes "#00FF00". A null or empty colour leaves the indicator's background
            // unchanged.
            var rgb = item.statusColor

            rgb = rgb?.trim()

            if (rgb != null) {
                if (rgb != "") {
                    if (rgb[0] != '#') {
                        rgb = "#$rgb"
                    }
                    holder.getViewOrNull<ShapeableImageView>(R.id.siteStateRGB)?.setBackgroundColor(Color.parseColor(rgb))
                }
            }

            // Reflects the item's flag, so the rebind after a selection unticks every other row.
            holder.getViewOrNull<CheckBox>(R.id.state_checkbox)?.isChecked = item.isChecked

            holder.getViewOrNull<ConstraintLayout>(R.id.cl_root)?.let {
                it.setOnClickListener {_ ->
                    if (item.id == null) return@setOnClickListener

                    val intent =
                        Intent(context, GatewayDetailActivity::class.java)

                    // The id is sent twice, as "id" and as DEVICE_ID in the bundle. The bundle
                    // also carries a bean with the model, location id and alias under
                    // Constants.APP_PROJECT.
                    intent.putExtra("id", item.id)

                      val  mySiteInfoGatewayBean =
                            MySiteInfoGatewayBean()
                        mySiteInfoGatewayBean.model = item.model
                        mySiteInfoGatewayBean.gatewayLocationId = item.gatewayLocationId
                        mySiteInfoGatewayBean.assetAlias = item.assetAlias

                        val bundle = Bundle()
                        bundle.putString("DEVICE_ID", item.id)
                        bundle.putSerializable(
                            Constants.APP_PROJECT,
                            mySiteInfoGatewayBean as Serializable?
                        )
                        intent.putExtras(bundle)

                    // Starts from the adapter's context, because the adapter has no direct
                    // reference to the fragment.
                    context.startActivity(intent)
                }
            }
        }
    }

}
