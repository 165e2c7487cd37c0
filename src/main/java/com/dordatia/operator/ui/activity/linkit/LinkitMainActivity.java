package com.dordatia.operator.ui.activity.linkit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.mvp.base.ConnectCallback;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.activity.NewConfigFlexGatewayFragment;
import com.dordatia.operator.ui.activity.NewGTwoConfigFlexGatewayFragment;
import com.dordatia.operator.ui.fragment.NewConfigInternetSettingWifiFragment;
import com.dordatia.operator.ui.fragment.linkit.LcdLessInitialFragment;
import com.dordatia.operator.ui.fragment.linkit.LcdlessFirmChooseFragment;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.util.tcputil.TCPSocketConnect;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import me.yokeyword.fragmentation.ISupportFragment;

/**
 * Host of the LinKIT screens. Opens the TCP link to the gateway (its Wi-Fi access point), logs in,
 * keeps the link alive, and sends the screens' commands one at a time: a reply takes its command
 * off the queue and goes to every TcpReceiveInterface listener, a command without reply is re-sent
 * retryTimes times and then reported as commandTimeOut (the listener pops it).
 * Started with the extras "type" (one of the *_TYPE constants) and "roleType" (0 = installer).
 */
public class LinkitMainActivity extends BaseActivity implements Connecter {

    private static final String TAG = "LinkitMainActivity";

    public static final String ONLY_LCDLESS_TYPE = "ONLY_LCDLESS_TYPE";
    public static final String ONLY_B4E_TYPE = "ONLY_B4E_TYPE";
    public static final String ONLY_LINKIT_TYPE = "ONLY_LINKIT_TYPE";
    public static final String UPGRADE_LCD_TYPE = "UPGRADE_LCD_TYPE";
    public static final String UPGRADE_DSP_TYPE = "UPGRADE_DSP_TYPE";

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_ROLE_TYPE = "roleType";
    public static final String EXTRA_UPGRADE_ID = "upgradeId";
    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_PORT = "port";

    /** The gateway's own address on its access point; the system properties point it elsewhere. */
    public static final String DEFAULT_HOST = "192.168.80.65";
    public static final int DEFAULT_PORT = 7378;

    // Frame: 0x50, type, 2-byte big-endian payload length, payload, 2 zero bytes.
    private static final byte FRAME_HEADER = 0x50;
    private static final byte TYPE_REPORT = 0x00;
    private static final byte TYPE_LOGIN = 0x01;
    private static final byte TYPE_LOGIN_REPLY = 0x02;
    private static final byte TYPE_HEARTBEAT = 0x21;
    /** Agent (text) commands; every other type is a Modbus pass-through. */
    private static final byte TYPE_AGENT = (byte) 0x81;

    private static final long CONNECT_TIME_OUT = 20 * 1000L;
    private static final long HEARTBEAT_INTERVAL = 12 * 1000L;

    private static final int MSG_CONNECTED = 1;
    private static final int MSG_RECEIVE = 2;
    private static final int MSG_DISCONNECTED = 3;
    private static final int MSG_SEND = 4;
    private static final int MSG_TIME_OUT = 5;
    private static final int MSG_HEARTBEAT = 6;
    private static final int MSG_CONNECT_TIME_OUT = 7;

    private final Queue<LinkitCommand> mCommandForSend = new LinkedList<>();
    /** Listeners may add or remove themselves while a reply is dispatched. */
    private final List<TcpReceiveInterface> mListeners = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream mReceiveCache = new ByteArrayOutputStream();

    private TCPSocketConnect mTcp;
    private String mHost;
    private int mPort;
    private String mStartType;
    private int mRoleType;
    private String mUpgradeId;
    /** The gateway model, as the login reply names it. */
    private String mModel = "";

