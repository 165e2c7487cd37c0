/*
 * Binds MainActivity's login and password fields and its three text buttons from the given root
 * view, then wires the buttons' clicks to doLogin, onRegister and doInstallerPage. The
 * single-argument constructor uses the window's decor view as that root. Each clickable view is
 * kept in a field so that unbind can clear its listener. unbind also nulls every injected field on
 * the activity, and it may run only once per binding.
 */
package com.dordatia.operator.ui.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    private View loginClickView;
    private View signUpClickView;
    private View installerClickView;

    public MainActivity_ViewBinding(MainActivity target) {
        // Searches the activity's whole window, so every id must exist somewhere in the inflated
        // content or binding fails at construction.
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        View view;
        // The required lookups throw if the id is missing or the view has the wrong type, and the
        // string names the field in that error message.
        target.mLoginAccountEt = Utils.findRequiredViewAsType(source, R.id.login_account_et, "field 'mLoginAccountEt'", EditText.class);
        target.mLoginPwdEt = Utils.findRequiredViewAsType(source, R.id.login_pwd_et, "field 'mLoginPwdEt'", EditText.class);
        view = Utils.findRequiredView(source, R.id.login_tv, "field 'mLoginTv' and method 'doLogin'");
        target.mLoginTv = Utils.castView(view, R.id.login_tv, "field 'mLoginTv'", MyTextView.class);
        loginClickView = view;
        // The debouncing listener drops repeat taps that arrive before it re-enables clicks, so
        // doLogin is not started twice by a quick double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.doLogin();
            }
        });
        view = Utils.findRequiredView(source, R.id.sign_up_tv, "field 'mSignUpTv' and method 'onRegister'");
        target.mSignUpTv = Utils.castView(view, R.id.sign_up_tv, "field 'mSignUpTv'", MyTextView.class);
        signUpClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRegister();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_installer, "field 'mInstallerTv' and method 'doInstallerPage'");
        target.mInstallerTv = Utils.castView(view, R.id.tv_installer, "field 'mInstallerTv'", MyTextView.class);
        installerClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.doInstallerPage();
            }
        });
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // Clearing target right after this check makes a second unbind call fail here, rather than
        // tripping over listener views that are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLoginAccountEt = null;
        target.mLoginPwdEt = null;
        target.mLoginTv = null;
        target.mSignUpTv = null;
        target.mInstallerTv = null;

        // Removing the listeners matters because each anonymous listener captures the activity and
        // would keep it reachable through its view.
        loginClickView.setOnClickListener(null);
        loginClickView = null;
        signUpClickView.setOnClickListener(null);
        signUpClickView = null;
        installerClickView.setOnClickListener(null);
        installerClickView = null;
    }
}
