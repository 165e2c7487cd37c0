package com.dordatia.g3.mvp

import android.content.Context
import com.dordatia.g3.common.Constant
import com.dordatia.g3.common.SPUtils
import com.dordatia.g3.model.UserInfoModel
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.NoLoginException
import com.dordatia.operator.mvp.data.repository.remote_repository.RemoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks on every return to the home screen that the stored token is still accepted, and keeps
 * the cached user info (drawer name and role) up to date.
 */
class HomePagePresenter(private val view: HomePageContract.View, private val context: Context) :
    HomePageContract.Presenter {

    private val scope = MainScope()
    private var job: Job? = null
    // One re-login prompt is enough; it cannot be cancelled and ends in a logout.
    private var reLoginShown = false

    init {
        view.setPresenter(this)
    }

    override fun getUserToken() {
        val token = SPUtils[context, Constant.USER_TOKEN, ""] as? String ?: ""
        if (token.isEmpty()) {
            showReLogin()
            return
        }
        CommonUtil.setToken(token)
        if (job?.isActive == true) return
        job = scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { RemoteRepository.getUserProfile() } }
            result.onSuccess { profile ->
                profile ?: return@onSuccess
                val old = UserInfoModel.load(context, token)
                UserInfoModel.save(
                    context,
                    UserInfoModel(
                        token, old?.userId, profile.userName, profile.role, old?.parentRole,
                        profile.email, old?.mobile
                    )
                )
                view.setUserToken(token)
                view.setUserInfo()
            }.onFailure {
                // Only a rejected token asks for a new login; network trouble keeps the cache.
                if (it is NoLoginException) showReLogin()
            }
        }
    }

    private fun showReLogin() {
        if (reLoginShown) return
        reLoginShown = true
        view.showReLoginDialog()
    }
}
