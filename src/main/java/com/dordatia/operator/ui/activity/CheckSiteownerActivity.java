/*
 * Screen where the user enters a site-owner value and taps next to look it up on the server. On
 * success the returned token is saved as the installer token, the incoming ToInstallModel is
 * passed to NewGatewayActivity and this screen finishes. On failure the error text, or a generic
 * network message, is shown as a snackbar. When the screen opens without a connection, a dialog
 * offers the Wi-Fi settings.
 */
package com.dordatia.operator.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.operator.R;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.httpservice.OperatorHttpClient;
import com.dordatia.operator.model.ToInstallModel;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class CheckSiteownerActivity extends BaseActivity {
    @BindView(R.id.view_status)
    StatusViewKitkat mViewStatus;
    /**
     * This id comes from a different R class than the other views; the binding class looks it up
     * through the same one.
     */
    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.site_owner_et)
    EditText mSiteOwnerEt;
    @BindView(R.id.next_tv)
    MyTextView mNextTv;
    /**
     * Read from the launching intent and handed on unchanged; it is null if the intent carried no
     * "installModel" extra.
     */
    private ToInstallModel mInstallModel;
    private String mGatewayId;
    /**
     * Holds the latest lookup so onDestroy can dispose it and its callbacks do not run on a
     * destroyed activity.
     */
    private Disposable mCheckDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, because binding looks views up in the
        // window's decor view.
        setContentView(R.layout.activity_check_site_owner);
        ButterKnife.bind(this);
        mInstallModel = (ToInstallModel) getIntent().getSerializableExtra("installModel");
        initViews();
    }

    @Override
    public void onBackPressedSupport() {
        finish();
    }

    private void initViews(){
        //show dialog to let user open network settings
        showNetworkSettings();

        ///toolbar
        mToolbar.setLeftText(getString(R.string.common_back));
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //next button
        mNextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the raw text without trimming or an empty check; each tap starts a new
                // request and replaces mCheckDisposable.
                checkSiteOwner(mSiteOwnerEt.getText().toString());
            }
        });
    }
    /**
     * show no network dialog
     */
    private void showNetworkSettings() {
        // Checked once while the views are set up; netStatusChanged only calls super, so later
        // connectivity changes do not reopen this dialog.
        if (!CommonUtil.isNetworkConnected(CheckSiteownerActivity.this)) {
            LinkitDialog dialog = new LinkitDialog(CheckSiteownerActivity.this);
            dialog.setContent(getString(R.string.fgmian_will_disconnect_active));
            dialog.setTitleIcon(getString(R.string.fa_cloud));
            dialog.setOkText(getString(R.string.common_setting));
            dialog.setOnCancelListener();

            dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                @Override
                public void onClick() {
                    // intent to settings
                    Intent loginIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                            startActivity(loginIntent);
                }

                @Override
                public void onCancel() {

                }
            });

            dialog.showMyDialog();
        }
    }

    @Override
    protected void netStatusChanged(boolean isConnected) {
        super.netStatusChanged(isConnected);
    }

    @Override
    protected void onDestroy() {
        if (mCheckDisposable != null) {
            // Disposed before super.onDestroy runs.
            mCheckDisposable.dispose();
        }
        super.onDestroy();
    }

    private void checkSiteOwner(String siteOwn) {
        // The request runs on the io scheduler and its result is delivered on the main thread,
        // where views and startActivity can be used.
        mCheckDisposable = OperatorHttpClient.getInstance(this)
                .getSiteOwnerInfo(siteOwn)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bean -> {
                    // Later calls read this value back through getInstallerToken.
                    setInstallerToken(bean.getToken());
                    Intent intent = new Intent();
                    intent.putExtra("installModel", mInstallModel);
                    intent.setClass(CheckSiteownerActivity.this, NewGatewayActivity.class);
                    startActivity(intent);
                    // Finishing here means Back from NewGatewayActivity does not return to this
                    // screen.
                    finish();
                }, e -> {
                    String msg = e.getMessage();
                    // Falls back to the generic network error text when the exception carries no
                    // message.
                    if (TextUtils.isEmpty(msg)) {
                        msg = getString(R.string.network_error);
                    }

                    showMsg(msg);
                });
    }
}
