package com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.lifecycle.ViewModelProviders;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.mvp.data.CommandQueue;
import com.dordatia.operator.mvp.data.QueueConnecter;
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.activity.linkit.LinkitMainActivity;
import com.dordatia.operator.ui.fragment.linkit.LcdLessMainFragment;
import com.dordatia.operator.ui.widget.LinkitDialog;

import kotlin.Unit;

/**
 * Host of the LCD-less inverter screens for an inverter behind a DG25 dongle, over BLE (extra
 * BLE_MAC). It is the screens' Connecter: their LinKIT Modbus frames go out one at a time as DG
 * packets through Dg25InverterSettingViewModel, and each reply, reshaped into a LinKIT frame, goes
 * to the TcpReceiveInterface listeners, all through its CommandQueue (a command is re-sent only
 * while the link is up).
 */
public class Dg25InverterSettingActivityJ extends BaseActivity implements QueueConnecter {

    public static final String BLE_MAC = "BLE_MAC";
    /** Request code of the firmware upgrade started from the settings page. */
    private static final int REQUEST_UPGRADE = 0X19;
    /** Result of DgStartUpgradeFragment once the inverter took the new firmware. */
    private static final int RESULT_UPGRADED = 20210;

    private static final byte TYPE_AGENT = (byte) 0x81;
    private static final long CONNECT_TIME_OUT = 20 * 1000L;

    private static final int MSG_CONNECT_TIME_OUT = 3;

    private final CommandQueue mQueue = new CommandQueue(new CommandQueue.Link() {
        @Override
        public boolean isConnected() {
            return Dg25InverterSettingActivityJ.this.isConnected();
        }

        @Override
        public void write(byte[] body) {
            viewModel.write(body);
        }
    }, true);

    private Dg25InverterSettingViewModel viewModel;
    private String mac;
    private boolean mDisconnectByUser = false;
    private boolean mDialogShown = false;
    private boolean mRootLoaded = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT_TIME_OUT:
                    if (!isConnected()) {
                        showLinkDialog(getString(R.string.connect_connect_failed));
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dg25_inverter_setting_j);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mac = getIntent().getStringExtra(BLE_MAC);
        if (TextUtils.isEmpty(mac)) {
            finish();
            return;
        }
        viewModel = ViewModelProviders.of(this).get(Dg25InverterSettingViewModel.class);
        // The view model drops every callback of another device, so the MAC goes first.
        viewModel.setCurrentDevMac(mac);
        viewModel.getBleNotify().observe(this, this::onReply);
        viewModel.getConnectStatus().observe(this, connected -> {
            if (Boolean.TRUE.equals(connected)) {
                onLinkUp();
            } else if (Boolean.FALSE.equals(connected)) {
                onLinkLost();
            }
        });
        showWaitStatus(true, getString(R.string.connect_connecting));
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIME_OUT, CONNECT_TIME_OUT);
        DongleGatewayBleRepository.INSTANCE.connect2Ble(mac, (deviceMac, code) -> {
            mHandler.post(() -> onConnectResult(code));
            return Unit.INSTANCE;
        });
    }

    private void onConnectResult(int code) {
        if (isFinishing()) {
            return;
        }
        if (code != 0) {
            showLinkDialog(getString(R.string.connect_connect_failed));
            return;
        }
        // The listener reports the current state at once; "connected" attaches the notify callback.
        viewModel.registerConnectStatusListener(mac);
    }

    private void onLinkUp() {
        mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
        showWaitStatus(false, "");
        if (!mRootLoaded) {
            mRootLoaded = true;
            loadRootFragment(R.id.fl_container, LcdLessMainFragment.newInstance());
        }
    }

    private void onLinkLost() {
        clearCommndQueue();
        if (mDisconnectByUser || isFinishing()) {
            return;
        }
        showLinkDialog(getString(R.string.ble_disconnect));
    }

    private void showLinkDialog(String content) {
        mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
        showWaitStatus(false, "");
        if (mDialogShown || isFinishing()) {
            return;
        }
        mDialogShown = true;
        LinkitDialog dialog = new LinkitDialog(this);
        dialog.setCancelAble(false);
        dialog.setTitleIcon(getString(R.string.fa_dislink));
        dialog.setContent(content);
        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
        dialog.showMyDialog();
    }

    // ---- receiving ----

    /** A reply of the inverter, already shaped as a LinKIT Modbus frame. */
    private void onReply(byte[] frame) {
        if (frame == null) {
            return;
        }
        LinkitCommand command = mQueue.getWaitingCommand();
        if (command == null) {
            // Nobody asked for it.
            return;
        }
        byte[] sent = command.getBody();
        boolean agent = sent != null && sent.length > 1 && sent[1] == TYPE_AGENT;
        mQueue.answer(frame, !agent);
    }

    // ---- sending ----

    @Override
    public CommandQueue commandQueue() {
        return mQueue;
    }

    // ---- link ----

    @Override
    public boolean isConnected() {
        return viewModel != null && viewModel.isConnected();
    }

    @Override
    public void disconnect() {
        clearCommndQueue();
        if (viewModel != null) {
            viewModel.disconnect(false);
        }
        if (mDisconnectByUser) {
            finish();
        }
    }

    @Override
    public boolean getDisconnectByUser() {
        return mDisconnectByUser;
    }

    @Override
    public void setDisconnectByUser(boolean disconnectByUser) {
        mDisconnectByUser = disconnectByUser;
    }

    /** The screens run straight on the inverter: the LCD-less start type. */
    @Override
    public String getLinkitStartType() {
        return LinkitMainActivity.ONLY_LCDLESS_TYPE;
    }

    @Override
    public int getRoleType() {
        return 0;
    }

    /** Upgrades here run in DgFirmwareUpgradeActivity, which picks its own firmware. */
    @Override
    public String getUpgradeId() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The upgraded inverter restarts, so its pages are closed.
        if (requestCode == REQUEST_UPGRADE && resultCode == RESULT_UPGRADED) {
            mDisconnectByUser = true;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        mDisconnectByUser = true;
        mHandler.removeCallbacksAndMessages(null);
        mQueue.release();
        if (mac != null) {
            DongleGatewayBleRepository.INSTANCE.disconnect(mac);
        }
        super.onDestroy();
    }
}
