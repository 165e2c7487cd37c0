/*
 * Asks the user to confirm a factory reset of gateways and sends that reset to the server. The
 * gateways to reset are read from a local store of ResetFactoryModel records. With no network,
 * confirming opens Wi-Fi settings, and the return from settings tries the reset again. Each
 * successful request deletes its stored record. Success finishes the screen, while failure shows
 * the error and then offers the reset dialog again.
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
import com.dordatia.operator.model.ResetFactoryModel;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.MyUserLiteOrm;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ResetGatewayDialogActivity extends BaseActivity {
    private Unbinder mUnbinder;
    /**
     * Holds each in-flight reset request so that onDestroy can dispose of them and no callback
     * runs on a finished activity.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * The first return without network is skipped; later ones show the reset dialog again.
     */
    private int mResumeTimes = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_site_dialog);
        mUnbinder = ButterKnife.bind(this);
        showResetDialog();
    }

    @Override
    protected void onDestroy() {
        mDisposables.dispose();
        mUnbinder.unbind();
        super.onDestroy();
    }

    private void showResetDialog() {
        LinkitDialog linkitDialog = new LinkitDialog(ResetGatewayDialogActivity.this);
        linkitDialog.setContent(getString(R.string.reset_action_tip));
        linkitDialog.setOnCancelListener();
        linkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                if (CommonUtil.isNetworkConnected(ResetGatewayDialogActivity.this)) {
                    sendSyncFactory();
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 2001);
                }
            }

            @Override
            public void onCancel() {
                // Cancelling opens the installer main screen without finishing this one.
                startActivity(new Intent(ResetGatewayDialogActivity.this, InstallerMainActivity.class));
            }
        });
        linkitDialog.showMyDialog();
    }

    private void showSyncRetDialog(final boolean ret, String info) {
        final LinkitDialog linkitDialog = new LinkitDialog(ResetGatewayDialogActivity.this);
        linkitDialog.setContent(info);
        // The result dialog cannot be dismissed without pressing OK, so one of the two branches
        // below always runs.
        linkitDialog.setCancelAble(false);
        linkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                if (ret) {
                    ResetGatewayDialogActivity.this.finish();
                } else {
                    showResetDialog();
                }
            }

            @Override
            public void onCancel() {

            }
        });
        linkitDialog.showMyDialog();
    }

    public void sendSyncFactory() {
        // Each stored record with both a serial number and a gateway id gets its own request.
        // Records missing either value are skipped and stay stored. An empty list sends nothing
        // and shows no dialog.
        List<ResetFactoryModel> userTokenList = MyUserLiteOrm.getInstance(this).getRestFactoryList();
        for (ResetFactoryModel userToken : userTokenList) {
            String sn = userToken.getGatewaySn();
            String gatewayId = userToken.getGatewayId();
            if ((!TextUtils.isEmpty(gatewayId)) && !TextUtils.isEmpty(sn)) {
                showWaitInfo(true);
                // The request runs on the io scheduler and its result comes back on the main
                // thread, where the dialogs and the wait indicator are shown.
                mDisposables.add(OperatorHttpClient.getInstance(this).resetGateway(sn, gatewayId, getUserToken())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(s -> {
                            showWaitInfo(false);
                            // The record is deleted only after the server accepts the reset, so a
                            // failed gateway is tried again on the next sync.
                            MyUserLiteOrm.getInstance(ResetGatewayDialogActivity.this).getLiteOrm().delete(userToken);
                            showSyncRetDialog(true, getString(R.string.string_sync_success));
                        }, throwable -> {
                            showWaitInfo(false);
                            throwable.printStackTrace();

                            String errInfo = throwable.getMessage();
                            // An empty throwable message is replaced by the generic network error,
                            // so the failure dialog never shows blank text.
                            if (TextUtils.isEmpty(errInfo)) {
                                errInfo = getString(R.string.network_error);
                            }
                            showMsg(errInfo);
                            showSyncRetDialog(false, errInfo);
                        }));
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only while CommApi.checkHasfactory returns true, and regardless of request or
        // result code.
        if (CommApi.checkHasfactory(this)) {
            if (CommonUtil.isNetworkConnected(this)) {
                sendSyncFactory();
            } else {
                // The counter starts at 1. The first return without network only raises it to 2.
                // Every later return without network shows the reset dialog, because the counter
                // is never raised past 2.
                if (mResumeTimes != 1) {
                    showResetDialog();
                } else {
                    mResumeTimes++;
                }
            }
        }
    }


}
