/*
 * Runs the cloud login for the account form. It sends the account and the hashed password on an IO
 * thread and handles the reply on the main thread. A reply counts only when its code and status
 * say success and it also carries a user with a non-empty token. On success, saveLogin writes the
 * token, user id, role, parent role and seven privilege flags to preferences and the user name to
 * StaticCache; then the view stores the credentials and the role picks one of two home screens.
 * The constructor registers the presenter with its view.
 */
package com.dordatia.g3.mvp

import android.content.Context
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.MD5Util
import com.dordatia.g3.common.SPUtils
import com.dordatia.g3.model.UserInfoModel
import com.dordatia.operator.R
import com.dordatia.operator.StaticCache
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.httpclient.MyHttpClient
import com.dordatia.operator.httpclient.reslutbean.TokenResult
import com.dordatia.operator.util.Constants
import com.dordatia.operator.util.SharedPrefUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Cloud login of the account form. On success the token, the user and the role and privilege
 * flags are stored; the screens read them from there.
 */
class LoginPresenter(private val view: LoginContract.View, private val context: Context) :
    LoginContract.Presenter {

    /**
     * Holds the request in flight, so a second login can cancel the first.
     */
    private var loginDisposable: Disposable? = null

    init {
        // Registering in init hands the view its presenter as soon as the presenter is built.
        view.setPresenter(this)
    }

    override fun start() {
        view.loadUserName()
    }

    override fun login() {
        // The view has checked both fields already; it returns null for an empty one.
        val userName = view.userName ?: return
        val password = view.password ?: return
        // Disposing the earlier request first means only the reply to the latest tap can reach the
        // view.
        loginDisposable?.dispose()
        view.setLoadingView(true)
        // The password goes out hashed, the same way registration stores it.
        loginDisposable = MyHttpClient.getInstance(context).httpService.login(userName, MD5Util.MD5(password))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                view.setLoadingView(false)
                // A present code wins over status. For example, {code 200} succeeds, {code null,
                // status "success"} succeeds, and {code 500, status "success"} fails.
                val success = result.code == 200 || (result.code == null && result.status == "success")
                val user = result.data?.user
                if (!success || user == null || user.token.isNullOrEmpty()) {
                    // Uses the server's message unless it is null or empty, and falls back to the
                    // generic login-failed text.
                    view.showMessage(result.message?.takeIf { it.isNotEmpty() }
                        ?: context.getString(R.string.g3_login_failed))
                    return@subscribe
                }
                // Everything is stored before navigating, so the next home screen starts with the
                // token and the flags already saved.
                saveLogin(user)
                // The view gets the password as typed, not the hash that was sent.
                view.saveUsernameAndPwd(userName, password)
                // A site owner (an end user, or a sub-account of one) gets the site-owner home.
                if (user.role == Constants.END_USER ||
                    (user.role == Constants.SUB_ACCOUNT && user.parentRole == Constants.END_USER)) {
                    view.goToHomePageG2_5Activity()
                } else {
                    // Every other role goes here, including a sub-account whose parent is not an
                    // end user.
                    view.goToHomePageG3Activity()
                }
            }, {
                // A transport or parsing error shows only the generic text, never the error's own
                // message.
                view.setLoadingView(false)
                view.showMessage(context.getString(R.string.g3_login_failed))
            })
    }

    private fun saveLogin(user: TokenResult.User) {
        // login has already rejected a null or empty token, so the empty fallback is not reached
        // from there.
        val token = user.token ?: ""
        SPUtils.put(context, Constant.USER_TOKEN, token)
        CommonUtil.setToken(token)
        // The user id goes under the operator module's Constant key, while the token uses the g3
        // Constant.
        SPUtils.put(context, com.dordatia.operator.common.Constant.USER_ID, user.userId ?: "")

        val prefs = SharedPrefUtil.with(context)
        // A missing role or parent role is saved as an empty string.
        prefs.saveEntity(Constants.ROLE, user.role ?: "")
        prefs.saveEntity(Constants.PARENTROLE, user.parentRole ?: "")
        // A flag the cloud leaves out counts as not granted.
        val privileges = user.userPrivileges
        // Comparing with true also gives false when the whole privileges object is null, so all
        // seven flags are then saved as not granted.
        prefs.saveEntity(Constants.expertReadRegister, privileges?.expertReadRegister == true)
        prefs.saveEntity(Constants.expertReadWriteRegister, privileges?.expertReadWriteRegister == true)
        prefs.saveEntity(Constants.limitedReadRegisters, privileges?.limitedReadRegisters == true)
        prefs.saveEntity(Constants.limitedReadWriteRegisters, privileges?.limitedReadWriteRegisters == true)
        prefs.saveEntity(Constants.upgradeFirmware, privileges?.upgradeFirmware == true)
        prefs.saveEntity(Constants.settingGateway, privileges?.settingGateway == true)
        prefs.saveEntity(Constants.receiveEvent, privileges?.receiveEvent == true)

        // When userName is null the email stands in, here and in the saved UserInfoModel alike.
        StaticCache.username = user.userName ?: user.email
        UserInfoModel.save(
            context,
            UserInfoModel(token, user.userId, user.userName ?: user.email, user.role, user.parentRole, user.email, null)
        )
    }
}
