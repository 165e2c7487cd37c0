package com.dordatia.g3.mvp

import android.content.Context
import com.dordatia.g3.model.UserInfoModel
import com.dordatia.operator.common.CommonUtil
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.NoLoginException
import com.dordatia.operator.mvp.data.repository.remote_repository.RemoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fetches the profile when nothing is cached for the token, caches it and has the view show it.
 */
class UserSettingPresenter(private val view: UserSettingContract.View, private val context: Context) :
    UserSettingContract.Presenter {

    private val scope = MainScope()
    // The view calls back here while the cache is empty; fetch once so a failure cannot loop.
    private var fetched = false

    init {
        view.setPresenter(this)
    }

    override fun getUserInfo(token: String?) {
        if (fetched || token.isNullOrEmpty()) return
        fetched = true
        CommonUtil.setToken(token)
        view.showWait(true)
        scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { RemoteRepository.getUserProfile() } }
            view.showWait(false)
            result.onSuccess { profile ->
                profile ?: return@onSuccess
                UserInfoModel.save(
                    context,
                    UserInfoModel(token, null, profile.userName, profile.role, null, profile.email, null)
                )
                view.showUserInfo()
            }.onFailure {
                // A rejected token ends the session.
                if (it is NoLoginException) view.logout(true)
            }
        }
    }
}
