/*
 * Base activity that sets the content view from setLayoutId() in onCreate and then calls
 * initView(), so subclasses supply their layout and view setup by overriding those two hooks. Most
 * MvpView callbacks are empty here; only showToast does work.
 */
package com.dordatia.operator.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.dordatia.operator.httpservice.resultbean.ServerConfig;
import com.dordatia.operator.ui.widget.LinkitDialog;

public class MyBaseActivity extends AppCompatActivity implements MvpView {
    private int mLayoutId;
    protected SVProgressHUD mWaitProgress;
    protected LinkitDialog mNoNetworkDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView runs before initView so that view lookups a subclass makes in initView
        // find the inflated layout.
        setContentView(setLayoutId());
        initView();
    }

    public void initView() {

    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showWaitInfo(Boolean isAnim) {

    }

    @Override
    public void showToast(String info) {
        // TextUtils.isEmpty is true for both null and "", so neither shows a toast.
        if (!TextUtils.isEmpty(info)) {
            Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setServerConfig(ServerConfig serverConfig) {
    }

    /**
     * Returns 0 here; a subclass overrides it to choose the layout that onCreate inflates.
     */
    public int setLayoutId() {
        return 0;
    }

    /**
     * net status monitor
     */
    protected void netStatusChanged(boolean networkStatus) {

    }


}
