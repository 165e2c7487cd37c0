/*
 * Runs the home screen, where a side drawer holds tab radio buttons and each selected tab swaps
 * the fragment in the main container between the site list and the event list. The toolbar's right
 * icon acts on whichever tab was last picked, as recorded in tabPosition. On start the activity
 * creates its presenter, warns when there is no network, shows the stored user's name and role,
 * and asks the presenter for the user token on each resume. It also handles photo events posted by
 * fragments: it opens the camera or the album picker, passes the chosen file path and site id to
 * the upload screen under request code 2002, and shows a toast when that screen returns result
 * 2002.
 */
package com.dordatia.g3.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.transition.Explode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dordatia.g3.Event.MyEventListEventBus;
import com.dordatia.g3.common.CommonUtil;
import com.dordatia.g3.common.Constant;
import com.dordatia.g3.common.SPUtils;
import com.dordatia.g3.model.UserInfoModel;
import com.dordatia.g3.mvp.HomePageContract;
import com.dordatia.g3.mvp.HomePagePresenter;
import com.dordatia.g3.ui.fragment.MyEventListFragment;
import com.dordatia.g3.ui.fragment.NewMySiteFragment;
import com.dordatia.g3.ui.widget.LinkitDialog;
import com.dordatia.operator.Event.RefreshMySiteDataEventBus;
import com.dordatia.operator.Event.SelectAlbumEventBus;
import com.dordatia.operator.Event.SelectCameraEventBus;
import com.dordatia.operator.R;
import com.dordatia.operator.dialog.SelectTimeDialog;
import com.dordatia.operator.mvp.site.add_site.AddSiteActivity;
import com.dordatia.operator.ui.activity.ActivityImgUpload;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.activity.ChangeGatewayActivity;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.util.Constants;
import com.dordatia.operator.util.SharedPrefUtil;
import com.google.android.material.navigation.NavigationView;
import com.hwangjr.rxbus.annotation.Subscribe;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.utils.ImageCaptureManager;

