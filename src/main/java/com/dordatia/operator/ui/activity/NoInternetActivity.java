/*
 * Shown when there is no network connection, and lets the user open Wi-Fi settings or skip ahead.
 * On returning from settings with request code 2001, a working connection restarts at the splash
 * screen. Without one, a dialog offers another trip to settings or the splash screen.
 */
package com.dordatia.operator.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dordatia.operator.R;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.dialog.LoginErrorHintDialog;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.mvp.spalash.SpalashActivity;

public class NoInternetActivity extends BaseActivity{
    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    public  static  final  int  EXIT =2222;
    public  static  final  int SKIP = 2020;
    private TextView settingTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        TextView skipStepTV=findViewById(R.id.skipStepTv);
        // Skipping is offered only when protocol data is already stored in ProtocolRepository.
        // Otherwise the button is hidden and settings is the only way on.
        if (ProtocolRepository.INSTANCE.haveProtocolData()){
            skipStepTV.setVisibility(View.VISIBLE);
        }else {
            skipStepTV.setVisibility(View.GONE);
        }
        settingTV = findViewById(R.id.settingTV);
        settingTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 2001);
            }
        });

        // Skipping goes straight to the installer main screen and finishes this one, so back does
        // not return here.
        skipStepTV.setOnClickListener(v -> {
            startActivity(new Intent(this, InstallerMainActivity.class));
            finish();
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Wi-Fi settings request is handled. Any other request code leaves the screen as
        // it is.
        if (requestCode == 2001) {
            if (!CommonUtil.isNetworkConnected(this)) {
                new LoginErrorHintDialog(new LoginErrorHintDialog.LoginErrorHintDialogBuilder(this, getString(R.string.error_msg_need_internet)
                        , true, new LoginErrorHintDialog.OnClick() {
                    @Override
                    public void onSure() {
                        // Choosing to retry reopens settings with the same code, so this check
                        // runs again on each return until the user connects or cancels.
                        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 2001);
                    }

                    @Override
                    public void onCancel() {
                        startActivity(new Intent(NoInternetActivity.this, SpalashActivity.class));
                        finish();
                    }
                }));
            } else {
                startActivity(new Intent(NoInternetActivity.this, SpalashActivity.class));
                finish();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
 }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
 }
