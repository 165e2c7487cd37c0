/*
 * Shows a paged list of sites that can be filtered by status and keyword, and launches the screens
 * and dialogs for each site's actions. Every reload goes through the presenter's getSiteList with
 * the current page, LIST_STATE and search text, and the result comes back through the
 * getSiteList(bean) callback. That callback clears the list on page 1 and appends on later pages.
 * Deletion and error reporting go through SiteViewModel LiveData instead. Photo picking and camera
 * capture leave through EventBus posts and return via onActivityResult, which forwards the chosen
 * file to an upload screen.
 */
package com.dordatia.g3.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dordatia.g3.adapter.NewMySiteAdapter
import com.dordatia.g3.bean.site.NewSiteListBean
import com.dordatia.g3.ui.activity.EventActivity
import com.dordatia.g3.ui.activity.MySiteInfoActivity
import com.dordatia.g3.ui.activity.MySiteSettingActivity
import com.dordatia.operator.Event.MySiteGPSChangeEventBus
import com.dordatia.operator.Event.RefreshMySiteDataEventBus
import com.dordatia.operator.Event.SelectAlbumEventBus
import com.dordatia.operator.Event.SelectCameraEventBus
import com.dordatia.operator.R
import com.dordatia.operator.dialog.DeleteHintDialog
import com.dordatia.operator.dialog.SelectPhotoTypeDialog
import com.dordatia.operator.mvp.site.SiteViewModel
import com.dordatia.operator.presenter.NewMySitePresenter
import com.dordatia.operator.ui.activity.ActivityImgUpload
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.ui.activity.MySiteGoogleMapsActivity
import com.dordatia.operator.util.AppUtils
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.dialog.StateDialog
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.dordatia.operator.util.refresh.SwipyRefreshLayout
import com.dordatia.operator.util.refresh.SwipyRefreshLayoutDirection
import com.dordatia.operator.util.view.OnRecyclerTypeListener
import com.dordatia.operator.view.NewMySiteView
import com.hwangjr.rxbus.annotation.Subscribe
import com.tbruyelle.rxpermissions2.RxPermissions

import de.greenrobot.event.EventBus

import java.util.ArrayList

import kotlinx.coroutines.Job

import me.iwf.photopicker.PhotoPicker
import me.iwf.photopicker.utils.ImageCaptureManager

/**
 * The Tips interface is implemented by delegation to a TipsDelegate instance, so its members need
 * no overrides here.
 */
