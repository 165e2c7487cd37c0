/*
 * A login screen that checks the form locally and hands the actual login to a LoginPresenter,
 * which works with the screen through the LoginContract.View callbacks. If the device is offline
 * it offers Wi-Fi settings; bad email or password input is reported in a dialog. After a
 * successful login, goToHomePageG3Activity either starts the installer home screen (after a
 * logout) or returns result 2002 to whoever started it for a result. The Tips methods all pass
 * through to one TipsDelegate.
 */
package com.dordatia.operator.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dordatia.g3.common.Constant;
import com.dordatia.g3.common.MD5Util;
import com.dordatia.g3.common.SPUtils;
import com.dordatia.g3.mvp.LoginContract;
import com.dordatia.g3.mvp.LoginPresenter;
import com.dordatia.g3.ui.activity.HomePageActivity;
import com.dordatia.operator.R;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.util.AppUtils;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A login screen that offers login via email/password.
 */
public class MainActivity extends BaseActivity implements LoginContract.View,Tips {

  // UI references.
  @BindView(R.id.login_account_et)
  EditText mLoginAccountEt;
  @BindView(R.id.login_pwd_et)
  EditText mLoginPwdEt;
  @BindView(R.id.login_tv)
  MyTextView mLoginTv;
  @BindView(R.id.sign_up_tv)
  MyTextView mSignUpTv;
  @BindView(R.id.tv_installer)
  MyTextView mInstallerTv;

  private LoginContract.Presenter mPresenter;
  /**
   * Set from the "logout" intent extra; it decides whether a successful login opens the installer
   * home screen or just returns a result and finishes.
   */
  private Boolean isLogout = false;
  private RelativeLayout mainRL;
  /**
   * Owns the loading and tip dialogs; every Tips method passes through to it, and onDestroy
   * cancels whatever it still shows.
   */
  private final TipsDelegate tipsDelegate = new TipsDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ButterKnife.bind(this);
    isLogout = getIntent().getBooleanExtra("logout", false);
    mainRL = (RelativeLayout) findViewById(R.id.mainRL);
    MyTextView mForgetPwdTv = (MyTextView) findViewById(R.id.tv_forgot_pwd);


    // Set up the login form; the presenter hands itself back through setPresenter.
    new LoginPresenter(this, MainActivity.this);
    // start depends on setPresenter having run inside the presenter constructor on the line above;
    // otherwise mPresenter would still be null here.
    mPresenter.start();

