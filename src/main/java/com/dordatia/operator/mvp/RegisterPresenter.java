/*
 * Drives the registration screen: it reads credentials from the view, checks them locally, then
 * chains server calls with RxJava. sendMessageCode asks whether the email already exists for the
 * chosen role. If it does not, it requests a mail code and opens the confirm screen. register
 * posts the email, the MD5 of the password and the installer role. It stores the returned token on
 * the activity, then calls getUserInfo, which saves the profile and opens the home page. Network
 * work runs on background schedulers and results come back on the main thread, where the view is
 * touched. register and getUserInfo cast mActivity to BaseActivity, so the activity passed in must
 * be one.
 */
package com.dordatia.operator.mvp;

import android.app.Activity;
import android.text.TextUtils;

import com.dordatia.operator.R;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.MD5Util;
import com.dordatia.operator.common.SPUtils;
import com.dordatia.operator.common.SnackUtil;
import com.dordatia.operator.httpservice.OperatorHttpClient;
import com.dordatia.operator.httpservice.error.CheckUserExitError;
import com.dordatia.operator.httpservice.error.UserProfileError;
import com.dordatia.operator.httpservice.postParam.UserRegisterPost;
import com.dordatia.operator.ui.activity.BaseActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class RegisterPresenter implements RegisterContract.Presenter {
    private RegisterContract.View mView;
    private Activity mActivity;

    /**
     * The presenter registers itself with the view first, then keeps both references for its whole
     * lifetime.
     */
    public RegisterPresenter(Activity activity, RegisterContract.View view) {
        view.setPresenter(this);
        this.mActivity = activity;
        this.mView = view;
    }

    @Override
    public void sendMessageCode() {
        // An empty value returns before the loading view is switched on, so nothing is left
        // showing a spinner.
        final String email = mView.getUserName();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        final String password = mView.getPassword();
        if (TextUtils.isEmpty(password)) {
            return;
        }
        final String rePassword = mView.getRePassword();
        if (TextUtils.isEmpty(rePassword)) {
            return;
        }
        final String role = mView.getRole();
        if (TextUtils.isEmpty(role)) {
            return;
        }
        // checkRePassword on the view decides whether the two entries match; false ends the method
        // before any request.
        if (!mView.checkRePassword(password, rePassword)) {
            return;
        }
        mView.setLoadingView(true);
        // checkUserExit emits true when the email is taken for this role. The flatMap below turns
        // that into an error, so no mail-code request is sent for a taken email.
        OperatorHttpClient.getInstance(mActivity).checkUserExit(null, null, email, role)
                .flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            // The dedicated error type lets the error consumer show this case as a
                            // snackbar rather than through the view.
                            return Observable.error(new CheckUserExitError(mActivity.getString(R.string.email_already_exists)));
                        }
                        // This is only reached for a free email; its Boolean becomes the value the
                        // subscriber receives.
                        return OperatorHttpClient.getInstance(mActivity).getMailCode(email, 1, role);
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(getMailCode -> {
            mView.setLoadingView(false);
            // A false result hides the loading view and stays on this screen without a message.
            if (getMailCode) {
                mView.gotoRegisterConfirmActivity(email, password, role);
            }
        }, throwable -> {
            mView.setLoadingView(false);
            // Only the "already exists" error goes to a snackbar; network or server errors use
            // showMessage.
            if (throwable instanceof CheckUserExitError) {
                throwable.getMessage();
                SnackUtil.shortWithoutAct(mActivity, throwable.getMessage());
            } else {
                mView.showMessage(throwable.getMessage());
            }
        });

    }

    @Override
    public void register() {
        final String email = mView.getUserName();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        final String password = mView.getPassword();
        if (TextUtils.isEmpty(password)) {
            return;
        }
        final String rePassword = mView.getRePassword();
        if (TextUtils.isEmpty(rePassword)) {
            return;
        }
        if (!mView.checkRePassword(password, rePassword)) {
            return;
        }
        // The role is fixed to the installer constant here, while sendMessageCode takes it from
        // the view.
        final String role = Constant.ROLE_INSTALLER;

        mView.setLoadingView(true);
        UserRegisterPost post = new UserRegisterPost();
        post.setEmail(email);
        // Only the MD5 digest of the password is posted, never the plain text.
        post.setPassword(MD5Util.MD5(password));
        post.setRole(role);
        OperatorHttpClient.getInstance(mActivity).register(post)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String token) throws Exception {
                        // The user name is saved to preferences before the token is stored and the
                        // profile is requested.
                        SPUtils.put(mActivity, Constant.USER_NAME, email);
                        if (Constant.ROLE_INSTALLER.equals(role)) {
                            ((BaseActivity) mActivity).setInstallerToken(token);
                        } else {
                            ((BaseActivity) mActivity).setUserToken(token);
                        }
                        // The loading view stays on; getUserInfo switches it off, so one spinner
                        // covers both requests.
                        getUserInfo(token);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed registration shows the error and never reaches getUserInfo.
                        mView.showMessage(throwable.getMessage());
                        mView.setLoadingView(false);
                    }
                });
    }

    /**
     * Fetches the profile for a fresh token, stores the user id on the activity, writes the
     * profile to the database and only then navigates home. Any failure hides the loading view and
     * stays on this screen.
     */
    public void getUserInfo(String token) {
        OperatorHttpClient.getInstance(mActivity).getUserProfile(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userProfileResult -> {
                    mView.setLoadingView(false);
                    ((BaseActivity) mActivity).setUserId(userProfileResult.getUserId());
                    CommonUtil.addUserInfoToDatabase(mActivity, userProfileResult);
                    mView.gotoHomePageActivity();
                }, throwable -> {
                    mView.setLoadingView(false);
                    if (throwable instanceof UserProfileError) {
                        SnackUtil.shortWithoutAct(mActivity, throwable.getMessage());
                    } else {
                        // Errors that are not UserProfileError show this fixed English text
                        // instead of their own message.
                        SnackUtil.shortWithoutAct(mActivity, "get user info failed");
                    }
                });
    }

    @Override
    public void start() {

    }
}