class NewMySiteFragment : BaseSupportFragment(),NewMySiteView, OnRecyclerTypeListener,
    RadioGroup.OnCheckedChangeListener, Tips by TipsDelegate() {

    /**
     * Created in myInitView and then used with !! by every reload path, so those paths assume
     * myInitView has already run.
     */
    var presenter: NewMySitePresenter? = null
    var adapter: NewMySiteAdapter? = null
    /**
     * The same ArrayList instance is handed to the adapter, so clearing or appending here changes
     * what the adapter shows once it is notified.
     */
    var list: ArrayList<NewSiteListBean.SiteInformations>? = null
    /**
     * Running sum of vertical scroll offsets, used only to decide whether totalTV is visible.
     */
    var touchCount = 0
    var captureManager: ImageCaptureManager? = null
    private var stateDialog: StateDialog? = null

    /**
     * One of these strings is copied into LIST_STATE and sent as the status argument of every
     * getSiteList request.
     */
    val SITE_TOTAL = "0" //網站列表  全部
    val SITE_NORMAL = "2" //網站列表  正常
    val SITE_ABNORMAL = "4" //網站列表  異常
    val SITE_OFFLINE = "3" //網站列表  離線

    /**
     * Holds the id of the site chosen for a photo, so that a later camera result can be uploaded
     * against it.
     */
    var siteId: String = ""

    var LIST_STATE = "0" //NORMAL: 正常; ABNORMAL: 異常; OFFLINE: 離線; TOTAL: 全部
    /**
     * Set before each request and read again when the response arrives, so the callback treats the
     * data as a first page or an extra page according to the latest request.
     */
    var page = 1 //要获取的页数

    private var viewModel: SiteViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders
            .of(this)
            .get(SiteViewModel::class.java)

        viewModel?.apply {
            deleteSuccessLiveData.observe(viewLifecycleOwner){
                stateDialog?.show(getString(R.string.delete_successful), R.drawable.ic_success)

                page = 1
                // After a successful delete, the list reloads from page 1 with the current filter
                // and search text, so the removed site disappears.
                presenter?.getSiteList(1, LIST_STATE,this@NewMySiteFragment.view!!.findViewById<EditText>(R.id.searchSiteNameET).text.toString())
            }
            error_2.observe(viewLifecycleOwner) { message ->
                message?.let {
                    if (stateDialog != null)
                        stateDialog!!.show(message, R.drawable.ic_login_error_hint)
                }
            }
            errorStringRes_2.observe(viewLifecycleOwner) { messageRes ->
                messageRes?.let {
                    if (stateDialog != null)
                        stateDialog!!.show(getString(messageRes), R.drawable.ic_login_error_hint)
                }
            }
            notLoggedIn.observe(viewLifecycleOwner) {
                // Skips the redirect when the fragment has no activity. The new-task and
                // clear-task flags drop the back stack, so MainActivity starts alone with the
                // logout extra.
                val activity = activity ?: return@observe
                val intent =  Intent(activity, MainActivity::class.java)
                intent.putExtra("logout",true)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent)
                activity.finish()
            }
        }

    }

    override fun onResume() {
        super.onResume()

        page = 1
        // Reloads page 1 on every resume, so returning from any screen this fragment launched
        // shows fresh data.
        presenter!!.getSiteList(page, LIST_STATE,view!!.findViewById<EditText>(R.id.searchSiteNameET).text.toString())
    }

    override fun myInitView(){
        context?.run { stateDialog = StateDialog(this) }

        list = ArrayList()


        view!!.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener(this)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    //判斷控制排序view的顯示與隱藏
                    /**
                     * dy>0 :网上滑动
                     * dy<0 :网下滑动
                     */
                    touchCount += dy
                    // The label is shown while the summed offset stays below half the list height.
                    // With a height of 1000, scrolling down 600 hides it (600 ≥ 500), and
                    // scrolling back up 200 shows it again (400 < 500).
                    if (touchCount < recyclerView.height / 2) view!!.findViewById<TextView>(R.id.totalTV).visibility = View.VISIBLE else view!!.findViewById<TextView>(
                        R.id.totalTV
                    ).visibility = View.GONE
                }
            })
        view!!.findViewById<SwipyRefreshLayout>(R.id.swipyRefreshLayout).direction = SwipyRefreshLayoutDirection.BOTH
        // A pull from the top resets to page 1, and a pull from the bottom asks for the next page.
        // For example, at page 2 a bottom pull requests page 3, and the response is appended
        // rather than replacing the list.
        view!!.findViewById<SwipyRefreshLayout>(R.id.swipyRefreshLayout).setOnRefreshListener(SwipyRefreshLayout.OnRefreshListener { direction -> //TOP:加载最新数据，BOTTOM:加载更多数据
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                page = 1
            } else {
                page += 1
            }

            //加载数据
            presenter!!.getSiteList(page, LIST_STATE,view!!.findViewById<EditText>(R.id.searchSiteNameET).text.toString())
        })

        presenter = NewMySitePresenter(onContext())
        presenter!!.attachView(this)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(onContext())
        adapter = NewMySiteAdapter()
        adapter!!.list = list
        adapter!!.onRecyclerTypeListener = this
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter!!.notifyDataSetChanged()

        //關鍵字查詢
        view!!.findViewById<EditText>(R.id.searchSiteNameET).setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the search action is consumed. It hides the keyboard and restarts from
                    // page 1 with the typed keyword, and any other action returns false so the
                    // default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        AppUtils.hideKeyboard(view?.findViewById(R.id.searchSiteNameET))
                        page = 1
                        presenter!!.getSiteList(page, LIST_STATE,view!!.findViewById<EditText>(R.id.searchSiteNameET).text.toString())
                        return true
                    }
                    return false
                }
            })

        // The same instance is later passed inside the camera event and read again in
        // onActivityResult for the captured file path.
        captureManager = ImageCaptureManager(onContext())

    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_new_my_site
    }


    /**
     * 列表  狀態  切換
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // An unmatched id leaves LIST_STATE unchanged, but the list is still reloaded from page 1.
        when (checkedId) {
            R.id.totalRB -> LIST_STATE = SITE_TOTAL
            R.id.normalRB -> LIST_STATE = SITE_NORMAL
            R.id.abnormalRB -> LIST_STATE = SITE_ABNORMAL
            R.id.offlineRB -> LIST_STATE = SITE_OFFLINE
        }
        page = 1 //預設從第一頁開始
        presenter!!.getSiteList(page, LIST_STATE,view!!.findViewById<EditText>(R.id.searchSiteNameET).text.toString())
    }

    /**
     * The type string picks the action for the row at position. Every branch reads that row from
     * list, so position must be a valid index of it.
     */
    override fun onItemClickListener(position: Int, type: String) {
        when (type) {
            "0" -> {
                val intent = Intent(onContext(), MySiteInfoActivity::class.java)
                intent.putExtra(Constants.APP_PROJECT, list!![position].getId())
                intent.putExtra("title", list!![position].siteName)
                intent.putExtra("siteid", list!![position].getId())
                startActivity(intent)
            }
            "1" -> {
                val intent = Intent(onContext(), EventActivity::class.java)
                intent.putExtra("siteid", list!![position].getId())
                startActivity(intent)
            }
            "2" -> {
                val intentLocation = Intent(onContext(), MySiteGoogleMapsActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("site", list!![position])
                intentLocation.putExtras(bundle)
                startActivity(intentLocation)
            }
            "3" -> {
                // Stored in the field rather than a local, because the camera result returns later
                // through onActivityResult and needs this id.
                siteId = list!![position].getId()

                SelectPhotoTypeDialog(
                    SelectPhotoTypeDialog.SelectPhotoTypeDialogBuilder(
                        onContext(),
                        object : SelectPhotoTypeDialog.OnClick {
                            override fun onPicture() {
                                // The capture intent is not started here. It is posted in a
                                // SelectCameraEventBus together with the site id, the
                                // REQUEST_TAKE_PHOTO code and the capture manager.
                                val dispatchIntent = captureManager!!.dispatchTakePictureIntent()//啟動拍照的功能
                                EventBus.getDefault()
                                    .post(SelectCameraEventBus(true,dispatchIntent,siteId,ImageCaptureManager.REQUEST_TAKE_PHOTO,captureManager))
                            }

                            override fun onAlbum() {
                                activity?.let {activityNoNull ->
                                    RxPermissions(activityNoNull).request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { granted ->
                                        if (granted) {
                                            EventBus.getDefault().post(SelectAlbumEventBus(true, siteId))
                                        }
                                    }
                                }
                            }
                        }
                    )
                )
            }
            "4" -> {
                val intent = Intent(onContext(), MySiteSettingActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable(Constants.APP_PROJECT,list!![position])
                intent.putExtras(bundle)
                // Opened for a result, so onActivityResult can react when the settings screen
                // finishes.
                startActivityForResult(intent, 2001)
            }
            "5" -> {

                context?.run {
                    DeleteHintDialog(
                        DeleteHintDialog.DeleteHintDialogBuilder(
                            this,
                            getString(R.string.sitelist_remove_confirm_title),
                        DeleteHintDialog.OnClick {
                            // This local siteId shadows the field, so the photo target chosen
                            // earlier is not overwritten.
                            val siteId = list?.get(position)?.id
                            var job: Job? = null
                            siteId?.let { siteId ->
                                job = viewModel?.deleteSite(siteId)
                            }
                            // job stays null when the list, the row id or the view model is
                            // missing. In that case the elvis branch shows the removal-failure
                            // toast, and success is reported later by the deleteSuccessLiveData
                            // observer.
                            job ?: context?.let {
                                it.showTipsByToast(getString(R.string.remove_fail))
                            }
                        })
                    )
                }

            }
        }
    }

    override fun getSiteList(bean: NewSiteListBean) {
        // Stops the refresh spinner whichever direction started the load.
        view!!.findViewById<SwipyRefreshLayout>(R.id.swipyRefreshLayout).isRefreshing = false
        // Page 1 replaces the contents, and any higher page appends to what is already shown.
        if (page == 1) { //第一頁的話則清空集合
            list!!.clear()
        }
        list!!.addAll(bean.getSiteInformations())
        adapter!!.list = list
        adapter!!.notifyDataSetChanged()

        //統計 列表
        view!!.findViewById<RadioButton>(R.id.totalRB).text = bean.totalSites
        // The status radio buttons show the counts from the response as their labels.
        view!!.findViewById<RadioButton>(R.id.normalRB).text = bean.onlineSites
        view!!.findViewById<RadioButton>(R.id.abnormalRB).text = bean.abnormalSites
        view!!.findViewById<RadioButton>(R.id.offlineRB).text = bean.getOfflineSites()
        view!!.findViewById<TextView>(R.id.totalTV).text = bean.getTotalCapacity()
    }

    override fun showLoading() {
        view!!.findViewById<SwipyRefreshLayout>(R.id.swipyRefreshLayout).isRefreshing = true
    }

    override fun hideLoading() {
        view!!.findViewById<SwipyRefreshLayout>(R.id.swipyRefreshLayout).isRefreshing = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code of 2001 refreshes from page 1, whatever the request code was.
        if (resultCode == 2001) { //刷新资料
            page = 1
            presenter!!.getSiteList(page, LIST_STATE,view!!.findViewById<EditText>(R.id.searchSiteNameET).text.toString())

            //从选图页面拿图片
        } else if (requestCode == PhotoPicker.REQUEST_CODE && data != null) {
            // Only the first selected path is forwarded, and it is null when the result carried no
            // list. The site id comes from the picker's result extras rather than from the field.
            val selectedPhotos = data?.getStringArrayListExtra("SELECTED_PHOTOS")
            val siteID = data?.getStringExtra("SITE_ID")
            val filePath = if (selectedPhotos != null) selectedPhotos[0] else null
            val intent = Intent(onContext(), ActivityImgUpload::class.java)
            intent.putExtra("filePath", filePath)
            intent.putExtra("siteId", siteID)
            startActivityForResult(intent, 2002)

            //拍照拿路径
        } else if (requestCode == ImageCaptureManager.REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // The capture manager still holds the path of the photo it created for the camera
            // intent, and the file is sent for upload with the siteId stored when the photo action
            // was chosen.
            captureManager!!.galleryAddPic()
            val filePath = captureManager!!.currentPhotoPath
            val intent = Intent(onContext(), ActivityImgUpload::class.java)
            intent.putExtra("filePath", filePath)
            intent.putExtra("siteId", siteId)
            startActivityForResult(intent, 2002)

            //从上传页面拿结果
        } else if (resultCode == 2002) {
            // A result code of 2002 from the upload screen reports success with a toast.
            showToast(getString(R.string.upload_success))
        }
    }

    //刷新博地资料
    @Subscribe
    fun onEventMainThread(eventBus: RefreshMySiteDataEventBus) {
        // The search text is cleared before it is read back, so this reload always uses an empty
        // keyword on page 1.
        view!!.findViewById<EditText>(R.id.searchSiteNameET).setText("")
        page = 1
        presenter!!.getSiteList(page, LIST_STATE,view!!.findViewById<EditText>(R.id.searchSiteNameET).text.toString())
    }

    @Subscribe
    fun onEventMainThread(eventBus: MySiteGPSChangeEventBus) {
        // A site location change is handled like a data refresh: the keyword is cleared and page 1
        // is reloaded.
        view!!.findViewById<EditText>(R.id.searchSiteNameET).setText("")
        page = 1
        presenter!!.getSiteList(page, LIST_STATE,view!!.findViewById<EditText>(R.id.searchSiteNameET).text.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled before the view is detached.
        presenter!!.cancleRequest()
        presenter!!.detachView()
    }
}
