package com.dordatia.g3.common;

import android.content.Context;

import com.dordatia.g3.model.UserInfoModel;
import com.dordatia.operator.Event.LogoutEventBus;

import de.greenrobot.event.EventBus;

/** Site-owner helpers; language and network state come from the operator CommonUtil. */
public final class CommonUtil {
    private CommonUtil() {
    }

    public static void initParams(Context context) {
        com.dordatia.operator.common.CommonUtil.initParams(context);
    }

    public static String getLanguage() {
        return com.dordatia.operator.common.CommonUtil.getLanguage();
    }

    public static boolean isNetworkConnected(Context context) {
        return com.dordatia.operator.common.CommonUtil.isNetworkConnected(context);
    }

    /**
     * Site-owner logout: clears the local login (operator myLogout) and the cached profile, then posts LogoutEventBus so
     * a live InstallerMainActivity resets its tabs. Callers finish or leave their screen.
     */
    public static void logout(Context context) {
        com.dordatia.operator.common.CommonUtil.myLogout(context);
        // The cached profile belongs to the user who leaves.
        UserInfoModel.save(context, null);
        EventBus.getDefault().post(new LogoutEventBus(true));
    }

    /** The cached profile of the user logged in with this token, or null (see UserInfoModel). */
    public static UserInfoModel getUserInfoModel(Context context, String token) {
        return UserInfoModel.load(context, token);
    }
}
