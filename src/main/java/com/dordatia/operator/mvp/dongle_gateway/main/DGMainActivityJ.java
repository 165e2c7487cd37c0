/*
 * Connects to a dongle gateway over BLE, logs in, and then serves as the gateway screens' command
 * channel. The notify callback is set before connecting. A connect code of 0 registers the status
 * listener, sends the login challenge and starts a 10 s login timer. The first reply of type 0
 * loads DGMainFragment. After that, commands queue in mCommandForSend and are written one at a
 * time. A reply matching the head command, or the head's timeout, is handed to mListeners, and
 * then the next command goes out. Repository callbacks are posted to the main-thread handler, so
 * the queue, mWaiting and mConnected change only on the main thread.
 */
package com.dordatia.operator.mvp.dongle_gateway.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.ble.BleCommand;
import com.dordatia.operator.model.error.MyError;
import com.dordatia.operator.mvp.data.BleConnecter;
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.util.bleanalysis.BleAnalysis;
import com.dordatia.operator.util.bleanalysis.BleProtocol;
import com.dordatia.operator.util.bleutils.BleReceiveInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * The dongle gateway picked in the BLE list (extras "ble_device" = MAC, "name"). It connects
 * through DongleGatewayBleRepository, logs in, and then hosts the gateway screens. As their
 * BleConnecter it sends one queued command at a time and hands each reply, or its timeout, to the
 * registered listeners.
 */
public class DGMainActivityJ extends BaseActivity implements BleConnecter {

    /**
     * COMMAND_TIME_OUT carries its BleCommand as msg.obj, so onCommandTimeout can tell a stale
     * timer from one for the current head.
     */
    private static final int COMMAND_TIME_OUT = 0x2001;
    /**
     * BLE_COMMAND_RECEIVE carries byte[][]{sendData, reply}, and sendData may be null.
     */
    private static final int BLE_COMMAND_RECEIVE = 0x2002;
    private static final int LOGIN_TIME_OUT = 0x2003;
    /** Connect status codes of the BLE library. */
    private static final int STATUS_CONNECTED = 16;
    private static final int STATUS_DISCONNECTED = 32;
    /**
     * The login timer starts when the connection succeeds, not in onCreate.
     */
    private static final long LOGIN_TIMEOUT_MS = 10000L;

    /**
     * The listener list is copied before each dispatch, so a listener may remove itself or add
     * others inside its callback.
     */
    private final List<BleReceiveInterface> mListeners = new ArrayList<>();
    /**
     * Only the head is ever written. It stays in the queue until it is answered, times out for the
     * last time, or the queue is cleared.
     */
    private final Queue<BleCommand> mCommandForSend = new LinkedList<>();

