/*
 * Shows a site's profile as a list of editable setting rows under a tappable header photo, and
 * sends each edit or photo to helper functions for saving. onCreate builds the choice labels and
 * the permission observer. onCreateView reads the SiteDetailsInfo argument, wires the refresh
 * spinner, header and row clicks. onViewCreated then creates the ViewModel and loads the list.
 * Taps open either the shared EditTextDialog or a single-choice AlertDialog. The chosen index is
 * mapped to a stored code before it is saved. Photo changes check permissions, then go through the
 * camera or album launchers, and each upload result triggers refresh().
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.UriUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.dialog.EditTextDialog
import com.dordatia.operator.ext.click
import com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting.upload_image.UploadImageActivity
import com.dordatia.operator.mvp.base.BaseViewModel
import com.dordatia.operator.permission.RequestPermissionLifecycleObserver
import com.dordatia.operator.smart_link.ui.BaseFragment
import com.dordatia.operator.smart_link.ui.item.OptionItem
import com.dordatia.operator.smart_link.ui.widget.BottomListDialog2
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import java.io.File
import pub.devrel.easypermissions.EasyPermissions

/**
 * 站点资料设置
 */
class ProfileSettingsFragment : BaseFragment(), Tips by TipsDelegate() {

    /**
     * Label order is significant: a chosen index i is later mapped through a matching values
     * array, so siteTypeArray[0] pairs with type 1 and gridArray[i] with grid type i + 1.
     */
    internal lateinit var siteTypeArray: Array<String>
    internal lateinit var gridArray: Array<String>

    /**
     * Set only in onCreateView when the SITE_INFO argument is present; on the illegal-operation
     * path it stays uninitialised, and any later read of it throws.
     */
    internal lateinit var siteInfo: SiteDetailsInfo
    internal var refreshLayout: SwipeRefreshLayout? = null

    /**
     * Null until onViewCreated, so refresh() before that only shows the spinner and launches
     * nothing.
     */
    internal var viewModel: ProfileSettingsViewModel? = null
    internal var editTextDialog: EditTextDialog? = null
    /**
     * Hands the fragment's ViewModel to BaseFragment; returns null while viewModel is not yet
     * created.
     */
    override fun getBaseViewModel(): BaseViewModel? {
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built from resources in onCreate so the labels follow the current locale; the four
        // entries line up with grid type codes 1 to 4 in the GRID_TYPE handler.
        gridArray = arrayOf(
            getString(R.string.site_info_d_all_g),
            getString(R.string.site_info_d_self_c),
            getString(R.string.site_info_offline_grid),
            getString(R.string.site_info_all_grid)
        )

        // Two labels, matched by position to the codes 1 and 5 used in the SITE_TYPE handler.
        siteTypeArray = arrayOf(
            getString(R.string.common_PV_site),
            getString(R.string.common_ess_site)
        )

        //打开view，菜单
        setHasOptionsMenu(true)

        // Uses the host activity's result registry; the observer is tied to this fragment's
        // lifecycle so its registrations follow the fragment's create and destroy.
        val registry = requireActivity().activityResultRegistry
        requestPermissionLifecycleObserver = RequestPermissionLifecycleObserver(registry)
        lifecycle.addObserver(requestPermissionLifecycleObserver)
    }

    override fun onResume() {
        super.onResume()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ViewModelProvider(this) scopes the ViewModel to this fragment, so it survives
        // configuration changes but not the fragment itself.
        viewModel = ViewModelProvider(this)[ProfileSettingsViewModel::class.java]

        // Each completion emission reloads the profile through refresh() and then clears the swipe
        // spinner; observing with viewLifecycleOwner stops delivery once the view is destroyed.
        viewModel?.completion?.observe(viewLifecycleOwner) {
            refresh()
            refreshLayout?.isRefreshing = false
        }

        showList()
    }


