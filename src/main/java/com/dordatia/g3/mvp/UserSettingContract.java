package com.dordatia.g3.mvp;

/**
 * Site-owner profile screen (UserSettingActivity) and its presenter.
 */
public interface UserSettingContract {

    interface View {
        void setPresenter(Presenter presenter);

        void setVersion();

        void logout(boolean success);

        void showWait(boolean show);

        void showUserInfo();
    }

    interface Presenter {
        /** Loads the profile of the token's user into the cache, then asks the view to show it. */
        void getUserInfo(String token);
    }
}