    private String mac;
    private String name;
    /**
     * Set by connect code 0 and status 16, and cleared by status 32. While it is false,
     * startSendCommand drops the whole queue instead of sending.
     */
    private boolean mConnected = false;
    /**
     * Until this is true, replies are only checked for type 0 and the queue is never served.
     */
    private boolean mLoggedIn = false;
    private boolean mDisconnectByUser = false;
    /** The head command has been written and waits for its reply. */
    private boolean mWaiting = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMMAND_TIME_OUT:
                    onCommandTimeout((BleCommand) msg.obj);
                    break;
                case BLE_COMMAND_RECEIVE:
                    byte[][] pair = (byte[][]) msg.obj;
                    onReceive(pair[0], pair[1]);
                    break;
                case LOGIN_TIME_OUT:
                    if (!mLoggedIn) {
                        cancelTips();
                        showFailAndFinish(getString(R.string.connect_connect_failed));
                    }
                    break;
            }
        }
    };

    /** Every complete reply of the gateway, with the bytes it answers (null when unknown). */
    private final Function3<String, byte[], byte[], Unit> mNotify = (deviceMac, sendData, reply) -> {
        // The two arrays travel to the main thread as they are, and handleMessage unpacks them in
        // the same order.
        Message msg = Message.obtain(mHandler, BLE_COMMAND_RECEIVE, new byte[][]{sendData, reply});
        mHandler.sendMessage(msg);
        return Unit.INSTANCE;
    };

    private final Function2<String, Integer, Unit> mConnectStatus = (deviceMac, status) -> {
        mHandler.post(() -> onConnectStatus(status));
        return Unit.INSTANCE;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dg_main_j);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mac = getIntent().getStringExtra("ble_device");
        name = getIntent().getStringExtra("name");
        if (TextUtils.isEmpty(mac)) {
            finish();
            return;
        }
        showLoading(getString(R.string.connect_connecting));
        // Registered before connecting, so the callback is already in place when the login reply
        // arrives.
        DongleGatewayBleRepository.INSTANCE.setNotifyCallback(mac, mNotify);
        DongleGatewayBleRepository.INSTANCE.connect2Ble(mac, (deviceMac, code) -> {
            mHandler.post(() -> onConnected(code));
            return Unit.INSTANCE;
        });
    }

    /**
     * Any code other than 0 shows a failure dialog whose OK button finishes the activity.
     */
    private void onConnected(int code) {
        if (isFinishing()) return;
        if (code != 0) {
            cancelTips();
            showFailAndFinish(getString(R.string.connect_connect_failed));
            return;
        }
        mConnected = true;
        DongleGatewayBleRepository.INSTANCE.registerConnectStatusListener(mac, mConnectStatus);
        // The gateway opens its pages only after it answers the login challenge.
        DongleGatewayBleRepository.INSTANCE.send(mac, BleProtocol.getLoginChallenge(), 5000L, 1, (s, o) -> Unit.INSTANCE);
        // The handler re-checks mLoggedIn, and onReceive removes this message, so a late timer
        // after login does nothing.
        mHandler.sendEmptyMessageDelayed(LOGIN_TIME_OUT, LOGIN_TIMEOUT_MS);
    }

    /**
     * Status 16 marks the link up. Status 32 acts only when the link was up, so a second 32 in a
     * row returns early. Every other status is ignored.
     */
    private void onConnectStatus(int status) {
        if (status == STATUS_CONNECTED) {
            mConnected = true;
            return;
        }
        if (status != STATUS_DISCONNECTED || !mConnected) return;
        mConnected = false;
        // Pending and in-flight commands are dropped silently, and no commandTimeOut reaches the
        // listeners for them.
        clearCommndQueue();
        if (mDisconnectByUser || isFinishing()) return;
        // When the user chose to disconnect, no dialog appears. Otherwise this dialog cannot be
        // cancelled, and only OK closes the activity.
        LinkitDialog linkitDialog = new LinkitDialog(this);
        linkitDialog.setCancelAble(false);
        linkitDialog.setTitleIcon(getString(R.string.fa_dislink));
        linkitDialog.setContent(getString(R.string.ble_disconnect));
        linkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
        linkitDialog.showMyDialog();
    }

    private void showFailAndFinish(String content) {
        if (isFinishing()) return;
        LinkitDialog linkitDialog = new LinkitDialog(this);
        linkitDialog.setCancelAble(false);
        linkitDialog.setTitleIcon(getString(R.string.fa_dislink));
        linkitDialog.setContent(content);
        linkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
        linkitDialog.showMyDialog();
    }

    /**
     * Login replies are handled first. After login, a reply is taken only while the head command
     * is in flight. The head is removed, its listeners are told, and the next command is sent.
     */
    private void onReceive(byte[] sendData, byte[] reply) {
        if (reply == null || reply.length == 0) return;
        byte dataType = BleProtocol.getDataType(reply);
        if (!mLoggedIn) {
            // Type 0 answers the login challenge.
            if (dataType == 0) {
                mLoggedIn = true;
                mHandler.removeMessages(LOGIN_TIME_OUT);
                cancelTips();
                loadRootFragment(R.id.fl_container, DGMainFragment.newInstance(mac, name));
            }
            return;
        }
        BleCommand head = mCommandForSend.peek();
        // Replies to requests sent by others on the same link (view models waiting on the
        // repository) are not the queue's.
        if (head == null || !mWaiting) return;
        // When the repository reports which bytes were sent, they must equal the head body byte
        // for byte. A null sendData is accepted as answering the head.
        if (sendData != null && !Arrays.equals(sendData, head.getBody())) return;
        mHandler.removeMessages(COMMAND_TIME_OUT);
        // The head is removed and mWaiting cleared before the listeners run, so a command a
        // listener sends is written at once. The startSendCommand below then finds mWaiting set
        // and returns.
        mCommandForSend.poll();
        mWaiting = false;
        // A reply not meant for the top fragment still uses up the head; it just reaches nobody.
        if (isForTopFragment(head)) {
            for (BleReceiveInterface r : new ArrayList<>(mListeners)) {
                r.receiveFromBle(head.getBody(), reply);
            }
        }
        startSendCommand();
    }

    private void onCommandTimeout(BleCommand bc) {
        // The identity check ignores timers for a command that has already been answered or
        // cleared, including one arriving late after a MyError failure.
        if (bc == null || bc != mCommandForSend.peek()) return;
        mWaiting = false;
        int retry = bc.getRetryTimes();
        // Each timeout while connected spends one retry and rewrites the same head. With
        // retryTimes 2, the command is written up to 3 times before it fails.
        if (retry > 0 && mConnected) {
            bc.setRetryTimes(retry - 1);
            startSendCommand();
            return;
        }
        mCommandForSend.poll();
        if (isForTopFragment(bc)) {
            // The command's own error text wins, and the generic failure text is the fallback.
            String err = bc.getErrStr() != null ? bc.getErrStr() : getString(R.string.http_fail_text);
            for (BleReceiveInterface br : new ArrayList<>(mListeners)) {
                br.commandTimeOut(bc.getBody(), err);
            }
        }
        startSendCommand();
    }

    /** A command tagged with a fragment's UUID only reaches listeners while that fragment is on top. */
    private boolean isForTopFragment(BleCommand bc) {
        // A command without a source UUID goes to every listener.
        if (TextUtils.isEmpty(bc.getSourceUUID())) return true;
        Object top = getTopFragment();
        // When the top is not a BaseSupportFragment, the command is delivered as well.
        return !(top instanceof BaseSupportFragment) || bc.getSourceUUID().equals(((BaseSupportFragment) top).getUuid());
    }

    /**
     * Writes the head only when nothing is in flight, so at most one command waits for a reply at
     * any time.
     */
    private void startSendCommand() {
        if (mWaiting) return;
        final BleCommand head = mCommandForSend.peek();
        if (head == null) return;
        if (!mConnected) {
            clearCommndQueue();
            return;
        }
        mWaiting = true;
        DongleGatewayBleRepository.INSTANCE.send(mac, head.getBody(), head.getTimeOut(), 0, (s, result) -> {
            // A write the link refused fails at once instead of waiting for the timeout.
            if (result instanceof MyError) {
                mHandler.post(() -> {
                    mHandler.removeMessages(COMMAND_TIME_OUT);
                    onCommandTimeout(head);
                });
            }
            return Unit.INSTANCE;
        });
        // Old timers are cleared first, so only one COMMAND_TIME_OUT is pending, and it carries
        // this head.
        mHandler.removeMessages(COMMAND_TIME_OUT);
        mHandler.sendMessageDelayed(Message.obtain(mHandler, COMMAND_TIME_OUT, head), head.getTimeOut());
    }

    @Override
    public void addReceiveListener(BleReceiveInterface br) {
        // Adding the same listener twice keeps a single entry, so it is called once per reply.
        if (!mListeners.contains(br)) mListeners.add(br);
    }

    @Override
    public void removeReceiveListener(BleReceiveInterface br) {
        mListeners.remove(br);
    }

    @Override
    public void sendCommand(BleCommand b) {
        // Null commands and commands with a null body are ignored without being queued.
        if (b == null || b.getBody() == null) return;
        mCommandForSend.offer(b);
        startSendCommand();
    }

    @Override
    public void clearCommndQueue() {
        // Listeners are not told about the commands dropped here.
        mCommandForSend.clear();
        mWaiting = false;
        mHandler.removeMessages(COMMAND_TIME_OUT);
    }

    public String getMac() {
        return mac;
    }

    public void disconnectByUser() {
        // The flag is set before disconnecting, so the resulting status 32 clears the queue
        // without showing the disconnect dialog.
        mDisconnectByUser = true;
        DongleGatewayBleRepository.INSTANCE.disconnect(mac);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending timers and posted callbacks, so no timeout or reply handling runs on the
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        if (mac != null) {
            mDisconnectByUser = true;
            DongleGatewayBleRepository.INSTANCE.unnotify(mac, mNotify);
            DongleGatewayBleRepository.INSTANCE.unregisterConnectStatusListener(mac, mConnectStatus);
            DongleGatewayBleRepository.INSTANCE.disconnect(mac);
        }
        // The BleAnalysis singleton's cached data is cleared when this screen closes.
        BleAnalysis.getInstance().clearCacheData();
    }
}
