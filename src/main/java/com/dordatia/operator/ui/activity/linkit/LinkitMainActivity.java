/*
 * Runs a LinKIT session on the main thread: the socket thread's connect, receive and disconnect
 * callbacks are posted to mHandler, onBytes cuts the received bytes into frames, and handleFrame
 * drives the login before routing each later reply to the CommandQueue the screens send through.
 * Once the login reply arrives, the activity queues its first reads (mget all, show, then the
 * config table or the inverter's basic info, depending on the start type) with mFirstRead
 * listening, and loads the first screen when those reads are answered or time out. A heartbeat
 * runs from login until the link goes. A lost link or the connect timeout shows one closing
 * dialog, unless the disconnect was marked as the user's, in which case the screen just finishes.
 */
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
import com.dordatia.operator.mvp.data.CommandQueue;
import com.dordatia.operator.mvp.data.QueueConnecter;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.activity.NewConfigFlexGatewayFragment;
import com.dordatia.operator.ui.activity.NewGTwoConfigFlexGatewayFragment;
import com.dordatia.operator.ui.fragment.NewConfigInternetSettingWifiFragment;
import com.dordatia.operator.ui.fragment.linkit.LcdLessInitialFragment;
import com.dordatia.operator.ui.fragment.linkit.LcdlessFirmChooseFragment;
import com.dordatia.operator.ui.fragment.linkit.NewBankMainFragment;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis;
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;
import com.dordatia.operator.util.tcputil.DeviceAddress;
import com.dordatia.operator.util.tcputil.TCPSocketConnect;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import me.yokeyword.fragmentation.ISupportFragment;

/**
 * Host of the LinKIT screens. Opens the TCP link to the gateway (its Wi-Fi access point), logs in,
 * keeps the link alive, and sends the screens' commands one at a time through its CommandQueue.
 * Started with the extras "type" (one of the *_TYPE constants) and "roleType" (0 = installer).
 */
public class LinkitMainActivity extends BaseActivity implements QueueConnecter {

    private static final String TAG = "LinkitMainActivity";

    /**
     * Values of EXTRA_TYPE that firstFragment chooses the first screen by; a missing or empty type
     * is treated as ONLY_B4E_TYPE.
     */
    public static final String ONLY_LCDLESS_TYPE = "ONLY_LCDLESS_TYPE";
    public static final String ONLY_B4E_TYPE = "ONLY_B4E_TYPE";
    public static final String ONLY_LINKIT_TYPE = "ONLY_LINKIT_TYPE";
    public static final String UPGRADE_LCD_TYPE = "UPGRADE_LCD_TYPE";
    public static final String UPGRADE_DSP_TYPE = "UPGRADE_DSP_TYPE";

    /** The protocol of energy-storage inverters (LcdlessSettingsFragment and the bank screens name it). */
    private static final String ENERGY_STORAGE_PROTOCOL = "19043360";

    /**
     * EXTRA_HOST and EXTRA_PORT, when given, replace the gateway address from DeviceAddress.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_ROLE_TYPE = "roleType";
    public static final String EXTRA_UPGRADE_ID = "upgradeId";
    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_PORT = "port";

    // Frames as LinKitProtocol builds them (0x50, type, 2-byte big-endian content length, content,
    // 2 zero bytes); a reply carries the type of the command it answers: LinKitProtocol.TYPE_MODBUS
    // (0x40) for a Modbus pass-through, the command's number for an agent command. The session
    // frames are the host's: the gateway reports 0x00 on connect, the app logs in with 0x01, the
    // gateway replies 0x02 (its model); the app sends heartbeat 0x21 every 12 s.
    private static final byte TYPE_REPORT = 0x00;
    private static final byte TYPE_LOGIN = 0x01;
    private static final byte TYPE_LOGIN_REPLY = 0x02;
    private static final byte TYPE_HEARTBEAT = 0x21;

    /**
     * Counted from connect(), so opening the socket and the whole login exchange must finish
     * within 20 s.
     */
    private static final long CONNECT_TIME_OUT = 20 * 1000L;
    private static final long HEARTBEAT_INTERVAL = 12 * 1000L;

