package com.dordatia.g3.mvp;

/**
 * Site-owner home (HomePageActivity) and its presenter.
 */
public interface HomePageContract {

    interface View {
        void setPresenter(Presenter presenter);

        void setLoadingView(boolean isLoading);

        void showMessage(String msg);

        /** The stored token is missing or no longer accepted. */
        void showReLoginDialog();

        /** The cached user info changed: show it again. */
        void setUserInfo();

        void setUserToken(String token);
    }

    interface Presenter {
        /** Checks the stored token against the cloud and refreshes the cached user info. */
        void getUserToken();
    }
}