public class HomePageActivity extends BaseActivity implements HomePageContract.View, RadioGroup.OnCheckedChangeListener,
        View.OnClickListener {

    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.nav_view)
    NavigationView mNavView;
    @BindView(R.id.tv_center_icon)
    MyTextView mTvCenterIcon;

    /**
     * 当前tab显示的index
     */
    private int tabPosition = 1;

    /**
     * Set only in setPresenter, and onResume calls into it, so the presenter built in onCreate
     * must have called setPresenter before the first resume.
     */
    private HomePageContract.Presenter mPresenter;
    private TextView userNameRB;
    private RadioButton eventRB;
    private MyTextView title_tv;
    private ImageView rightIV;

    /**
     * captureManager and siteId are filled by the camera event or restored from saved state, and
     * the camera branch of onActivityResult reads them, so both must survive recreation while the
     * camera app is in front.
     */
    private ImageCaptureManager captureManager;
    private String siteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // which is why this block comes first.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);//无此行代码，动画无效
            getWindow().setExitTransition(new Explode());
            getWindow().setEnterTransition(new Explode());
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        ButterKnife.bind(this);
        // No reference is kept here; the presenter reaches this activity through setPresenter.
        new HomePagePresenter(this, this);
        // The site list is loaded only on a fresh start, because on recreation the fragment
        // manager restores the existing fragment and loading again would stack a second copy.
        if (savedInstanceState == null) {
            loadRootFragment(com.zeninfor.operator.googleMapChint.R.id.fragment_container, new NewMySiteFragment());
        } else {
            siteId = savedInstanceState.getString("siteId");
            // Rebuilds the capture manager so a camera result that arrives after recreation still
            // has the photo path it saved.
            captureManager = new ImageCaptureManager(this);
            captureManager.onRestoreInstanceState(savedInstanceState);
        }
        initView();
    }

    private void initView() {
        RadioGroup radioGroup = findViewById(com.zeninfor.operator.googleMapChint.R.id.radioGroup);
        userNameRB = findViewById(R.id.userNameRB);
        title_tv = findViewById(R.id.title_tv);
        rightIV = findViewById(R.id.rightIV);
        eventRB = findViewById(R.id.eventRB);
        TextView changeGatewayRB = findViewById(R.id.changeGatewayRB);
        TextView addSiteTV = findViewById(R.id.addSite);
        addSiteTV.setOnClickListener(this);

        radioGroup.setOnCheckedChangeListener(this);
        userNameRB.setOnClickListener(this);
        changeGatewayRB.setOnClickListener(this);

        // Both checks run once per creation and are not repeated on resume.
        showNetworkSettings();
        showCurrentUserInfo();

        // With tabPosition 1 the icon posts a refresh for the site list. With 2 it opens a time
        // dialog whose chosen start and end are posted as MyEventListEventBus. With 3, or 0 after
        // the user name was tapped, it does nothing.
        rightIV.setOnClickListener(v -> {
            switch (tabPosition) {
                case 1:
                    EventBus.getDefault().post(new RefreshMySiteDataEventBus(true));
                    break;
                case 2:

                    new SelectTimeDialog(new SelectTimeDialog.SelectTimeDialogBuilder(HomePageActivity.this, (start, end) -> {
                        EventBus.getDefault().post(new MyEventListEventBus(start, end));
                    }));
                    break;
                case 3:

                    break;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only the first time.
        mPresenter.getUserToken();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // captureManager stays null until a camera event arrives or state is restored, so the null
        // check is needed.
        if (captureManager != null) {
            captureManager.onSaveInstanceState(outState);
        }
        // Stored even when null, so a restore gives back exactly what was here.
        outState.putString("siteId", siteId);
    }

    @Override
    public void setPresenter(HomePageContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @OnClick(R.id.tv_left_icon)
    public void doSlideBarAction() {

        // Toggles the drawer. The binding class wires this to the left icon through a debouncing
        // listener.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * 显示登录用户
     */
    private void showCurrentUserInfo() {
        // The token defaults to an empty string. If no user model is found for it, the labels keep
        // their layout text and the event tab keeps its layout visibility.
        String userToken = (String) SPUtils.get(this, Constant.USER_TOKEN, "");
        UserInfoModel userInfoModel = CommonUtil.getUserInfoModel(this, userToken);
        if (userInfoModel != null) {
            // Shown as two lines, for example name "Ann" and role "Admin" give "Ann\nAdmin".
            String userName = userInfoModel.getUserName() + '\n' + userInfoModel.getRole();
            userNameRB.setText(userName);

            // The event tab appears only when the stored receive-event flag is true, and is
            // otherwise removed from the layout with GONE.
            eventRB.setVisibility(SharedPrefUtil.Companion.with(this).getBooleanEntity(Constants.Companion.getReceiveEvent()) ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void setLoadingView(boolean isLoading) {
        showWaitInfo(isLoading);
    }

    @Override
    public void showMessage(String msg) {
        showMsg(msg);
    }

    @Override
    public void showReLoginDialog() {
        // The dialog is not cancelable, so OK, which logs out, is the way to close it, and
        // onCancel is left empty.
        final LinkitDialog confirmLogoutDialog = new LinkitDialog(this);
        confirmLogoutDialog.setContent(getString(R.string.common_re_register));
        confirmLogoutDialog.setCancelAble(false);
        confirmLogoutDialog.setTitleIcon(getString(R.string.fa_dislink));
        confirmLogoutDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                logout();
            }

            @Override
            public void onCancel() {

            }
        });
        confirmLogoutDialog.showMyDialog();
    }

    @Override
    public void setUserInfo() {
        showCurrentUserInfo();
    }

    /**
     * 退出登录
     */
    public void logout() {
        // Clears the login through CommonUtil and then closes this screen.
        CommonUtil.logout(this);
        finish();
    }

    @Override
    public void setUserToken(String token) {
        super.setUserToken(token);
    }

    @Override
    public void onBackPressedSupport() {
        // Back closes things one at a time: first an open wait dialog, then an open drawer, and
        // only when neither is showing does it finish the activity.
        if (mWaitProgress != null && mWaitProgress.isShowing()) {
            mWaitProgress.dismissImmediately();
            return;
        }
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return;
        }

        finish();

    }

    /**
     * 网络没连接，连接网络
     */
    private void showNetworkSettings() {
        // Only a missing connection shows the dialog, and its OK button opens the system Wi-Fi
        // settings.
        boolean isConnectNetwork = CommonUtil.isNetworkConnected(this);
        if (!isConnectNetwork) {
            LinkitDialog dialog = new LinkitDialog(this);
            dialog.setContent(getString(R.string.string_connect_outnet));
            dialog.setTitleIcon(getString(R.string.fa_cloud));
            dialog.setOkText(getString(R.string.common_setting));
            dialog.setOnCancelListener();
            dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                @Override
                public void onClick() {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.showMyDialog();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each tab change stores the tab index, sets the matching right icon and title, and loads
        // a new fragment instance, so the previous fragment's state is not reused.
        switch (checkedId) {
            case R.id.portfolioRB:
                tabPosition = 1;
                rightIV.setImageResource(R.drawable.ic_my_site_refresh);
                loadRootFragment(com.zeninfor.operator.googleMapChint.R.id.fragment_container, new NewMySiteFragment());
                title_tv.setText(getString(R.string.leftmenu_portfolio));
                break;
            case R.id.eventRB:
                tabPosition = 2;
                rightIV.setImageResource(R.drawable.ic_my_site_calendar);
                loadRootFragment(com.zeninfor.operator.googleMapChint.R.id.fragment_container, new MyEventListFragment());
                title_tv.setText(getString(R.string.leftmenu_event));
                break;
            case R.id.homeRB:
                tabPosition = 3;
                // homeRB loads nothing and closes this activity instead.
                finish();
                break;
        }
        // Runs for every checked id, so the drawer also closes on homeRB just before the activity
        // ends.
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userNameRB:
                // Setting 0 means the right icon handler has no matching case until another tab is
                // picked.
                tabPosition = 0;
                // The settings screen starts 250 ms later from a post on the drawer view rather
                // than at once.
                mDrawerLayout.postDelayed(() -> startActivity(new Intent(HomePageActivity.this, UserSettingActivity.class)), 250);
                break;
            case R.id.changeGatewayRB:
                startActivity(new Intent(HomePageActivity.this, ChangeGatewayActivity.class));
                break;
            case R.id.addSite:
                startActivity(new Intent(HomePageActivity.this, AddSiteActivity.class));
                break;
        }
    }

    @Subscribe
    public void onEventMainThread(SelectCameraEventBus selectCameraEventBus) {
        // Both values are stored before the camera starts, since onActivityResult and
        // onSaveInstanceState read them later. The request code comes from the event's getResult
        // value.
        captureManager = selectCameraEventBus.getCaptureManager();
        siteId = selectCameraEventBus.getSiteId();
        startActivityForResult(selectCameraEventBus.getIntent(), selectCameraEventBus.getResult());
    }

    /**
     * A photo count of 1 is why onActivityResult reads only index 0 of the returned list.
     */
    @Subscribe
    public void onEventMainThread(SelectAlbumEventBus selectAlbumEventBus) {
        // PhotoPicker.REQUEST_CODE is also the check in onActivityResult. The site id travels through the picker and
        // comes back as the "SITE_ID" extra.
        PhotoPicker.builder()
                .setPhotoCount(1)
                .setShowCamera(true)
                .setShowGif(false)
                .setPreviewEnabled(true)
                .setSiteId(selectAlbumEventBus.getSiteId())
                .start(this, PhotoPicker.REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // There are three request paths. PhotoPicker.REQUEST_CODE is the album picker started below.
        // ImageCaptureManager.REQUEST_TAKE_PHOTO is the camera request, which only matches when the
        // camera event's result code is 1. Both start the upload screen with 2002, and a returned
        // resultCode of 2002 shows the success toast whatever the requestCode.
        if (requestCode == PhotoPicker.REQUEST_CODE) {
            // A cancelled picker can return no data, and in that case the call simply ends with no
            // toast.
            if (data == null) {
                return;
            }
            ArrayList<String> photos =
                    data.getStringArrayListExtra("SELECTED_PHOTOS");
            // This local siteId hides the field, so the album path uses only the id returned by
            // the picker.
            String siteId = data.getStringExtra("SITE_ID");

            String imageUrl = photos.get(0);
            Intent intent = new Intent(this, ActivityImgUpload.class);
            intent.putExtra("filePath", imageUrl);
            intent.putExtra("siteId", siteId);
            startActivityForResult(intent, 2002);
        } else if (requestCode == ImageCaptureManager.REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            //图片保存路径
            captureManager.galleryAddPic();
            // The path is read after galleryAddPic from the same manager that started the capture.
            String path = captureManager.getCurrentPhotoPath();
            Intent intent = new Intent(this, ActivityImgUpload.class);
            intent.putExtra("filePath", path);
            // Unlike the album path, this uses the siteId field set by the camera event or by
            // restored state.
            intent.putExtra("siteId", siteId);
            startActivityForResult(intent, 2002);
        } else if (resultCode == 2002) {
            // Reached when the upload screen finishes with result 2002, whatever request code came
            // back.
            showToast(getString(R.string.upload_success));
        }

    }

}
