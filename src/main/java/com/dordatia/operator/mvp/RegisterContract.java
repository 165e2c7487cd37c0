/*
 * Joins the e-mail sign-up screen with its presenter. The View supplies the e-mail, passwords and
 * role and checks that the two passwords match, while the presenter sends the code and registers.
 * The View then moves on to the confirmation page or the home page.
 */
package com.dordatia.operator.mvp;

/**
 * Account sign-up by e-mail.
 */
public interface RegisterContract {
    interface View {
        void setPresenter(Presenter presenter);

        String getUserName();

        String getPassword();

        String getRePassword();

        String getRole();

        boolean checkRePassword(String password, String rePassword);

        void setLoadingView(boolean show);

        void gotoRegisterConfirmActivity(String email, String password, String role);

        void showMessage(String msg);

        void gotoHomePageActivity();
    }

    interface Presenter {
        void start();

        void sendMessageCode();

        void register();
    }
}
