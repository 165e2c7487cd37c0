/*
 * Base screen that the app's activities extend. onCreate registers the activity with the EventBus
 * and RxBus buses and with a receiver for "STATUS_ACTION" broadcasts. It also raises the
 * application's activity count, builds two progress HUDs, assigns a random id and records itself
 * in a static list of weak references; onDestroy undoes each of these. Tokens and server settings
 * are read and written through SPUtils preferences, and four loading indicators are offered: two
 * SVProgressHUDs, a LoadingDialog and a TipsDelegate. The logout, token-error and language-change
 * paths finish every tracked activity before starting a fresh screen.
 */
package com.dordatia.operator.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LanguageUtils;
import com.dordatia.MyApplication;
import com.dordatia.operator.Event.ChangeLanguageEventBus;
import com.dordatia.operator.Event.LogoutEventBus;
import com.dordatia.operator.Event.MainEventBus;
import com.dordatia.operator.Event.NoInternetEventBus;
import com.dordatia.operator.Event.UserTokenErrorEventBus;
import com.dordatia.operator.R;
import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.bean.Operator;
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.SPUtils;
import com.dordatia.operator.common.SnackUtil;
import com.dordatia.operator.common.ToastUtil;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.dialog.LoadingDialog;
import com.dordatia.operator.dialog.TokenErrorHintDialog;
import com.dordatia.operator.httpservice.resultbean.ServerConfig;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import me.yokeyword.fragmentation.SupportActivity;