    private boolean mSocketOpen = false;
    private boolean mLoggedIn = false;
    private boolean mDisconnectByUser = false;
    private boolean mDisconnectShown = false;
    /** The command on the wire, waiting for its reply (null when none). */
    private LinkitCommand mWaitingCommand;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTED:
                    mSocketOpen = true;
                    break;
                case MSG_RECEIVE:
                    onBytes((byte[]) msg.obj);
                    break;
                case MSG_DISCONNECTED:
                    onLinkLost();
                    break;
                case MSG_SEND:
                    writeWaitingCommand((LinkitCommand) msg.obj);
                    break;
                case MSG_TIME_OUT:
                    onCommandTimeOut((LinkitCommand) msg.obj);
                    break;
                case MSG_HEARTBEAT:
                    write(frame(TYPE_HEARTBEAT, new byte[0]));
                    sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_INTERVAL);
                    break;
                case MSG_CONNECT_TIME_OUT:
                    if (!mLoggedIn) {
                        showConnectFailed();
                    }
                    break;
            }
        }
    };

    private final ConnectCallback mCallback = new ConnectCallback() {
        @Override
        public void connected() {
            mHandler.sendEmptyMessage(MSG_CONNECTED);
        }

        @Override
        public void receive(byte[] buffer) {
            if (buffer == null || buffer.length == 0) {
                return;
            }
            mHandler.obtainMessage(MSG_RECEIVE, Arrays.copyOf(buffer, buffer.length)).sendToTarget();
        }

        @Override
        public void disconnect(boolean isError) {
            mHandler.sendEmptyMessage(MSG_DISCONNECTED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkit_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mStartType = getIntent().getStringExtra(EXTRA_TYPE);
        if (TextUtils.isEmpty(mStartType)) {
            mStartType = ONLY_B4E_TYPE;
        }
        mRoleType = getIntent().getIntExtra(EXTRA_ROLE_TYPE, 0);
        mUpgradeId = getIntent().getStringExtra(EXTRA_UPGRADE_ID);
        mHost = getIntent().getStringExtra(EXTRA_HOST);
        if (TextUtils.isEmpty(mHost)) {
            mHost = System.getProperty("dordatia.linkit.host", DEFAULT_HOST);
        }
        mPort = getIntent().getIntExtra(EXTRA_PORT, Integer.getInteger("dordatia.linkit.port", DEFAULT_PORT));
        connect();
    }

    @Override
    protected void onDestroy() {
        mDisconnectByUser = true;
        mHandler.removeCallbacksAndMessages(null);
        closeSocket();
        mListeners.clear();
        mCommandForSend.clear();
        super.onDestroy();
    }

    private void connect() {
        showWaitStatus(true, getString(R.string.connect_connecting));
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIME_OUT, CONNECT_TIME_OUT);
        mTcp = new TCPSocketConnect(mCallback);
        mTcp.setAddress(mHost, mPort);
        new Thread(mTcp, "linkit-tcp").start();
    }

    private void closeSocket() {
        mSocketOpen = false;
        mLoggedIn = false;
        if (mTcp != null) {
            mTcp.disconnect(false);
            mTcp = null;
        }
    }

    // ---- receiving ----

    /** Appends the bytes and handles every complete frame; bytes before a header are dropped. */
    private void onBytes(byte[] bytes) {
        mReceiveCache.write(bytes, 0, bytes.length);
        byte[] data = mReceiveCache.toByteArray();
        int start = 0;
        while (start < data.length) {
            if (data[start] != FRAME_HEADER) {
                start++;
                continue;
            }
            if (data.length - start < 4) {
                break;
            }
            int length = ((data[start + 2] & 0xff) << 8) | (data[start + 3] & 0xff);
            int total = length + 6;
            if (data.length - start < total) {
                break;
            }
            handleFrame(Arrays.copyOfRange(data, start, start + total));
            start += total;
        }
        mReceiveCache.reset();
        if (start < data.length) {
            mReceiveCache.write(data, start, data.length - start);
        }
    }

    private void handleFrame(byte[] frame) {
        byte type = frame[1];
        if (type == TYPE_REPORT) {
            if (!mLoggedIn) {
                // The login echoes bytes 4..7 of the report's payload.
                byte[] payload = payloadOf(frame);
                byte[] stamp = payload.length >= 8 ? Arrays.copyOfRange(payload, 4, 8) : payload;
                write(frame(TYPE_LOGIN, stamp));
            }
            return;
        }
        if (type == TYPE_LOGIN_REPLY) {
            if (!mLoggedIn) {
                mLoggedIn = true;
                mModel = new String(payloadOf(frame), StandardCharsets.UTF_8).trim();
                mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
                showWaitStatus(false, "");
                mHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_INTERVAL);
                loadRootFragment(R.id.fl_container, firstFragment());
            }
            return;
        }
        if (type == TYPE_HEARTBEAT) {
            return;
        }
        LinkitCommand command = mWaitingCommand;
        if (command == null) {
            // Nobody asked for it.
            Log.d(TAG, "unrequested frame of type " + (type & 0xff));
            return;
        }
        mWaitingCommand = null;
        mHandler.removeMessages(MSG_TIME_OUT);
        if (mCommandForSend.peek() == command) {
            mCommandForSend.poll();
        }
        byte[] sent = command.getBody();
        boolean agent = sent != null && sent.length > 1 && sent[1] == TYPE_AGENT;
        for (TcpReceiveInterface listener : mListeners) {
            if (agent) {
                listener.receiveAgent(sent, frame);
            } else {
                listener.receiveModbus(sent, frame);
            }
        }
        startSendCommand();
    }

    private static byte[] payloadOf(byte[] frame) {
        if (frame.length <= 6) {
            return new byte[0];
        }
        return Arrays.copyOfRange(frame, 4, frame.length - 2);
    }

    private static byte[] frame(byte type, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = FRAME_HEADER;
        frame[1] = type;
        frame[2] = (byte) ((payload.length >> 8) & 0xff);
        frame[3] = (byte) (payload.length & 0xff);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    /** The first screen for the start type. */
    private ISupportFragment firstFragment() {
        switch (mStartType) {
            case ONLY_LCDLESS_TYPE:
                return LcdLessInitialFragment.newInstance();
            case UPGRADE_LCD_TYPE:
            case UPGRADE_DSP_TYPE:
                return LcdlessFirmChooseFragment.newInstance();
            case ONLY_LINKIT_TYPE:
                // the dongle's Wi-Fi settings (name, password, address)
                return new NewConfigInternetSettingWifiFragment();
            case ONLY_B4E_TYPE:
            default:
                // The login reply names the model: a G3 Flex gateway gets its own index screen.
                if (mModel.toUpperCase().contains("G3")) {
                    return NewConfigFlexGatewayFragment.newInstance(mModel);
                }
                return NewGTwoConfigFlexGatewayFragment.newInstance(null, mModel);
        }
    }

    // ---- sending ----

    private void write(byte[] bytes) {
        if (mTcp != null && bytes != null) {
            mTcp.write(bytes);
        }
    }

    private void writeWaitingCommand(LinkitCommand command) {
        if (command != mWaitingCommand) {
            return;
        }
        write(command.getBody());
        mHandler.removeMessages(MSG_TIME_OUT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIME_OUT, command), command.getTimeOut());
    }

    private void onCommandTimeOut(LinkitCommand command) {
        if (command != mWaitingCommand) {
            return;
        }
        int retry = command.getRetryTimes();
        if (retry > 0) {
            command.setRetryTimes(retry - 1);
            writeWaitingCommand(command);
            return;
        }
        mWaitingCommand = null;
        if (mListeners.isEmpty()) {
            popCommand();
            startSendCommand();
            return;
        }
        for (TcpReceiveInterface listener : mListeners) {
            listener.commandTimeOut(command.getBody(), command.getErrStr());
        }
    }

    private boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void sendCommand(LinkitCommand command) {
        if (command == null || command.getBody() == null) {
            return;
        }
        if (!onMainThread()) {
            // The queue belongs to the main thread; reads asked from a coroutine are posted there.
            mHandler.post(() -> sendCommand(command));
            return;
        }
        mCommandForSend.offer(command);
        if (mWaitingCommand == null) {
            startSendCommand();
        }
    }

    @Override
    public void sendCommandList(List<byte[]> commands) {
        if (commands == null) {
            return;
        }
        for (byte[] body : commands) {
            sendCommand(new LinkitCommand(body));
        }
    }

    @Override
    public LinkitCommand popCommand() {
        LinkitCommand command = mCommandForSend.poll();
        if (command != null && command == mWaitingCommand) {
            mWaitingCommand = null;
            mHandler.removeMessages(MSG_TIME_OUT);
            mHandler.removeMessages(MSG_SEND);
        }
        return command;
    }

    @Override
    public void clearCommndQueue() {
        if (!onMainThread()) {
            mHandler.post(this::clearCommndQueue);
            return;
        }
        mCommandForSend.clear();
        mWaitingCommand = null;
        mHandler.removeMessages(MSG_TIME_OUT);
        mHandler.removeMessages(MSG_SEND);
    }

    @Override
    public boolean isCommandEmpty() {
        return mCommandForSend.isEmpty();
    }

    @Override
    public void startSendCommand() {
        LinkitCommand head = mCommandForSend.peek();
        if (head == null) {
            return;
        }
        if (head == mWaitingCommand) {
            // already on the wire
            return;
        }
        if (!isConnected()) {
            clearCommndQueue();
            return;
        }
        mWaitingCommand = head;
        mHandler.removeMessages(MSG_TIME_OUT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SEND, head), Math.max(0, head.getDelayMillSeconds()));
    }

    @Override
    public void addReceiveListener(TcpReceiveInterface listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeReceiveListener(TcpReceiveInterface listener) {
        mListeners.remove(listener);
    }

    // ---- link ----

    @Override
    public boolean isConnected() {
        return mSocketOpen && mLoggedIn && mTcp != null && mTcp.isConnect();
    }

    @Override
    public void disconnect() {
        clearCommndQueue();
        mHandler.removeMessages(MSG_HEARTBEAT);
        closeSocket();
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

    @Override
    public String getLinkitStartType() {
        return mStartType;
    }

    @Override
    public int getRoleType() {
        return mRoleType;
    }

    @Override
    public String getUpgradeId() {
        return mUpgradeId;
    }

    /** The model the gateway named at login. */
    public String getModel() {
        return mModel;
    }

    private void onLinkLost() {
        boolean wasLoggedIn = mLoggedIn;
        mSocketOpen = false;
        mLoggedIn = false;
        clearCommndQueue();
        mHandler.removeMessages(MSG_HEARTBEAT);
        if (mDisconnectByUser || isFinishing()) {
            finish();
            return;
        }
        if (!wasLoggedIn) {
            showConnectFailed();
            return;
        }
        showLinkDialog(getString(R.string.ble_disconnect));
    }

    private void showConnectFailed() {
        mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
        showWaitStatus(false, "");
        closeSocket();
        showLinkDialog(getString(R.string.connect_connect_failed));
    }

    private void showLinkDialog(String content) {
        if (mDisconnectShown || isFinishing()) {
            return;
        }
        mDisconnectShown = true;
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
}