    /**
     * The socket thread's events and the timers all arrive as these messages on the main looper
     * and are handled there in posting order.
     */
    private static final int MSG_CONNECTED = 1;
    private static final int MSG_RECEIVE = 2;
    private static final int MSG_DISCONNECTED = 3;
    private static final int MSG_HEARTBEAT = 6;
    private static final int MSG_CONNECT_TIME_OUT = 7;

    /**
     * The queue reaches the socket only through this Link, which delegates to this activity's
     * isConnected() and write().
     */
    private final CommandQueue mQueue = new CommandQueue(new CommandQueue.Link() {
        @Override
        public boolean isConnected() {
            return LinkitMainActivity.this.isConnected();
        }

        @Override
        public void write(byte[] body) {
            LinkitMainActivity.this.write(body);
        }
    }, false);
    /**
     * Keeps the bytes of a frame that has not fully arrived between receive calls; onBytes
     * rewrites it after each pass.
     */
    private final ByteArrayOutputStream mReceiveCache = new ByteArrayOutputStream();

    private TCPSocketConnect mTcp;
    private String mHost;
    private int mPort;
    private String mStartType;
    private int mRoleType;
    private String mUpgradeId;
    /** The gateway model, as the login reply names it. */
    private String mModel = "";

    /**
     * mSocketOpen is set when the socket reports a connection and mLoggedIn when the login reply
     * arrives; isConnected needs both.
     */
    private boolean mSocketOpen = false;
    private boolean mLoggedIn = false;
    /**
     * When true, a lost link or disconnect() closes the screen without a dialog.
     */
    private boolean mDisconnectByUser = false;
    /**
     * Limits showLinkDialog to one dialog for the life of the activity.
     */
    private boolean mDisconnectShown = false;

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
                case MSG_HEARTBEAT:
                    write(LinKitProtocol.frame(TYPE_HEARTBEAT, new byte[0]));
                    // Each heartbeat schedules the next, so the beat continues until MSG_HEARTBEAT
                    // is removed on link loss, disconnect() or destroy.
                    sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_INTERVAL);
                    break;
                case MSG_CONNECT_TIME_OUT:
                    // After login the reply has already removed this message; the check also
                    // covers a timeout that was already being handled.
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
            // Empty reads are dropped before they reach the main thread.
            if (buffer == null || buffer.length == 0) {
                return;
            }
            // A copy is posted, so the bytes handled later on the main thread don't depend on what
            // the socket thread does with its buffer afterwards.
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
        // A missing type falls back to ONLY_B4E_TYPE, which keeps mStartType non-null for the
        // switch in firstFragment.
        if (TextUtils.isEmpty(mStartType)) {
            mStartType = ONLY_B4E_TYPE;
        }
        mRoleType = getIntent().getIntExtra(EXTRA_ROLE_TYPE, 0);
        mUpgradeId = getIntent().getStringExtra(EXTRA_UPGRADE_ID);
        mHost = getIntent().getStringExtra(EXTRA_HOST);
        if (TextUtils.isEmpty(mHost)) {
            // the gateway address setting (device.host / device.port)
            mHost = DeviceAddress.host();
        }
        // The port falls back to DeviceAddress.port() when the extra is absent.
        mPort = getIntent().getIntExtra(EXTRA_PORT, DeviceAddress.port());
        connect();
    }

    @Override
    protected void onDestroy() {
        // Marks the teardown as the user's, so a link-loss message that still arrives only
        // finishes instead of showing a dialog.
        mDisconnectByUser = true;
        // Removing every pending message stops the heartbeat and the connect timeout and drops
        // received bytes not yet handled.
        mHandler.removeCallbacksAndMessages(null);
        closeSocket();
        mQueue.release();
        super.onDestroy();
    }

    /**
     * The timeout is scheduled before the socket thread starts; the socket then runs on its own
     * thread and reports only through mCallback.
     */
    private void connect() {
        showWaitStatus(true, getString(R.string.connect_connecting));
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIME_OUT, CONNECT_TIME_OUT);
        mTcp = new TCPSocketConnect(mCallback);
        mTcp.setAddress(mHost, mPort);
        new Thread(mTcp, "linkit-tcp").start();
    }

    private void closeSocket() {
        // Both link flags are reset first so isConnected is false at once; dropping mTcp turns
        // write() into a no-op.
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
            // Bytes that aren't the header byte are skipped one at a time and are lost when the
            // cache is rewritten.
            if (data[start] != LinKitProtocol.HEADER) {
                start++;
                continue;
            }
            // Fewer than 4 bytes from the header can't yet give the length, so the rest waits for
            // the next call.
            if (data.length - start < 4) {
                break;
            }
            // A frame is header, type, two length bytes, the content and two trailing bytes, so
            // its size is the content length plus 6: content length 10 gives a 16-byte frame.
            int total = LinKitProtocol.getLength(Arrays.copyOfRange(data, start, start + 4)) + 6;
            // With only part of a frame present, e.g. 7 of 9 bytes, parsing stops and those bytes
            // are kept for the next call.
            if (data.length - start < total) {
                break;
            }
            handleFrame(Arrays.copyOfRange(data, start, start + total));
            start += total;
        }
        // Only the unprocessed tail from the last incomplete frame's header is kept; if the loop
        // ran to the end, the cache is left empty.
        mReceiveCache.reset();
        if (start < data.length) {
            mReceiveCache.write(data, start, data.length - start);
        }
    }

    private void handleFrame(byte[] frame) {
        byte type = frame[1];
        if (type == TYPE_HEARTBEAT) {
            // the heartbeat's echo
            return;
        }
        // Before login only the report and the login reply are acted on; every other frame is
        // dropped.
        if (!mLoggedIn) {
            if (type == TYPE_REPORT) {
                // The login echoes bytes 4..7 of the report's payload.
                byte[] payload = LinKitProtocol.getDataContent(frame);
                // A payload shorter than 8 bytes is echoed whole instead.
                byte[] stamp = payload.length >= 8 ? Arrays.copyOfRange(payload, 4, 8) : payload;
                write(LinKitProtocol.frame(TYPE_LOGIN, stamp));
            } else if (type == TYPE_LOGIN_REPLY) {
                // mLoggedIn is set before the first reads are queued, so isConnected, which the
                // queue's Link reports, is already true for them.
                mLoggedIn = true;
                mModel = LinKitProtocol.getDataContentString(frame).trim();
                mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
                showWaitStatus(false, "");
                // The first heartbeat goes out 12 s after login.
                mHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_INTERVAL);
                // The screens show the settings and status Analysis holds: read them first.
                addReceiveListener(mFirstRead);
                sendCommand(new LinkitCommand(LinKitProtocol.getMgetAllCommand()));
                sendCommand(new LinkitCommand(LinKitProtocol.getShowCommand()));
                if (ONLY_B4E_TYPE.equals(mStartType)) {
                    // the Flex gateway's Modbus ID ranges and protocols, which its scan walks
                    sendCommand(new LinkitCommand(LinKitProtocol.getConfigTable()));
                }
            }
            return;
        }
        // After login each frame is compared with the command the queue is waiting on; waiting is
        // null when no command is waiting.
        LinkitCommand command = mQueue.getWaitingCommand();
        byte[] waiting = command == null ? null : command.getBody();
        if (LinKitProtocol.getAgentCommandType(waiting) != (type & 0xff)) {
            // Not the waiting command's reply: a push after the reply of the last answered command
            // of its type (the reboot's "started" after a reset's "restart"), or nobody asked for it
            // (type 0 is also the gateway's report).
            if (type == TYPE_REPORT || !mQueue.answerPushed(frame, type & 0xff)) {
                Log.d(TAG, "unrequested frame of type " + (type & 0xff));
            }
            return;
        }
        // The flag tells the queue whether the answered command was a Modbus pass-through.
        mQueue.answer(frame, LinKitProtocol.isModbusCommand(waiting));
    }

    /** Reads "mget all" and "show" into Analysis, then shows the first screen. */
    private final TcpReceiveInterface mFirstRead = new TcpReceiveInterface() {
        @Override
        public void receiveModbus(byte[] sentBytes, byte[] receivedBytes) {
            // the screenless inverter's basic information: its protocol picks the first screen
            String reply = LinKitProtocol.getDataContentString(receivedBytes).trim();
            // A reply of 9 characters or fewer is not parsed, but the first screen still opens; a
            // longer one loses its first 7 and last 2 characters, e.g. 20 characters pass indices
            // 7 to 17.
            if (reply.length() > 9) {
                ModbusAnalysis.getInstance().analyseBaseInfo(reply.substring(7, reply.length() - 2).toCharArray());
            }
            showFirstScreen();
        }

        @Override
        public void receiveAgent(byte[] sentBytes, byte[] receivedBytes) {
            // sentBytes tells which of the first reads this reply answers.
            int type = LinKitProtocol.getAgentCommandType(sentBytes);
            if (type == LinKitProtocol.TYPE_MGET_ALL) {
                Analysis.getInstance().analysisAll(receivedBytes, true);
            } else if (type == LinKitProtocol.TYPE_GET_CONFIG_TABLE) {
                Analysis.getInstance().analysisConfigTable(receivedBytes);
                showFirstScreen();
            } else {
                // Every other agent reply here is parsed as server info, the answer to show.
                Analysis.getInstance().analysisServerInfo(receivedBytes);
                // What follows show depends on the start type: screenless asks for the inverter's
                // basic info and opens from receiveModbus, B4E waits for the config table already
                // queued, and the rest open now.
                if (ONLY_LCDLESS_TYPE.equals(mStartType)) {
                    sendCommand(new LinkitCommand(ModbusProtocol.getBasicInfo()));
                } else if (!ONLY_B4E_TYPE.equals(mStartType)) {
                    showFirstScreen();
                }
            }
        }

        @Override
        public void commandTimeOut(byte[] sentBytes, String errorMessage) {
            popCommand();
            int type = LinKitProtocol.getAgentCommandType(sentBytes);
            // && binds tighter than ||: the queue carries on after a timed-out mget all, or after
            // show when the config table is still to come; any other timeout opens the first
            // screen with whatever was read.
            if (type == LinKitProtocol.TYPE_MGET_ALL
                    || type == LinKitProtocol.TYPE_SHOW && ONLY_B4E_TYPE.equals(mStartType)) {
                startSendCommand();
            } else {
                showFirstScreen();
            }
        }
    };

    private void showFirstScreen() {
        // Removing the listener first stops the remaining first-read callbacks from loading the
        // screen a second time.
        removeReceiveListener(mFirstRead);
        loadRootFragment(R.id.fl_container, firstFragment());
    }

    /** The first screen for the start type. */
    private ISupportFragment firstFragment() {
        switch (mStartType) {
            case ONLY_LCDLESS_TYPE:
                // an energy-storage inverter (its protocol) gets the bank dashboard
                if (ENERGY_STORAGE_PROTOCOL.equals(ModbusAnalysis.getInstance().getProtocolNumber())) {
                    return new NewBankMainFragment();
                }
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
        // A write with no socket or no bytes is dropped silently, e.g. a command sent after
        // closeSocket.
        if (mTcp != null && bytes != null) {
            mTcp.write(bytes);
        }
    }

    @Override
    public CommandQueue commandQueue() {
        return mQueue;
    }

    // ---- link ----

    @Override
    public boolean isConnected() {
        // The socket must have reported a connection, the login reply must have arrived, and the
        // socket object must exist and report itself connected.
        return mSocketOpen && mLoggedIn && mTcp != null && mTcp.isConnect();
    }

    @Override
    public void disconnect() {
        // Unlike a lost link, this shows no dialog: the screen finishes only if the disconnect was
        // marked as the user's, and otherwise stays open with no link.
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
        // Read by disconnect() and onLinkLost() to decide whether the screen closes quietly.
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
        // Captured before the flags are reset; it decides between the connect-failed and
        // disconnected messages.
        boolean wasLoggedIn = mLoggedIn;
        mSocketOpen = false;
        mLoggedIn = false;
        clearCommndQueue();
        mHandler.removeMessages(MSG_HEARTBEAT);
        // A loss during a user disconnect or while finishing just closes the screen.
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
        // Also reached from the connect timeout while the socket may be open but not logged in, so
        // the socket is closed here; repeat calls find mTcp null and the dialog already shown.
        mHandler.removeMessages(MSG_CONNECT_TIME_OUT);
        showWaitStatus(false, "");
        closeSocket();
        showLinkDialog(getString(R.string.connect_connect_failed));
    }

    private void showLinkDialog(String content) {
        // At most one link dialog per activity; it is set as not cancelable and both of its
        // callbacks finish the activity.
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