    mForgetPwdTv.setOnClickListener((View v) -> {
      Intent intent = new Intent(MainActivity.this, ForgotPasswordActivity.class);
      startActivity(intent);
    });

  }

  @OnClick(R.id.tv_installer)
  public void doInstallerPage() {
    startActivity(new Intent(MainActivity.this, InstallerMainActivity.class));
  }

  @OnClick(R.id.sign_up_tv)
  public void onRegister(){
    startActivity(new Intent(this, NewRegisterActivity.class));
  }

  @OnClick(R.id.login_tv)
  public void doLogin() {

    // Offline: the right button opens Wi-Fi settings under request 2001, and cancelling the dialog
    // finishes this screen. No login is tried.
    if (!CommonUtil.isNetworkConnected(MainActivity.this)){
      new CupertinoDialog(MainActivity.this)
              .setIconResource(R.drawable.ic_login_error_hint)
              .setMessage(getString(R.string.error_msg_need_internet))
              .setRightButton(getString(R.string.common_setting), dialog -> {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 2001);
                return null;
              }).setLeftButton(getString(R.string.common_back), null).setOnCancelListener(dialog -> {
            finish();
            return null;
          })
              .show();
      return;
    }

    String username = getUserName();
    String errStr = "error";
    // getUserName returns null for a blank or whitespace-only field, so an empty account shows the
    // same format error as a malformed one.
    if (username == null) {
      errStr = getString(R.string.error_email_format_incorrect);
      showTipsWillUserClose(this , errStr, R.string.common_back, R.drawable.ic_login_error_hint, null);
      return;
    }else {
      //验证信息email格式是否正确
      Pattern emailPattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
      Matcher emailMatcher = emailPattern.matcher(username);
      if (!emailMatcher.matches()) {
        errStr = getString(R.string.error_email_format_incorrect);
        showTipsWillUserClose(this , errStr,R.string.common_back, R.drawable.ic_login_error_hint, null);
        return;
      }
    }
    String password = getPassword();
    //验证密码格式是否正确
    if (password == null || password.length() < 6) {
      errStr = getString(R.string.error_password_length_error);
      showTipsWillUserClose(this , errStr, R.string.common_back, R.drawable.ic_login_error_hint,null);
      return;
    }

    // The presenter reads the fields again through getUserName and getPassword, so these checks
    // apply to the same values.
    mPresenter.login();
  }

  // ----------------------------------AddMethod/Override--------------------------------
  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Closes any loading or tip dialog still open through the delegate before the activity goes
    // away.
    cancelTips(this);
  }

  @Override
  public void setLoadingView(boolean enable) {
    if (enable) {
      // Loading is shown with an empty message; passing false dismisses it through the same
      // cancelTips path.
      showLoading(this,"");
    }else {
      cancelTips(this);
    }
  }

  @Override
  public String getUserName() {
    // Trimmed, so surrounding spaces are not part of the account that is checked or sent.
    String account = mLoginAccountEt.getText().toString().trim();
    if (!TextUtils.isEmpty(account)) return account;
    else return null;
  }

  @Override
  public String getPassword() {
    String pwd = mLoginPwdEt.getText().toString();
    if (!TextUtils.isEmpty(pwd)) return pwd;
    else return null;
  }

  @Override
  public void goToHomePageG3Activity() {
    AppUtils.hideKeyboard(mainRL);
    // A login reached from InstallerMainActivity (request 2002) carries no logout extra, so it
    // returns result 2002 and finishes; the installer screen then reselects its service tab.
    if (isLogout){
      startActivity(new Intent(MainActivity.this, InstallerMainActivity.class));
    }else {
      setResult(2002,new Intent());
    }
    finish();
  }
  @Override
  public void goToHomePageG2_5Activity() {
    startActivity(new Intent(MainActivity.this, HomePageActivity.class));
  }

  @Override
  public void showMessage(String msg) {
    showTipsWillUserClose(this, msg,R.string.common_back, R.drawable.ic_login_error_hint, null);
  }

  @Override
  public void saveUsernameAndPwd(String username, String pwd) {
    // The account name saved here is what loadUserName puts back in the account field on the next
    // visit.
    SPUtils.put(MainActivity.this, Constant.USER_NAME, username);
    // Only a digest salted with the account is kept, for ChangePasswordActivity to check the current password.
    SPUtils.put(MainActivity.this, Constant.PASSWORD, MD5Util.MD5(username + pwd));
  }

  @Override
  public void savePortalTag(String tag) {
    SPUtils.put(MainActivity.this, Constant.PORTAL_TAG, tag);
  }

  @Override
  public void loadUserName() {
    String UserName = (String) SPUtils.get(this, Constant.USER_NAME, "");
    // With a saved account, focus goes straight to the password field; otherwise it goes to the
    // account field.
    if (!TextUtils.isEmpty(UserName)) {
      mLoginAccountEt.setText(UserName);
      mLoginPwdEt.requestFocus();
    } else {
      mLoginAccountEt.requestFocus();
    }
  }

  @Override
  public void showChoosePortalDialog(String portal, String name) {
  }

  @Override
  public void setPresenter(LoginContract.Presenter presenter) {
    this.mPresenter = presenter;
  }

  @Override
  public void showLoading(Context context, String message) {
    tipsDelegate.showLoading(context,message);
  }

  @Override
  public void showTipsByDialog(Context context, String message, Integer iconResourceId) {
    tipsDelegate.showTipsByDialog(context,message,iconResourceId);
  }

  @Override
  public void showTipsByToast(Context context, String message, int duration, Integer iconResourceId) {
    tipsDelegate.showTipsByToast(context,message,duration,iconResourceId);
  }

  @Override
  public void cancelTips(Context context) {
    tipsDelegate.cancelTips(context);
  }

  @Override
  public void showTipsWillUserClose(Context context, String message, int leftBottomText, Integer iconResourceId, Function1<? super CupertinoDialog, Unit> onClickListener) {
    tipsDelegate.showTipsWillUserClose(context,message,leftBottomText,iconResourceId,onClickListener);
  }
}
