package com.dordatia.g3.mvp;

/**
 * Login screen (operator MainActivity) and its presenter.
 */
public interface LoginContract {

    interface View {
        void setPresenter(Presenter presenter);

        void setLoadingView(boolean enable);

        /** Trimmed account, or null when empty. */
        String getUserName();

        /** Password, or null when empty. */
        String getPassword();

        void goToHomePageG3Activity();

        void goToHomePageG2_5Activity();

        void showMessage(String msg);

        void saveUsernameAndPwd(String username, String pwd);

        void savePortalTag(String tag);

        void loadUserName();

        void showChoosePortalDialog(String portal, String name);
    }

    interface Presenter {
        void start();

        void login();
    }
}
