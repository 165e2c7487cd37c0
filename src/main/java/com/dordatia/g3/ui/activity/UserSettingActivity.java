/*
 * Shows the signed-in user's name, role, mobile, email and app version as labelled rows, plus
 * entries for changing the password, about us and logging out. onCreate binds the views with
 * ButterKnife, builds a UserSettingPresenter with this activity as its view, and reads a boolean
 * extra before building the rows. Profile data comes from a model that CommonUtil looks up by the
 * user token; when none is found, the presenter is asked to fetch it. The presenter is stored only
 * through setPresenter.
 */
package com.dordatia.g3.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.g3.common.CommonUtil;
import com.dordatia.g3.model.UserInfoModel;
import com.dordatia.g3.mvp.UserSettingContract;
import com.dordatia.g3.mvp.UserSettingPresenter;
import com.dordatia.g3.ui.widget.MyItemViewWithRightText;
import com.dordatia.operator.Event.LogoutEventBus;
import com.dordatia.operator.R;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.activity.InstallerMainActivity;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.j1adong.library.utils.SystemUtils;

import de.greenrobot.event.EventBus;

public class UserSettingActivity extends BaseActivity implements UserSettingContract.View {

    /**
     * Most ids come from com.zeninfor.operator.googleMapChint.R, but tv_mobile and shadow_view
     * come from com.dordatia.operator.R, and UserSettingActivity_ViewBinding must use the same
     * ids.
     */
    @BindView(com.zeninfor.operator.googleMapChint.R.id.setting_item_quit)
    MyTextView mTvLogout;

    @BindView(com.zeninfor.operator.googleMapChint.R.id.tv_user_name)
    MyItemViewWithRightText mTvUserName;//用户名

    @BindView(com.zeninfor.operator.googleMapChint.R.id.tv_user_role)
    MyItemViewWithRightText mTvUserRole;//角色

    @BindView(R.id.tv_mobile)
    MyItemViewWithRightText mTvMobile;//手机号

    @BindView(com.zeninfor.operator.googleMapChint.R.id.tv_mail)
    MyItemViewWithRightText mTvMail;//邮箱

    @BindView(com.zeninfor.operator.googleMapChint.R.id.tv_about_us)
    MyItemViewWithRightText mTvAboutUs;//关于我们

    @BindView(com.zeninfor.operator.googleMapChint.R.id.tv_version)
    MyItemViewWithRightText mTvVersion;//版本号

    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;

    @BindView(R.id.shadow_view)
    View mShadowView;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.tv_change_password)
    MyItemViewWithRightText mTvChangePassword;

    private MyTextView leftIcon;
    private UserSettingContract.Presenter mPresenter;
    /**
     * Key of the boolean extra read in onCreate; it reads false when the extra is absent.
     */
    public static String IS_SUPER_ENTER_TAG = "IS_SUPER_ENTER_TAG";
    private boolean mIsSuperUserEnter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting_g3);
        // Must follow setContentView, since the binding searches the window's views, and must
        // precede initViews, which uses the bound fields.
        ButterKnife.bind(this);
        new UserSettingPresenter(this, this);
        mIsSuperUserEnter = getIntent().getBooleanExtra(IS_SUPER_ENTER_TAG, false);
        initViews();
    }


    private void initViews() {
        // The toolbar child at position 0 is cast to MyTextView, so the cast fails if that child
        // has another type.
        leftIcon = (MyTextView) mToolbar.getViewByPosition(0);
        mToolbar.setLeftIcon(getString(R.string.fa_angle_left));
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // INVISIBLE hides toolbar child 2 but keeps its space in the layout.
        mToolbar.getViewByPosition(2).setVisibility(View.INVISIBLE);
        mToolbar.setTvCenter(getString(R.string.user_me));
        mTvChangePassword.setLeftContent(getString(R.string.leftmenu_my_changePassword));
        mTvChangePassword.showRightArrow(true);

        mTvChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UserSettingActivity.this,ChangePasswordActivity.class);
                startActivity(intent);
            }
        });
        mTvUserName.setLeftContent(getString(R.string.common_username));
        mTvUserName.showRightArrow(false);

        mTvUserRole.setLeftContent(getString(R.string.leftmenu_my_aboutUs));
        mTvUserRole.showRightArrow(false);

        mTvMobile.setLeftContent(getString(R.string.mobile));
        mTvMobile.showRightArrow(false);

        mTvMail.setLeftContent(getString(R.string.common_email));
        mTvMail.showRightArrow(false);

        mTvAboutUs.setLeftContent(getString(R.string.string_about_us));
        mTvAboutUs.showRightArrow(true);
        mTvAboutUs.setMyOnclickListener(new MyItemViewWithRightText.MyOnclickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mTvVersion.setLeftContent(getString(R.string.common_version));
        mTvVersion.showRightArrow(false);
        setVersion();

        mTvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts a logout event to the default EventBus for its subscribers, then opens
                // InstallerMainActivity without finishing this screen.
                EventBus.getDefault().post(new LogoutEventBus(true));
                startActivity(new Intent(UserSettingActivity.this, InstallerMainActivity.class));
            }
        });
        // Runs last, after every row has its label.
        showUserInfo();
    }

    @Override
    public void setPresenter(UserSettingContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void setVersion() {
        mTvVersion.setRightContent(SystemUtils.getAppVersion(this));

    }

    @Override
    public void logout(boolean success) {
        if (success) {
            CommonUtil.logout(UserSettingActivity.this);
        } else {
            showMsg("Logout failed,try later...");
        }
    }

    @Override
    public void showWait(boolean show) {
        showWaitInfo(show);
    }

    @Override
    public void showUserInfo() {
        String userToken = getUserToken();
        UserInfoModel userInfoModel = CommonUtil.getUserInfoModel(this, userToken);
        if (userInfoModel != null) {
            mTvUserName.setRightContent(userInfoModel.getUserName());
            mTvUserRole.setRightContent(userInfoModel.getRole());

            String mail = userInfoModel.getEmail();
            // TextUtils.isEmpty is true for both null and "", so either case shows the "none"
            // string.
            mail = TextUtils.isEmpty(mail) ? getString(R.string.none) : mail;
            mTvMail.setRightContent(mail);

            String mobile = userInfoModel.getMobile();
            mobile = TextUtils.isEmpty(mobile) ? getString(R.string.none) : mobile;
            mTvMobile.setRightContent(mobile);
        } else {
            // Needs mPresenter to be set by this point; until a fetched result arrives, the rows
            // show only their labels.
            mPresenter.getUserInfo(userToken);
        }

    }
}
