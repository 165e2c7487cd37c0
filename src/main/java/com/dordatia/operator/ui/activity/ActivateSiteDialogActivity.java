/*
 * Sends site installation configs to the server through OperatorHttpClient.updateInstallConfig and
 * runs the dialogs around each attempt. With an "installModel" extra it sends that single model,
 * using the installer token. Without one it uploads every locally stored model of install type 1
 * that has a config string, using the user token, and deletes each one the server accepts. A false
 * result or an error opens a dialog that retries or opens Wi-Fi settings, and the success dialog
 * closes the screen.
 */
package com.dordatia.operator.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.R;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.httpservice.OperatorHttpClient;
import com.dordatia.operator.model.ToInstallModel;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.MyUserLiteOrm;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ActivateSiteDialogActivity extends BaseActivity {

    /**
     * Starting at 1 means only the first offline resume opens Wi-Fi settings; later offline
     * resumes show the dialog instead.
     */
    private int mResumeTimes = 1;
    private Unbinder mUnbinder;
    private ToInstallModel mInstallModel = null;
    /**
     * Set before the single-model request and cleared only on failure, so the onResume after a
     * dialog or after returning from settings does not send again while a request is pending or
     * after success.
     */
    private boolean mActivationSent = false;
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_site_dialog);
        mUnbinder = ButterKnife.bind(this);
        // Null when the extra is absent, which selects the stored-list mode in onResume and
        // showNewSiteDialog.
        mInstallModel = (ToInstallModel) getIntent().getSerializableExtra("installModel");
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the return from Wi-Fi settings, so connecting there and
        // coming back starts the upload. When checkHasInstalled is false nothing is sent.
        if (mInstallModel == null) {
            if (CommApi.checkHasInstalled(this)) {
                if (CommonUtil.isNetworkConnected(this)) {
                    sendInstalledConfig();
                } else {
                    if (mResumeTimes != 1) {
                        showNewSiteDialog();
                    } else {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        mResumeTimes++;
                    }
                }
            }
        } else if (!mActivationSent) {
            sendInstallerActivation();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Disposing pending requests stops their callbacks from showing dialogs on a destroyed
        // activity.
        mDisposables.clear();
        mUnbinder.unbind();
        super.onDestroy();
    }

    private void showNewSiteDialog() {
        // In list mode OK only opens Wi-Fi settings and the next resume retries; in single-model
        // mode OK sends again at once if connected.
        if (mInstallModel == null) {
            if (CommApi.checkHasInstalled(this)) {
                LinkitDialog mLinkitDialog = new LinkitDialog(this);
                mLinkitDialog.setContent(getString(R.string.sync_action_tip));
                mLinkitDialog.setCancelAble(false);
                mLinkitDialog.setTitleIcon(getString(R.string.fa_cog));
                mLinkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                mLinkitDialog.showMyDialog();
            }
        } else {
            LinkitDialog mLinkitDialog = new LinkitDialog(this);
            mLinkitDialog.setContent(getString(R.string.sync_action_tip));
            mLinkitDialog.setCancelAble(false);
            mLinkitDialog.setTitleIcon(getString(R.string.fa_cog));
            mLinkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                @Override
                public void onClick() {
                    if (CommonUtil.isNetworkConnected(ActivateSiteDialogActivity.this)) {
                        sendInstallerActivation();
                    } else {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            mLinkitDialog.showMyDialog();
        }
    }

    public void sendInstalledConfig() {
        final MyUserLiteOrm myUserLiteOrm = MyUserLiteOrm.getInstance(this);
        final List<ToInstallModel> modelList = myUserLiteOrm.getToInstallList();
        List<ToInstallModel> upToServerModelList = new ArrayList<>();
        for (ToInstallModel toInstallModel : modelList) {
            if (toInstallModel.getInstallType() == 1
                    && !TextUtils.isEmpty(toInstallModel.getConfigString())) {
                upToServerModelList.add(toInstallModel);
            }
        }

        // With nothing to upload it returns before the wait indicator appears.
        if (upToServerModelList.size() == 0) return;
        showWaitInfo(true);
        // Each model gets its own request; the first reply hides the wait indicator and each reply
        // shows its own dialog.
        for (int i = 0; i < upToServerModelList.size(); i++) {
            final ToInstallModel factoryConfigModel = upToServerModelList.get(i);
            mDisposables.add(OperatorHttpClient.getInstance(ActivateSiteDialogActivity.this).updateInstallConfig(
                    factoryConfigModel.getSiteName(),
                    factoryConfigModel.getTimeZone(),
                    factoryConfigModel.getAgentId(),
                    factoryConfigModel.getAgentName(),
                    factoryConfigModel.getAgentSn(),
                    factoryConfigModel.getConfigString(),
                    getUserToken()
            ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            if (aBoolean) {
                                showWaitInfo(false);
                                // Only accepted models leave the local store, so failed ones are
                                // found again on the next call.
                                myUserLiteOrm.getLiteOrm().delete(factoryConfigModel);
                                showSyncRetDialog(true, getString(R.string.activation_success_string));
                            } else {
                                showWaitInfo(false);
                                showNewSiteDialog();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            showWaitInfo(false);
                            String msg = throwable.getMessage();
                            // An empty error message is replaced by the generic network error
                            // text.
                            if (TextUtils.isEmpty(msg)) {
                                msg = getString(R.string.network_error);
                            }
                            showMsg(msg);
                            showNewSiteDialog();
                        }
                    }));
        }
    }

    private void showSyncRetDialog(final boolean flag, String msg) {
        LinkitDialog linkitDialog = new LinkitDialog(this);
        linkitDialog.setContent(msg);
        linkitDialog.setCancelAble(false);
        linkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                // true closes the screen after success; false re-runs the stored-list upload.
                if (flag) {
                    finish();
                } else {
                    sendInstalledConfig();
                }
            }

            @Override
            public void onCancel() {

            }
        });
        linkitDialog.showMyDialog();
    }

    public void sendInstallerActivation() {
        // Marked before the request so a resume during the call does not send a duplicate.
        mActivationSent = true;
        showWaitInfo(true);

        mDisposables.add(OperatorHttpClient.getInstance(this).updateInstallConfig(
                mInstallModel.getSiteName(),
                mInstallModel.getTimeZone(),
                mInstallModel.getAgentId(),
                mInstallModel.getAgentName(),
                mInstallModel.getAgentSn(),
                mInstallModel.getConfigString(),
                getInstallerToken()
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            showWaitInfo(false);
                            showSyncRetDialog(true, getString(R.string.activation_success_string));
                        } else {
                            // Cleared so the dialog's retry or the next resume can send again.
                            mActivationSent = false;
                            showWaitInfo(false);
                            showNewSiteDialog();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        showWaitInfo(false);
                        String msg = throwable.getMessage();
                        if (TextUtils.isEmpty(msg)) {
                            msg = getString(R.string.network_error);
                        }
                        showMsg(msg);
                        mActivationSent = false;
                        showNewSiteDialog();
                    }
                }));
    }
}