    /**
     * Starts a reload. Called by pull-to-refresh, by ViewModel completion and after the upload
     * activity returns.
     */
    fun refresh() {

        // Spinner goes on before the coroutine starts, so the user sees the reload even if the
        // coroutine waits for the lifecycle.
        refreshLayout?.isRefreshing = true

        viewModel?.let { model ->

            lifecycleScope.launchWhenCreated {
                // launchWhenCreated suspends the block while the lifecycle is below CREATED and
                // cancels it on destroy, so refreshProfile never runs against a destroyed
                // fragment.
                refreshProfile(viewModel = model,fragment = this@ProfileSettingsFragment)
            }
        }
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment reaches CREATED. GetContent yields null when the user backs out, and
     * that case is ignored.
     */
    val getContent = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) {
            return@registerForActivityResult
        }
        // The picked image's Uri goes straight to uploadPickedImage; it never touches
        // photoTempFile, which belongs to the camera path only.
        lifecycleScope.launchWhenCreated {
            uploadPickedImage(fragment = this@ProfileSettingsFragment,uri = uri)
        }
    }

    /**
     * TakePicture writes into the Uri created by openCameraActivity and reports true only when an
     * image was saved, so a cancelled shot never opens the upload screen.
     */
    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
            if (success) {
                gotoUploadImage()
            }
        }

    /**
     * Shared between openCameraActivity, which creates it, and gotoUploadImage, which reads it
     * after the camera returns; a null value makes gotoUploadImage do nothing.
     */
    internal var photoTempFile: File? = null

    /**
     * Whatever the upload activity returns, the result data is ignored and the profile is simply
     * reloaded.
     */
    private val gotoUploadImageActivity = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        refresh()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.profile_settings_layout, container, false)

        // The argument is written by newInstance; a fragment created any other way has no
        // SITE_INFO and takes the early-return branch below.
        val info: SiteDetailsInfo? = arguments?.getParcelable(
            SITE_INFO
        )
        // Without site info, the user gets a tip whose cancel listener comes from
        // illegalOperationListener. The bare inflated view is returned with no adapter, header or
        // click handling set up.
        if (info == null) {
            activity?.apply {
                showTipsWillUserClose(
                    msg = getString(R.string.cm_illegal_operation),
                    cancelListener = illegalOperationListener(activity = this)
                )
            }
            return view
        }
        siteInfo = info

        // The spinner is on from the start and is turned off only by the completion observer, so
        // it stays visible until the first load reports back.
        refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply {
            isRefreshing = true
            setOnRefreshListener {
                refresh()
            }
        }

        // If no context is available, the dialog, header and adapter are never set up. The early
        // return also skips the row-click wiring further down.
        context?.let { nnContext ->
            context?.let { nnContext ->
                editTextDialog = EditTextDialog(nnContext)
            } ?: return view

            // The header is a plain image view, 200 dp tall and full width, added above the
            // settings rows rather than being one of the adapter's items.
            val header = AppCompatImageView(nnContext)
            header.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(200f)
            )

            // Glide falls back to site_default_image when the config picture fails to load; a null
            // picture also fails, so sites without a photo show the default. centerCrop fills the
            // 200 dp box.
            Glide.with(nnContext)
                .load(siteInfo.config?.picture)
                .error(R.mipmap.site_default_image)
                .dontAnimate()
                .centerCrop()
                .into(header)
            //站点头像
            header.click {
                // Tapping the header offers two options, take a photo or pick from the album. Each
                // option routes through a permission check before its launcher runs.
                BottomListDialog2(it.context).apply {
                    setTitle(nnContext.getString(R.string.site_change_picture))
                    val list = listOf(
                        OptionItem(
                            CAPTURE,
                            nnContext.getString(R.string.sitelist_take_picture),
                            "", 1, true
                        ),
                        OptionItem(
                            PHOTO_ALBUM,
                            nnContext.getString(R.string.sitelist_select_album),
                            "", 1, true
                        )
                    )
                    setList(list)
                    // The dialog is dismissed first, then the item key picks the path; keys other
                    // than CAPTURE and PHOTO_ALBUM fall through and do nothing.
                    setOnItemClickListener { item, _ ->
                        dismiss()
                        when (item?.key) {
                            CAPTURE -> {
                                checkCameraPermission()
                            }
                            PHOTO_ALBUM -> {
                                checkExternalStoragePermission()
                            }
                        }
                    }
                    show()
                }
            }

            // The adapter is attached before the header is set; the header is added through
            // BaseQuickAdapter's header support, not as a list item.
            view.findViewById<RecyclerView>(R.id.profileListRv).adapter = adapter
            adapter.setHeaderView(header)
        } ?: return view


        adapter.setOnItemClickListener { _, _, position ->

            val item = adapter.getItem(position)

            // Rows with operable false ignore taps here. The adapter also marks them unclickable
            // and dims their icon.
            if (item.operable) {

                when (item.key) {

                    // Name and address share one plain-text editor. The single EditTextDialog is
                    // closed if open, then refilled with this row's value, title and an OK
                    // listener bound to this item.
                    SITE_NAME, ADDRESS -> {
                        editTextDialog?.let { dialog ->

                            if (dialog.isShowing == true) {
                                dialog.dismiss()
                            }

                            // A null value opens the editor empty rather than showing the text
                            // "null".
                            dialog.setValue(item.value ?: "")
                            dialog.setInputType(InputType.TYPE_CLASS_TEXT)
                            dialog.setTitle(item.name)
                            dialog.setOkListener(
                                textOkListener(
                                    fragment = this@ProfileSettingsFragment,
                                    item = item
                                )
                            )
                            dialog.show()
                        }
                    }


                    SITE_TYPE -> {

                        if (editTextDialog?.isShowing == true) editTextDialog?.dismiss()

                        // The site types behind siteTypeArray: PV (1) and ESS (5).
                        val values = arrayOf(1, 5)

                        // Holds the index of the current type in values, or -1 when it matches
                        // neither; for example type 3 gives -1, and the dialog then opens with
                        // nothing preselected.
                        var siteType = -1

                        for (i in values.indices) {
                            if (values[i] == siteInfo.type) {
                                siteType = i
                                break
                            }
                        }

                        // The choice starts at the preselected index. If nothing was preselected
                        // and the user presses OK without choosing, it stays -1 and fails the
                        // range check, so a tip dialog is shown instead of a save.
                        var inputS = siteType

                        // With no attached activity no dialog is shown and the click handler
                        // returns.
                        activity?.let { nActivity ->

                            androidx.appcompat.app.AlertDialog.Builder(nActivity)
                                .setTitle(item.name)
                                .setSingleChoiceItems(siteTypeArray, siteType) { _, in1: Int ->
                                    inputS = in1
                                }
                                .setPositiveButton(getString(R.string.common_ok)) { _, _ ->
                                    if (inputS >= 0 && inputS <= values.size - 1) {

                                        lifecycleScope.launchWhenCreated {
                                            saveSiteType(
                                                fragment = this@ProfileSettingsFragment,
                                                item = item,
                                                index = inputS
                                            )
                                        }

                                    } else {
                                        activity?.showTipsByDialog(getString(R.string.dg_r_returnStatus_2))
                                    }
                                }
                                .setNegativeButton(getString(R.string.common_cancel), null)
                                .show()
                        } ?: return@setOnItemClickListener
                    }


                    GATEWAY_INTERVAL -> {

                        if (editTextDialog?.isShowing == true) editTextDialog?.dismiss()

                        // Interval choices in minutes; the matching label array must keep the same
                        // order, since saveGatewayInterval receives both values and the chosen
                        // index.
                        val values = arrayOf(1 , 5 , 10 , 20)

                        val array = arrayOf(
                            "${1} ${getString(R.string.common_unit_minute)}",
                            "${5} ${getString(R.string.common_unit_minute)}",
                            "${10} ${getString(R.string.common_unit_minute)}",
                            "${20} ${getString(R.string.common_unit_minute)}"
                        )
                        var siteType = -1

                        for (i in 0..3) {
                            // uploadInterval is divided by 60 with integer division before
                            // matching. For example, 600 gives 10 and preselects index 2, and 90
                            // gives 1 and preselects index 0. A null interval matches nothing and
                            // leaves -1.
                            if (values[i] == siteInfo.uploadInterval?.div(60)) {
                                siteType = i
                                break
                            }
                        }

                        // Same rule as the site type dialog: OK with -1 or any out-of-range index
                        // shows the tip instead of saving.
                        var inputS = siteType

                        activity?.let { nActivity ->

                            androidx.appcompat.app.AlertDialog.Builder(nActivity)
                                .setTitle(item.name)
                                .setSingleChoiceItems(array, siteType) { _, in1: Int ->
                                    inputS = in1
                                }
                                .setPositiveButton(getString(R.string.common_ok)) { _, _ ->
                                    if (inputS >= 0 && inputS <= values.size - 1) {
                                        lifecycleScope.launchWhenCreated {
                                            saveGatewayInterval(
                                                fragment = this@ProfileSettingsFragment,
                                                item = item,
                                                values = values,
                                                index = inputS
                                            )
                                        }
                                    } else {
                                        activity?.showTipsByDialog(getString(R.string.dg_r_returnStatus_2))
                                    }
                                }
                                .setNegativeButton(getString(R.string.common_cancel), null)
                                .show()
                        } ?: return@setOnItemClickListener
                    }


                    ELECTRICITY_PRICE -> {

                        editTextDialog?.let { dialog ->

                            if (dialog.isShowing == true) {
                                dialog.dismiss()
                            }

                            // The row value carries a unit after a space, so only the first token
                            // is edited; a value like "12.5 x" puts "12.5" in the field, and a
                            // null value gives an empty field.
                            dialog.setValue(
                                (item.value?.split(" "))?.getOrNull(0) ?: ""
                            )
                            dialog.setTitle(item.name)
                            // Combining the number class with the decimal flag lets the keyboard
                            // accept a decimal point but not letters.
                            dialog.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                            dialog.setOkListener(
                                numberOkListener(
                                    fragment = this@ProfileSettingsFragment,
                                    item = item
                                )
                            )
                            dialog.show()
                        } ?: return@setOnItemClickListener
                    }


                    INSTALLED_CAPACITY -> {

                        editTextDialog?.let { dialog ->

                            if (dialog.isShowing == true) {
                                dialog.dismiss()
                            }

                            dialog.setValue(
                                (item.value?.split(" "))?.getOrNull(0) ?: ""
                            )
                            dialog.setTitle(item.name)
                            dialog.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                            dialog.setOkListener(
                                numberOkListener(
                                    fragment = this@ProfileSettingsFragment,
                                    item = item
                                )
                            )
                            dialog.show()
                        } ?: return@setOnItemClickListener
                    }

                    GRID_TYPE -> {

                        if (editTextDialog?.isShowing == true) editTextDialog?.dismiss()

                        // Grid codes 1 to 4 follow gridArray's order, so index i is saved as code
                        // i + 1 by way of this array.
                        val values = arrayOf(1, 2, 3, 4)

                        var siteType = -1

                        for (i in 0..3) {
                            // A gridType outside 1 to 4, or null, leaves the dialog with no
                            // preselection.
                            if (values[i] == siteInfo.gridType) {
                                siteType = i
                                break
                            }
                        }

                        var inputS = siteType
                        activity?.let { nActivity ->

                            androidx.appcompat.app.AlertDialog.Builder(nActivity)
                                .setTitle(item.name)
                                .setSingleChoiceItems(gridArray, siteType) { _, in1: Int ->
                                    inputS = in1
                                }
                                .setPositiveButton(getString(R.string.common_ok)) { _, _ ->
                                    if (inputS >= 0 && inputS <= values.size - 1) {
                                        lifecycleScope.launchWhenCreated {
                                            saveGridType(
                                                fragment = this@ProfileSettingsFragment,
                                                item = item,
                                                values = values,
                                                index = inputS
                                            )
                                        }
                                    } else {
                                        activity?.showTipsByDialog(getString(R.string.dg_r_returnStatus_2))
                                    }
                                }
                                .setNegativeButton(getString(R.string.common_cancel), null)
                                .show()
                        } ?: return@setOnItemClickListener
                    }
                    // Unlike the dialog-based rows, timezone and country do not close an open
                    // EditTextDialog first; the item is handed to its loader coroutine as is.
                    TIMEZONE -> {
                        lifecycleScope.launchWhenCreated {
                            loadTimeZone(
                                fragment = this@ProfileSettingsFragment,
                                item = item
                            )
                        }
                    }
                    RATE_UNIT -> {
                        // The loading indicator is shown before the coroutine starts, so it covers
                        // any wait while loadRateUnit runs.
                        activity?.showLoading(
                            getString(R.string.loading)
                        )
                        lifecycleScope.launchWhenCreated {
                            loadRateUnit(
                                fragment = this@ProfileSettingsFragment,
                                item = item
                            )
                        }
                    }
                    COUNTRY -> {
                        lifecycleScope.launchWhenCreated {
                            loadCountry(
                                fragment = this@ProfileSettingsFragment,
                                item = item
                            )
                        }
                    }

                }
            }
        }

        return view
    }

    /**
     * Called from onViewCreated; the initial list content comes from loadList, run under
     * launchWhenCreated.
     */
    internal fun showList() {

        lifecycleScope.launchWhenCreated {
            loadList(fragment = this@ProfileSettingsFragment)
        }
    }

    /**
     * Requests any image MIME type; the result arrives in the getContent callback.
     */
    internal fun openPhotoAlbum() {
        getContent.launch("image/*")
    }

    /**
     * Only works after openCameraActivity has set photoTempFile. It passes the site id, the temp
     * file's path and the current description to UploadImageActivity, and its return triggers
     * refresh().
     */
    internal fun gotoUploadImage() {
        val tempFile = this.photoTempFile ?: return
        activity?.let {
            gotoUploadImageActivity.launch(
                UploadImageActivity.getStartIntent(
                    activity = it,
                    siteId = siteInfo.id,
                    filePath = tempFile.path,
                    description = siteInfo.config?.description
                )
            )

        }
    }

    /**
     * 打开拍照Activity
     */
    internal fun openCameraActivity() {
        // createTempFile makes a new, uniquely named .jpg in the default temp directory on each
        // call. It replaces any earlier photoTempFile, so only the latest shot can be uploaded.
        val tempFile = File.createTempFile("S_P", ".jpg")
        this.photoTempFile = tempFile
        // The camera app writes into this Uri, which wraps the temp file; takePicture's callback
        // then continues with gotoUploadImage.
        takePicture.launch(UriUtils.file2Uri(tempFile))
    }

    /**
     * 检测是否有拍照权限
     */
    internal fun checkCameraPermission() {

        activity?.let { nActivity ->

            val perms = arrayOf(Manifest.permission.CAMERA)
            // Opens the camera only when every permission in perms is granted; otherwise the
            // request runs in a coroutine, and after a trip to app settings the check is repeated
            // by gotoAppDetailsSettingsOpenCameraPermission.
            if (EasyPermissions.hasPermissions(nActivity, *perms)) {
                // Have permission, do the thing!
                openCameraActivity()
            } else {
                // Ask for one permission
                lifecycleScope.launchWhenCreated {
                    // Does nothing if the fragment has no activity, since the check and the
                    // request both need it.
                    requestCameraPermission(
                        activity = nActivity,
                        perms = perms
                    )
                }
            }
        }
    }

    /**
     * Same flow as checkCameraPermission, but for READ_EXTERNAL_STORAGE, and leading to
     * openPhotoAlbum.
     */
    internal fun checkExternalStoragePermission() {

        activity?.let { nActivity ->

            val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            if (EasyPermissions.hasPermissions(nActivity, *perms)) {
                // Have permission, do the thing!
                openPhotoAlbum()
            } else {
                // Ask for one permission
                lifecycleScope.launchWhenCreated {
                    requestExternalStoragePermission(
                        activity = nActivity,
                        perms = perms
                    )
                }
            }
        }
    }

    /**
     * Binds each OptionItem's name and value to a row. Operability controls both the icon's look
     * and whether the row can be tapped.
     */
    class SettingListAdapter : BaseQuickAdapter<OptionItem<String>, BaseViewHolder>(R.layout.item_option2) {

        override fun convert(holder: BaseViewHolder, item: OptionItem<String>) {

            holder.setText(R.id.nameTv, item.name)
            holder.setText(R.id.valueTv, item.value)

            val ic1 = holder.getView<AppCompatImageView>(R.id.ic1)
            // Operable rows get a fully opaque icon, while locked rows drop to 0.2 alpha and stop
            // taking taps; both branches set both values because recycled holders may carry the
            // other state.
            if (item.operable) {
                ic1.alpha = 1f
                holder.itemView.isClickable = true

            } else {
                ic1.alpha = 0.2f
                holder.itemView.isClickable = false
            }
        }

    }

    /**
     * A single adapter instance shared by onCreateView, which attaches it and handles clicks, and
     * the list-loading code that fills it.
     */
    internal val adapter = SettingListAdapter()

    /**
     * Assigned in onCreate before the fragment can handle any clicks, so permission requests made
     * later find it initialised.
     */
    internal lateinit var requestPermissionLifecycleObserver: RequestPermissionLifecycleObserver
    /**
     * Coming back from the app settings screen, the camera check runs again: if permission was
     * granted there the camera opens, otherwise it is requested again.
     */
    internal val gotoAppDetailsSettingsOpenCameraPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        checkCameraPermission()
    }
    /**
     * Same re-check after app settings, for storage permission and the album picker.
     */
    internal val gotoAppDetailsSettingsOpenExternalStoragePermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        checkExternalStoragePermission()
    }


    companion object {

        private const val CAMERA_REQUEST_CODE = 0x5274

        /**
         * Bundle key shared by newInstance, which writes it, and onCreateView, which reads it.
         */
        private const val SITE_INFO = "SITE_INFO"
        private const val CAPTURE = "Shoot"
        private const val PHOTO_ALBUM = "PHOTO_ALBUM"
        private const val SITE_NAME = "siteName"
        private const val ADDRESS = "address"
        private const val SITE_TYPE = "siteType"
        private const val GATEWAY_INTERVAL = "gatewayInterval"
        private const val ELECTRICITY_PRICE = "electricityPrice"
        private const val INSTALLED_CAPACITY = "installedCapacity"
        private const val GRID_TYPE = "gridType"
        private const val TIMEZONE = "timeZone"
        private const val RATE_UNIT = "rateUnit"
        private const val COUNTRY = "country"

        /**
         * The only shown way to pass site info in; the SiteDetailsInfo is stored as a Parcelable
         * so it is restored with the fragment's arguments after recreation.
         */
        fun newInstance(siteInfo: SiteDetailsInfo): ProfileSettingsFragment {
            val fragment = ProfileSettingsFragment()
            val bundle = Bundle()
            bundle.putParcelable(SITE_INFO, siteInfo)
            fragment.arguments = bundle
            return fragment
        }

    }

}
