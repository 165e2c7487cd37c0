/*
 * Keeps one user profile in the preference store as a Gson JSON string under a single key, so
 * saving a new user replaces the previous one. load returns the profile only when its stored token
 * equals the token asked for, so a profile cached for another login is never returned.
 */
package com.dordatia.g3.model;

import android.content.Context;
import android.text.TextUtils;

import com.dordatia.g3.common.SPUtils;
import com.google.gson.Gson;

/**
 * The signed-in site owner, cached in the preferences by the token it belongs to.
 */
public class UserInfoModel {

    private static final String KEY_USER_INFO = "g3_user_info";

    private String token;
    private String userId;
    private String userName;
    private String role;
    private String parentRole;
    private String email;
    private String mobile;

    public UserInfoModel() {
    }

    public UserInfoModel(String token, String userId, String userName, String role, String parentRole,
                         String email, String mobile) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
        this.role = role;
        this.parentRole = parentRole;
        this.email = email;
        this.mobile = mobile;
    }

    /** Replaces the cached user. */
    public static void save(Context context, UserInfoModel model) {
        // Saving null writes an empty string, which load treats the same as nothing cached.
        SPUtils.put(context, KEY_USER_INFO, model == null ? "" : new Gson().toJson(model));
    }

    /** The cached user of this token, or null when none is cached for it. */
    public static UserInfoModel load(Context context, String token) {
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        String json = (String) SPUtils.get(context, KEY_USER_INFO, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            UserInfoModel model = new Gson().fromJson(json, UserInfoModel.class);
            // A profile saved with a null token never matches, since token.equals(null) is false.
            return model != null && token.equals(model.token) ? model : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getRole() {
        return role;
    }

    public String getParentRole() {
        return parentRole;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }
}