public class BaseActivity extends SupportActivity implements MvpView, Tips {
	private static final String TAG = "BaseActivity";
	/**
	 * All Tips interface methods forward to this delegate; the single-argument wrappers below only
	 * add a hop to the UI thread.
	 */
	private final TipsDelegate tipsDelegate = new TipsDelegate();
	/**
	 * Static, so every BaseActivity instance shares it. Weak references let a destroyed activity
	 * be collected even if its entry is still here; closeAllActivities walks this list.
	 */
	private static ArrayList<WeakReference<Activity>> activities =
			new ArrayList<>();
	/**
	 * Created and registered in onCreate, unregistered in onDestroy.
	 */
	private Receive mBroadcastReceiver;
	///等待对话框（进度条）
	protected SVProgressHUD mWaitProgress;
	/**
	 * Used only by showLoading()/hideLoading(), so those calls never change what isShowingProgress
	 * or the mWaitProgress show/hide checks see.
	 */
	protected SVProgressHUD myWaitProgress;
	///无网络时的对话框
	protected LinkitDialog mNoNetworkDialog;
	/**
	 * Assigned once per onCreate; a fresh random UUID is 36 characters, and removing its 4 dashes
	 * leaves 32 lowercase hex characters.
	 */
	private String uuid;
	/**
	 * Holds the id given to setContentView(int); stays 0 if a subclass never calls that overload.
	 */
	private int mLayoutId;
	/**
	 * Non-null exactly while a dialog opened by showMyLoading is up.
	 */
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		BarUtils.setStatusBarLightMode(this, true);
		// Each registration here is paired with an unregister in onDestroy.
		EventBus.getDefault().register(this);
		myWaitProgress = new SVProgressHUD(this);
		String className = this.getClass().getSimpleName();
		RxBus.get().register(this);
		// 网络状态监听
		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new Receive();
			IntentFilter filter = new IntentFilter();
			// Only broadcasts with this action reach Receive, which reads the boolean "STATUS_KEY"
			// extra.
			filter.addAction("STATUS_ACTION");
			registerReceiver(mBroadcastReceiver, filter);
		}

		((MyApplication) getApplication()).plusActivityCount();
		// Must run before any showWaitInfo/showWaitStatus call, because those use mWaitProgress
		// without a null check.
		init();

		uuid = UUID.randomUUID().toString().replace("-","").toLowerCase();
		activities.add(new WeakReference<>((Activity) this));
	}

	private void init(){
		if (mWaitProgress == null){
			mWaitProgress = new SVProgressHUD(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Adds another entry for the same activity, so the list can hold it more than once;
		// closeAllActivities skips an entry whose activity is already finishing, so no activity is
		// finished twice.
		activities.add(new WeakReference<>((Activity) this));
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void setContentView(int layoutResID){
		mLayoutId = layoutResID;
		super.setContentView(layoutResID);
	}

	@Override
	protected void onDestroy() {
		cancelTips();
		RxBus.get().unregister(this);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; any such exception is swallowed so teardown continues.
		try {
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
			}
		} catch (Exception e) {
		}

		((MyApplication) getApplication()).minusActivityCount();
		super.onDestroy();
		EventBus.getDefault().unregister(this);

		// Matches by identity and stops right after remove; continuing the for-each over the
		// modified list would throw ConcurrentModificationException. Entries whose activity has
		// been collected are not removed here, only by closeAllActivities.
		if (activities != null && activities.size() > 0){
			for (WeakReference<Activity> wr : activities){
				if (wr.get() == this){
					activities.remove(wr);
					break;
				}
			}
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Every resource lookup in this activity goes through the wrapped context, so strings
		// follow the language LanguageUtils has applied.
		super.attachBaseContext(LanguageUtils.attachBaseContext(newBase));
	}

	/////////////////////////////////基础方法抽象///////////////////////////////////

	/**
	 * user token
	 * @return userToken
	 */
	public String getUserToken(){
		// Returns "" when nothing is stored; logout writes "" back, so an empty result means no
		// user is signed in.
		return (String) SPUtils.get(this, Constant.USER_TOKEN, "");
	}

	/**
	 * 获取superUser Token
	 * @return
	 */
	public String getSuperUserToken(){
		return (String) SPUtils.get(this, Constant.SUPER_USER_TOKEN, "");
	}

	/**
	 * 获取Installer Token
	 * @return
	 */
	public String getInstallerToken(){
		return (String) SPUtils.get(this, Constant.INSTALLER_TOKEN, "");
	}

	/**
	 * @param token
	 */
	public void setInstallerToken(String token){
		SPUtils.put(this, Constant.INSTALLER_TOKEN, token);
	}

	/**
	 * 设置用户token
	 * @param token
	 */
	public void setUserToken(String token){
		SPUtils.put(this, Constant.USER_TOKEN, token);
	}

	/**
	 * 设置superUser token
	 * @param token
	 */
	public void setSuperUserToken(String token){
		SPUtils.put(this, Constant.SUPER_USER_TOKEN, token);
	}

	public void setUserId(String userId){
		SPUtils.put(this, Constant.USER_ID, userId);
	}


	/**
	 * 保存服务器配置
	 * @param cfg
	 */
	@Override
	public void setServerConfig(ServerConfig cfg){
		// Only non-empty strings and a non-zero interval overwrite stored values. For example, a
		// config with an empty host and interval 0 keeps the previously saved host and interval.
		if (!TextUtils.isEmpty(cfg.getHost())){
			SPUtils.put(this, Constant.MQTT_SERVER, cfg.getHost());
		}

		if (!TextUtils.isEmpty(cfg.getSunsURL())){
			SPUtils.put(this, Constant.SUNS_URL, cfg.getSunsURL());
		}

		if (!TextUtils.isEmpty(cfg.getSunsPwd())){
			SPUtils.put(this, Constant.SUNS_PSD, cfg.getSunsPwd());
		}

		if (!TextUtils.isEmpty(cfg.getSunsUser())){
			SPUtils.put(this, Constant.SUNS_USER, cfg.getSunsUser());
		}

		if (cfg.getSunsIntv() != 0){
			SPUtils.put(this, Constant.SUNS_INTV, cfg.getSunsIntv());
		}

		// Written unconditionally, so a config whose flag is false always turns the stored flag
		// off.
		SPUtils.put(this, Constant.SUNS_ENA, cfg.isSunsEn());
	}

	public String getUserId_2(){
		// Reads the USER_ID key through the g3 package's SPUtils, while setUserId writes it
		// through this package's SPUtils.
		return (String) com.dordatia.g3.common.SPUtils.get(this, Constant.USER_ID, "");
	}

	/**
	 * 获取服务器配置
	 * @return
	 */
	public ServerConfig getServerConfig(){
		// Each value falls back to "", false or 0 when unset; the casts assume the stored types
		// match those written by setServerConfig.
		ServerConfig cfg = new ServerConfig();
		cfg.setHost((String) SPUtils.get(this, Constant.MQTT_SERVER, ""));
		cfg.setSunsEn((Boolean) SPUtils.get(this, Constant.SUNS_ENA, false));
		cfg.setSunsIntv((Integer) SPUtils.get(this, Constant.SUNS_INTV, 0));
		cfg.setSunsPwd((String) SPUtils.get(this, Constant.SUNS_PSD, ""));
		cfg.setSunsUser((String) SPUtils.get(this, Constant.SUNS_USER, ""));
		cfg.setSunsURL((String) SPUtils.get(this, Constant.SUNS_URL, ""));

		return cfg;
	}
	public Operator getOperator(){
		return ((MyApplication) getApplication()).getOperator();
	}
	/**
	 * 获取布局id
	 * @return
	 */
	public int getLayoutId(){
		return mLayoutId;
	}

	/**
	 * 关闭无网络提示对话框
	 */
	public void closeNoNetworkDialog(){
		// Closing is skipped when the dialog was never built or is already hidden.
		if (mNoNetworkDialog != null && mNoNetworkDialog.isShowing()) {
			mNoNetworkDialog.closeDialog();
		}
	}

	/**
	 * 显示无网络提示对话框
	 * @param cancelable 是否可以取消该对话框
	 */
	public void showNoNetworkDialog(boolean cancelable) {
		// Built once and reused; later calls only change cancelability and show it again.
		if (mNoNetworkDialog == null) {
			mNoNetworkDialog = new LinkitDialog(this);
			mNoNetworkDialog
					.setContent(getString(R.string.string_connect_outnet));
			mNoNetworkDialog.setTitleIcon(getString(R.string.fa_cloud));
			mNoNetworkDialog.setOkText(getString(R.string.common_setting));

			mNoNetworkDialog
					.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {

						@Override
						public void onClick() {
							// intent to settings
							Intent intent = new Intent(
									android.provider.Settings.ACTION_WIFI_SETTINGS);
							// Sends the user to the system Wi-Fi settings screen.
							startActivity(intent);

						}

		@Override
		public void onCancel() {

			}
		});
		}

		if (cancelable) {
			mNoNetworkDialog.setOnCancelListener();
			mNoNetworkDialog.setCancelAble(true);
		} else {
			mNoNetworkDialog.setCancelAble(false);
		}

		// Prevents showing the same dialog twice when the method is called repeatedly.
		if(!mNoNetworkDialog.isShowing()){
			mNoNetworkDialog.showMyDialog();
		}
	}

	/**
	 * 显示正在加载信息（进度条）
	 * @param show
	 */
	public void showWaitInfo(boolean show){
		if (show){
			// Posting to the UI thread lets background callers use this; the HUD is shown only if
			// it is not already up.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mWaitProgress.isShowing()){
						mWaitProgress.showWithMaskType(
								SVProgressHUD.SVProgressHUDMaskType.Black);
					}
				}
			});
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// The Handler is created inside a UI-thread runnable, so it uses the main
					// looper; isShowing is checked again when the 100 ms delay ends.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mWaitProgress.isShowing()) {
								mWaitProgress.dismissImmediately();
							}
						}
					}, 100);


				}
			});
		}
	}

	/**
	 * 加载对话框带字
	 * @param show
	 * @param statusStr
	 */
	public void showWaitStatus(boolean show, final String statusStr){
		if (show){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When the HUD is already visible, only its text is replaced instead of
					// showing it a second time.
					if (!mWaitProgress.isShowing()){
						mWaitProgress.showWithStatus(statusStr);
					}
					else{
						mWaitProgress.setText(statusStr);
					}
				}
			});
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mWaitProgress.isShowing()) {
								mWaitProgress.dismissImmediately();
							}
						}
					}, 100);

				}
			});
		}
	}

	/**
	 * 显示提示信息
	 * @param msg
	 */
	public void showMsg(final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows the message as a short snackbar on the UI thread.
				SnackUtil.shortWithoutAct(BaseActivity.this, msg);
			}
		});
	}

	@Override
	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showShort(BaseActivity.this, msg);
			}
		});

	}

	@Override
	public void showLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unlike showWaitInfo, this does not check isShowing before showing.
				myWaitProgress.showWithMaskType(
						SVProgressHUD.SVProgressHUDMaskType.Black);
			}
		});
	}

	@Override
	public void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Dismisses 100 ms later without checking whether the HUD is showing.
						myWaitProgress.dismissImmediately();
					}
				}, 100);
			}
		});
	}

	/**
	 * 显示加载信息
	 * @param show
	 */
	@Override
	public void showWaitInfo(Boolean show) {
		// The boxed parameter is unboxed here, so passing null throws NullPointerException.
		if (show){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mWaitProgress.isShowing()){
						mWaitProgress.showWithMaskType(
								SVProgressHUD.SVProgressHUDMaskType.Black);
					}
				}
			});
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mWaitProgress.isShowing()) {
								mWaitProgress.dismissImmediately();
							}
						}
					}, 100);


				}
			});
		}
	}






	public String getUuid(){
		return uuid;
	}

	/**
	 * 判断是否正在加载
	 * @return
	 */
	public boolean isShowingProgress(){
		// Reflects mWaitProgress only; myWaitProgress, loadingDialog and the tips delegate are not
		// considered.
		return mWaitProgress.isShowing();
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {

		//Android 8.0 上透明或浮动窗口不设置方向
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
			return;
		}

		super.setRequestedOrientation(requestedOrientation);
	}

	private boolean isTranslucentOrFloating(){
		boolean result = false;

		try {
			// Reads the hidden Window styleable array and calls
			// ActivityInfo.isTranslucentOrFloating by reflection. Any failure is caught and leaves
			// the result false, so the orientation request goes ahead.
			int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
			final TypedArray ta = obtainStyledAttributes(styleableRes);
			Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
			m.setAccessible(true);
			result = (boolean)m.invoke(null, ta);
			// The TypedArray is recycled once the hidden method has read it.
			ta.recycle();
			m.setAccessible(false);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 显示加载对话框
	 */
	public void showMyLoading() {

		// At most one loading dialog exists; while it is up, later calls return here.
		if (loadingDialog != null) {
			return;
		}

		LoadingDialog.Builder builder = new LoadingDialog.Builder(BaseActivity.this);

		loadingDialog = new LoadingDialog(builder);
		loadingDialog.showDialog();
	}

	/**
	 * 隐藏加载对话框
	 */
	public void hideMyLoading(){
		// Clearing the field lets the next showMyLoading show the dialog again.
		if (loadingDialog != null) {
			loadingDialog.dismissDialog();
			loadingDialog = null;
		}
	}

	/**
	 * 登出
	 * @param baseActivity
	 */
	public static void logout(BaseActivity baseActivity) {


		if (baseActivity == null) {
			return;
		}

		// Clears both the user token and the saved password, so no credentials remain for an
		// automatic sign-in.
		baseActivity.setUserToken("");
		com.dordatia.g3.common.SPUtils.put(baseActivity, com.dordatia.g3.common.Constant.PASSWORD, "");
		Intent loginIntent = new Intent(baseActivity, MainActivity.class);
		loginIntent.putExtra("logout", true);
		// CLEAR_TASK with NEW_TASK removes every activity in the task, so MainActivity starts as
		// the new root and sees the "logout" extra set to true.
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		baseActivity.startActivity(loginIntent);
		baseActivity.finish();
	}

	/**
	 * 处理token错误顿点击逻辑，实现如下：<br/>
	 * 关闭所有旧的界面，跳转到主页
	 */
	public void onConflictClick(boolean statusConflict) {
		// Finishes every tracked activity first, so InstallerMainActivity ends up as the only live
		// screen.
		closeAllActivities();
		Intent intent = new Intent(BaseActivity.this, InstallerMainActivity.class);
		startActivity(intent);
	}

	public static void closeAllActivities() {
		// Skips entries whose activity was collected or is already finishing, then empties the
		// list so later calls start fresh.
		for ( WeakReference<Activity> wr : activities) {
			if ((wr.get() != null) && !wr.get().isFinishing()) {
				wr.get().finish();
			}
		}
		activities.clear();
	}

	@Subscribe
	public void onEventMainThread(UserTokenErrorEventBus event) {
		new TokenErrorHintDialog(new TokenErrorHintDialog.TokenErrorHintDialogBuilder(BaseActivity.this,
				getString(R.string.common_re_register),
				new TokenErrorHintDialog.OnClick() {
					@Override
					public void onSure() {
						// The logout event is posted before onConflictClick finishes the tracked
						// activities.
						EventBus.getDefault().post(new LogoutEventBus(true));
						onConflictClick(true);
					}

					@Override
					public void onCancel() {
					}
				}));
	}

	@Subscribe
	public void onEventMainThread(ChangeLanguageEventBus event) {
		// Every live activity receives this event. The first handler to run finishes all the
		// others through closeAllActivities, so later handlers return here and
		// InstallerMainActivity is started once.
		if (isFinishing()) {
			return;
		}
		closeAllActivities();
		Intent intent = new Intent(BaseActivity.this, InstallerMainActivity.class);
		startActivity(intent);
	}

	@Subscribe
	public void onEventMainThread(NoInternetEventBus event){

	}

	@Subscribe
	public void onEventMainThread(MainEventBus event){

	}

	// 网络状态监听
	private class Receive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "STATUS_KEY" extra reads as false, which is reported as disconnected; both
			// branches pass the flag on unchanged.
			if (intent.getAction().equals("STATUS_ACTION")) {
				boolean status = intent.getBooleanExtra("STATUS_KEY", false);
				if (!status) {
					netStatusChanged(status);
				} else {
					netStatusChanged(status);
				}
			}
		}
	}

	/**
	 * 网络状态改变，子类重写改方法，实现后续操作
	 *
	 * @param isConnected true表示网络已连接，false表示网络被断开
	 */
	protected void netStatusChanged(boolean isConnected) {

	}

	public void showLoading(String message) {
		// Posts to the UI thread, then calls the Tips overload, which forwards to tipsDelegate.
		runOnUiThread(() -> this.showLoading(this, message));
	}

	public void cancelTips(){
		runOnUiThread(() -> this.cancelTips(this));
	}



	public void showTipsByDialog(String title, Integer tipsType){
		runOnUiThread(() -> this.showTipsByDialog(this,title,tipsType));
	}

	public void showMsg(String title, Integer tipsType){
		// Unlike showTipsByDialog(String, Integer), this runs on the calling thread, so callers
		// must already be on the UI thread.
		this.showTipsByDialog(this,title,tipsType);
	}



	@Override
	public void showLoading(Context context, String message) {
		tipsDelegate.showLoading(context, message);
	}

	@Override
	public void showTipsByDialog(Context context, String title, Integer tipsType) {
		tipsDelegate.showTipsByDialog(context, title,tipsType);
	}

	@Override
	public void showTipsByToast(Context context, String title, int toastBottom, Integer tipsType) {
		tipsDelegate.showTipsByToast(context,title, toastBottom,tipsType);
	}

	@Override
	public void cancelTips(Context context) {
		tipsDelegate.cancelTips(context);
	}

	@Override
	public void showTipsWillUserClose(Context context, String title, int toastBottom, Integer tipsType, Function1<? super CupertinoDialog, Unit> onClick) {
		tipsDelegate.showTipsWillUserClose(context,title,toastBottom,tipsType,onClick);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Acting only on ACTION_UP hides the keyboard after a tap ends, not while a drag is still
		// in progress.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (isShouldHideKeyboard(getCurrentFocus(), ev)) {
				KeyboardUtils.hideSoftInput(this);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its
	 * on-screen bounds; a null or non-EditText focus returns false. The comparisons are strict, so
	 * a touch exactly on an edge counts as outside. Example: an EditText at (100,200) of size
	 * 300x80 gives right 400 and bottom 280; a tap at (50,240) returns true and one at (150,240)
	 * returns false.
	 */
	private Boolean isShouldHideKeyboard(View view, MotionEvent ev) {
		if (view instanceof EditText) {
			int[] location = {0,0};
			view.getLocationOnScreen(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();
			if (ev.getRawX() > left && ev.getRawX() < right
					&& ev.getRawY() > top && ev.getRawY() < bottom){
				//点击在输入框内
				return false;
			}
			else {
				//点击的输入框外
				return true;
			}
		}
		return false;
	}

	public boolean isDebug(){
		return false;
	}
}
