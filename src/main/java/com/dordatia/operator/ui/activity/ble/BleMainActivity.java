/*
 * Runs one BLE session with a gateway device: it connects to the MAC address passed in the intent,
 * finds the service and its write and notify characteristics, negotiates the MTU, enables
 * notifications and sends a login challenge. A login reply hides the wait dialog and opens
 * WifiGatewayFragment. After that, callers queue BleCommand objects. Only the head of the queue is
 * in flight: it is written in one piece or in MTU-sized chunks, guarded by a delayed timeout
 * message, and removed when a complete reply frame arrives. Notifications are reassembled into
 * frames and handed to mhandler, which delivers replies and timeouts to the registered
 * BleReceiveInterface listeners and sends a keep-alive 20 s after the last traffic.
 */
package com.dordatia.operator.ui.activity.ble;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.ble.BleCommand;
import com.dordatia.operator.mvp.data.BleConnecter;
import com.dordatia.operator.mvp.ble.BleMainContract;
import com.dordatia.operator.mvp.ble.BleMainPresenter;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.fragment.ble.WifiGatewayFragment;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.MyWaitProcessDialog;
import com.dordatia.operator.util.bleanalysis.BleAnalysis;
import com.dordatia.operator.util.bleanalysis.BleModbusAnalysis;
import com.dordatia.operator.util.bleanalysis.BleProtocol;
import com.dordatia.operator.util.bleutils.BleReceiveInterface;
import com.dordatia.operator.util.bleutils.ClientManager;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;

public class BleMainActivity extends BaseActivity implements BleMainContract.View, BleConnecter {

    private BleMainContract.Presenter mPresenter;


    /**
     * What mhandler messages mean: the keep-alive timer, the timeout for the command at the queue
     * head, and a complete frame received from the device.
     */
    private static final int KEEP_ALIVE_FLAG = 0x1010;
    private static final int COMMAND_TIME_OUT = 0X2001;
    private static final int BLE_COMMAND_RECEIVE = 0X2002;

    /**
     * Every listener here gets each delivered reply and timeout, but only when the command's
     * source UUID is empty or matches the top fragment.
     */
    private List<BleReceiveInterface> mListeners = new ArrayList<>();

    public void addReceiveListener(BleReceiveInterface br) {
        mListeners.add(br);
    }

    /**
     * A listener that was never added is ignored, so a fragment can call this more than once.
     */
    public void removeReceiveListener(BleReceiveInterface br) {
        if (mListeners.size() > 0) {
            if (mListeners.contains(br)) {
                mListeners.remove(br);
            }
        }
    }


    private String mac;
    private String name;
    private BluetoothDevice mDevice;
    private boolean mConnected = false;
    /**
     * Starts at 23, the smallest BLE ATT MTU, and is replaced by the value the MTU callback
     * reports. Each write carries at most mCurrentMtu - 3 bytes, because 3 bytes go to the ATT
     * header.
     */
    private int mCurrentMtu = 23;

    //receive cache
    private byte[] mReceiveCache = null;
    /**
     * A reply longer than one notification is built up here: mReceiveCache is sized to the
     * expected frame length, mReceiveLen counts the bytes copied so far and mTotalReceiveLen is
     * the target. While mReceiveCache is null, the next notification is treated as the start of a
     * new frame.
     */
    private int mReceiveLen = 0;
    private int mTotalReceiveLen = 0;

    //send cache
    private byte[] mSendCache = null;
    /**
     * For a split write, mSendCache holds the whole body, mSendSeek is the 1-based index of the
     * chunk last written (0 when idle) and mTotalSeekCache is the number of chunks. All three are
     * reset together when the split write ends or fails.
     */
    private int mSendSeek = 0;
    private int mTotalSeekCache = 0;


    /**
     * Lets the status listener tell a requested disconnect, which simply finishes the activity,
     * from a lost link, which shows a dialog.
     */
    private boolean mDisconnectByUser = false;
    /**
     * FIFO of pending commands. The head is the one in flight, and it stays queued until a reply
     * frame or the timeout handling removes it.
     */
    private Queue<BleCommand> mCommandForSend = new LinkedList<>();

    public void disconnectByUser() {
        mDisconnectByUser = true;
        disconnect();
    }

    /**
     * Drops a partly assembled frame, so the next notification must start a new frame.
     */
    private void clearReceiveCache() {
        mReceiveLen = 0;
        mReceiveCache = null;
        mTotalReceiveLen = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blemain);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The intent must carry the MAC under "ble_device", because getRemoteDevice and every
        // client call below use it.
        mac = getIntent().getStringExtra("ble_device");
        name = getIntent().getStringExtra("name");
        mDevice = BluetoothUtils.getRemoteDevice(mac);
        new BleMainPresenter(this);
        connectDevice();
        // Registered after the connect request, and removed again in onDestroy for the same
        // address.
        ClientManager.getClient().registerConnectStatusListener(mDevice.getAddress(), mConnectStatusListener);
    }

    /**
     * Called only once notifications are enabled, so the login reply can arrive on the notify
     * characteristic.
     */
    private void sendLoginMsg(){
        byte[] byte_challenge = BleProtocol.getLoginChallenge();
        sendData(byte_challenge);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    public BluetoothDevice getBleDevice() {
        return mDevice;
    }

    private MyWaitProcessDialog myWaitProcessDialog;

    /**
     * The dialog counts up to 30. If it completes before dimissConnectDialog stops it, a failure
     * dialog appears whose OK button finishes the activity; cancelling the wait dialog also
     * finishes the activity.
     */
    private void showConnectDialog() {
        myWaitProcessDialog = new MyWaitProcessDialog(BleMainActivity.this);
        myWaitProcessDialog.setMaxProgress(30);
        myWaitProcessDialog.setOnCompleteListener(new MyWaitProcessDialog.OnCompleteListener() {
            @Override
            public void onCompelted() {
                LinkitDialog linkitDialog = new LinkitDialog(BleMainActivity.this);
                linkitDialog.setTitleIcon(getString(R.string.fa_dislink));
                linkitDialog.setContent(getString(R.string.connect_connect_failed));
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

            @Override
            public void onFinished() {

            }
        });
        myWaitProcessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        myWaitProcessDialog.show();
    }


    /**
     * Does nothing before showConnectDialog has created the dialog.
     */
    private void dimissConnectDialog() {
        if (myWaitProcessDialog == null) {
            return;
        }
        myWaitProcessDialog.finishWait();
    }


    /**
     * Step one of the setup chain: connect, then requestMtu, then notifyReadCharacter, then the
     * notify success callback, then sendLoginMsg.
     */
    private void connectDevice() {
        showWaitStatus(true, getString(R.string.connect_connecting));
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(2)                    //连接如果失败重试2次
                .setConnectTimeout(10000)           //连接超时10s
                .setServiceDiscoverRetry(3)         //发现服务如果失败重试3次
                .setServiceDiscoverTimeout(10000)   //发现服务超时10s
                .build();

        ClientManager.getClient().connect(mDevice.getAddress(), options, new BleConnectResponse() {

            @Override
            public void onResponse(int code, BleGattProfile data) {
                // The connect dialog is shown on every response, including a failed one, so a
                // failed connect ends in that dialog's timeout message.
                showWaitStatus(false, "");
                showConnectDialog();
                //连接成功 发现设备的所有services和chars
                if (code == REQUEST_SUCCESS) {
                    BleGattService ser = null;
                    List<BleGattService> services = data.getServices();
                    // Services are matched by UUID prefix; if several match, the last one wins.
                    for (BleGattService s : services) {
                        if (s.getUUID().toString().startsWith("0000a002")) {
                            ser = s;
                        }
                    }
                    if (ser == null || ser.getCharacters().size() == 0) {
                        showMsg("Connnect error");
                        return;
                    }
                    mService = ser.getUUID();
                    // The write and notify characteristics are both found by UUID prefix within
                    // the chosen service; setup stops here unless both are present.
                    for (BleGattCharacter character : ser.getCharacters()) {
                        if (character.getUuid().toString().startsWith("0000c303")) {
                            mSendCharacter = character.getUuid();
                        } else if (character.getUuid().toString().startsWith("0000c305")) {
                            mNotifyCharacter = character.getUuid();
                        }
                    }
                    if (mNotifyCharacter == null || mSendCharacter == null) {
                        showMsg("Connect Error");
                        return;
                    }
                    // The UUIDs are stored in fields first, because requestMtu and the notify and
                    // write calls read them from there.
                    requestMtu();
                }
            }
        });
    }


    /**
     * The requested size depends on the brand-model string: two listed phones ask for 48 and 23,
     * and all others ask for 185.
     */
    private void requestMtu() {
        int mtu;
        String Wename = android.os.Build.BRAND + "-" + android.os.Build.MODEL;
        // some phone models need a specific MTU
        if (Wename.equals("OnePlus-ONE A2005")) {
            mtu = 48;
        } else if (Wename.equals("samsung-SM-G973U1")) {
            mtu = 23;
        } else {
            mtu = 185;
        }
        ClientManager.getClient().requestMtu(mDevice.getAddress(), mtu, new BleMtuResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                // Takes whatever size the stack reports, which may be smaller than requested.
                // Notifications are enabled only after this, so packet sizing is settled before
                // any data flows.
                mCurrentMtu = data;
                notifyReadCharacter();
            }
        });
    }

    /**
     * The result arrives in mNotifyRsp.onResponse, which either sends the login or disconnects.
     */
    private void notifyReadCharacter() {
        ClientManager.getClient().notify(mDevice.getAddress(), mService, mNotifyCharacter, mNotifyRsp);
    }

    private void unnotifyReadCharacter() {
        ClientManager.getClient().unnotify(mDevice.getAddress(), mService, mNotifyCharacter, mUnnotifyRsp);
    }

    /**
     * Reacts only after a connection was up: a user disconnect finishes at once, and any other
     * non-connected status shows a dialog that cannot be cancelled and finishes on OK. Then
     * mConnected is recomputed, true only for this device's address with STATUS_CONNECTED;
     * startSendCommand reads it.
     */
    private final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            //连接成功后断开连接，提示连接断开
            if (mConnected) {
                if (!mDisconnectByUser) {
                    if (status != STATUS_CONNECTED) {
                        LinkitDialog linkitDialog = new LinkitDialog(BleMainActivity.this);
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
                } else {
                    finish();
                }
            }
            //设置当前连接状态
            mConnected = mac.equals(mDevice.getAddress()) && status == STATUS_CONNECTED;
        }
    };

    /**
     * Writes one packet as given; splitting is done by the callers. The result comes back in
     * mWriteRsp.
     */
    private void sendData(byte[] bytes) {
        int waitSendLen = 0;
        if (mSendCache == null) {
            waitSendLen = BleProtocol.getDataContent(bytes).length;
        }
        ClientManager.getClient().write(mDevice.getAddress(), mService, mSendCharacter, bytes, mWriteRsp);
    }



    private UUID mService;
    private UUID mSendCharacter;
    private UUID mNotifyCharacter;

    /**
     * Pending keep-alive and timeout messages are removed so none fire after destruction. The
     * analysis singletons' caches are cleared so the next session starts fresh.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myWaitProcessDialog != null) {
            myWaitProcessDialog.dismiss();
        }
        disconnect();
        mhandler.removeCallbacksAndMessages(null);
        BleAnalysis.getInstance().clearCacheData();
        BleModbusAnalysis.getInstance().clearCacheDate();
        ClientManager.getClient().unregisterConnectStatusListener(mDevice.getAddress(), mConnectStatusListener);
    }

    public void disconnect() {
        ClientManager.getClient().disconnect(mDevice.getAddress());
    }

    /**
     * Runs for every notification. Frames are checked and reassembled here, and complete frames
     * are passed to mhandler.
     */
    private final BleNotifyResponse mNotifyRsp = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            if (service.equals(mService) && character.equals(mNotifyCharacter)) {
                if (mhandler == null) {
                    return;
                }
                if (value == null || value.length == 0) {
                    mhandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast("error data");
                        }
                    });
                    return;
                }
                // Any incoming data pushes the keep-alive 20 s further out.
                sendKeepAlive();
                // The frame type is read only at the start of a frame; a continuation keeps -1 and
                // goes to the default branch.
                byte dataType = -1;
                if (mReceiveCache == null) {
                    dataType = BleProtocol.getDataType(value);
                }

                switch (dataType) {
                    case 1:

                        break;
                    // Login answer. The gateway fragment loads 1 s after the wait dialog is told
                    // to finish.
                    case 0:
                        // login answer: open the gateway page
                        dimissConnectDialog();
                        mhandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadRootFragment(R.id.fl_container, WifiGatewayFragment.newInstance(name, mac));
                            }
                        }, 1000);
                        break;
                    default:
                        if (mReceiveCache == null) {
                            // A first fragment must start with this byte; otherwise the
                            // notification is dropped and no cache is started.
                            if (value[0] != 0x50) {
                                //magic num error.
                                return;
                            }
                            // The whole frame fits in this notification, so it is delivered at
                            // once without using the cache.
                            if (BleProtocol.isAllCommand(value)) {
                                Message msg = Message.obtain();
                                msg.what = BLE_COMMAND_RECEIVE;
                                msg.obj = value;
                                mhandler.sendMessage(msg);
                            } else {
                                // The expected length is the length from the frame plus 4. For
                                // example, if getDataLen gives 100, 104 bytes are expected: a
                                // first fragment of 20 bytes creates a 104-byte cache, and later
                                // fragments fill it.
                                mTotalReceiveLen = BleProtocol.getDataLen(value) + 4;
                                // A declared length shorter than the bytes already received cannot
                                // describe this frame, so it is dropped.
                                if (mTotalReceiveLen < value.length) {
                                    clearReceiveCache();
                                    return;
                                }
                                mReceiveCache = new byte[mTotalReceiveLen];
                                System.arraycopy(value, 0, mReceiveCache, mReceiveLen, value.length);
                                mReceiveLen = value.length;
                            }
                        } else {
                            //receive package.
                            if (mReceiveLen + value.length > mTotalReceiveLen) {
                                // A fragment that would overflow the expected length drops the
                                // whole partial frame.
                                clearReceiveCache();
                                return;
                            }
                            System.arraycopy(value, 0, mReceiveCache, mReceiveLen, value.length);
                            mReceiveLen += value.length;
                            // Only an exact fill completes the frame. The cache array goes into
                            // the message before clearReceiveCache nulls the field, so the handler
                            // keeps its reference.
                            if (mReceiveLen == mTotalReceiveLen) {
                                Message msg = Message.obtain();
                                msg.what = BLE_COMMAND_RECEIVE;
                                msg.obj = mReceiveCache;
                                mhandler.sendMessage(msg);
                                clearReceiveCache();
                            }
                        }
                        break;
                }
            }
        }

        // Notifications on: log in. Failure: disconnect, which in the status listener leads to the
        // disconnect dialog.
        @Override
        public void onResponse(int code) {
            if (code == REQUEST_SUCCESS) {
                sendLoginMsg();
            } else {
                disconnect();
            }
        }
    };

    private final BleUnnotifyResponse mUnnotifyRsp = new BleUnnotifyResponse() {
        @Override
        public void onResponse(int code) {
        }
    };

    /**
     * During a split write, each successful write sends the next chunk. After the last chunk the
     * timeout is restarted, so the full reply time is counted from the end of the upload.
     */
    private final BleWriteResponse mWriteRsp = new BleWriteResponse() {
        @Override
        public void onResponse(int code) {

            if (mSendCache != null && mSendSeek != 0 && mTotalSeekCache != 0) {
                if (code == REQUEST_SUCCESS) {
                    if (mSendSeek < mTotalSeekCache) {
                        mSendSeek++;
                        sendData(getBytesBySeek());
                    } else {
                        mSendSeek = 0;
                        mTotalSeekCache = 0;
                        mSendCache = null;
                        beginTimeout();
                    }
                } else {
                    mSendSeek = 0;
                    mTotalSeekCache = 0;
                    mSendCache = null;
                    // This message carries no command, so the timeout branch in mhandler skips it;
                    // the delayed timeout set in beginTimeout still applies.
                    mhandler.sendEmptyMessage(COMMAND_TIME_OUT);
                }
            } else {
                if (code != REQUEST_SUCCESS) {
                    mhandler.sendEmptyMessage(COMMAND_TIME_OUT);
                }
            }
        }
    };

    @Override
    public void setPresenter(BleMainContract.Presenter presenter) {
        mPresenter = presenter;
    }


    /**
     * Sends the head command without removing it. With mCurrentMtu 185, bodies of up to 182 bytes
     * go in one write and longer ones are split. When the link is down, the whole queue is
     * discarded.
     */
    public void startSendCommand() {
        if (mCommandForSend.isEmpty()) {
            return;
        }
        byte[] body = peekCommandBody();
        sendKeepAlive();
        if (mConnected) {
            if (body.length <= mCurrentMtu - 3) {
                beginTimeout();
                sendData(body);
            } else {
                beginTimeout();
                divideSend(body);
            }
        } else {
            clearCommndQueue();
        }

    }

    /**
     * Only one timeout is pending at a time: the previous one is removed, and the new one carries
     * the head command for the retry logic.
     */
    private void beginTimeout() {
        BleCommand bc = peekCommand();
        Message msg = Message.obtain();
        msg.what = COMMAND_TIME_OUT;
        msg.obj = bc;
        mhandler.removeMessages(COMMAND_TIME_OUT);
        mhandler.sendMessageDelayed(msg, bc.getTimeOut());
    }

    /**
     * Ignored while another split write is in progress. For example, 400 bytes at MTU 185 makes
     * 182-byte chunks: 400/182 = 2 with 36 left over, so 3 chunks.
     */
    private void divideSend(byte[] body) {
        if (mSendCache != null || mSendSeek != 0 || mTotalSeekCache != 0) {
            return;
        }
        mSendCache = body;
        int maxPacketSize = mCurrentMtu - 3;
        mTotalSeekCache = body.length / maxPacketSize;
        if (body.length % maxPacketSize != 0) {
            mTotalSeekCache++;
        }

        // mSendSeek becomes 1 before the first chunk, which is what mWriteRsp checks to know a
        // split write is running.
        mSendSeek++;
        sendData(getBytesBySeek());
    }

    private byte[] getBytesBySeek() {
        if (mSendCache == null || mSendSeek == 0) {
            return null;
        }
        int len = mCurrentMtu - 3;
        int packetSize;
        if (mSendSeek < mTotalSeekCache) {
            packetSize = len;
        } else {
            // The last chunk takes the rest: for the 400-byte example, 400 - 2*182 = 36 bytes.
            packetSize = mSendCache.length - ((mTotalSeekCache - 1) * (mCurrentMtu - 3));
        }
        byte[] packet = new byte[packetSize];
        // Chunk n starts at (n-1) * (mCurrentMtu - 3), so chunk 3 of the example starts at 364.
        int offset = (mSendSeek - 1) * (mCurrentMtu - 3);
        System.arraycopy(mSendCache, offset, packet, 0, packetSize);
        return packet;
    }


    public void clearCommndQueue() {
        if (mCommandForSend == null || mCommandForSend.isEmpty()) {
            return;
        }
        mCommandForSend.clear();
    }

    public byte[] peekCommandBody() {
        if (mCommandForSend == null || mCommandForSend.isEmpty()) {
            return null;
        }

        return mCommandForSend.peek().getBody();
    }

    /**
     * The keep-alive fires 20 s after the latest call. It does not reschedule itself; new commands
     * or incoming notifications schedule the next one.
     */
    public void sendKeepAlive() {
        mhandler.removeMessages(KEEP_ALIVE_FLAG);
        mhandler.sendEmptyMessageDelayed(KEEP_ALIVE_FLAG, 20000L);
    }

    public BleCommand peekCommand() {
        if (mCommandForSend == null || mCommandForSend.isEmpty()) {
            return null;
        }

        return mCommandForSend.peek();
    }

    /**
     * A pending COMMAND_TIME_OUT means the head command is still waiting for its reply, so the new
     * command only waits in the queue. It is sent later, when a reply or timeout moves the queue
     * on.
     */
    public void sendCommand(BleCommand b) {
        if (mhandler == null) {
            return;
        }
        int s = mCommandForSend.size();
        mCommandForSend.offer(b);
        if (!mhandler.hasMessages(COMMAND_TIME_OUT)) {
            startSendCommand();
        }
    }

    public BleCommand popCommand() {
        if (mCommandForSend == null || mCommandForSend.isEmpty()) {
            return null;
        }

        return mCommandForSend.poll();
    }

    /**
     * Created with the default constructor, so it runs on the looper of the thread that creates
     * the activity. Listener calls and queue changes in handleMessage happen there.
     */
    Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KEEP_ALIVE_FLAG://心跳发送
                    byte[] keepAlive = BleProtocol.getKeepAlive();
                    sendData(keepAlive);
                    break;
                // msg.obj is the command that was at the head when its timeout was armed. Empty
                // messages from failed writes have no object and do nothing here.
                case COMMAND_TIME_OUT:
                    BleCommand bc = (BleCommand) msg.obj;

                    if (bc != null) {
                        int r = bc.getRetryTimes();
                        if (r > 0) {
                            r--;
                            // Uses the current head for the retry: its retry count is set to the
                            // decremented value and the command is sent again.
                            BleCommand tmp = peekCommand();
                            if (tmp != null) {
                                tmp.setRetryTimes(r);
                                startSendCommand();
                            } else {
                                // Reached only when the queue is already empty; with no listeners
                                // registered, nothing further happens.
                                if (mListeners.size() > 0) {
                                    try {
                                        new String(bc.getBody(), "utf-8");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // An empty source UUID or one matching the top fragment means
                                    // that fragment is told of the timeout.
                                    if (bc == null || TextUtils.isEmpty(bc.getSourceUUID()) || ((BaseSupportFragment) getTopFragment()).getUuid().equals(bc.getSourceUUID())) {
                                        for (BleReceiveInterface br : mListeners) {
                                            br.commandTimeOut(bc.getBody(), bc.getErrStr());
                                        }
                                        return;
                                    }
                                    popCommand();
                                    startSendCommand();
                                }
                            }
                        } else {
                            // Retries used up: if the command belongs to the top fragment or to
                            // none, the listeners get commandTimeOut and the command stays at the
                            // head.
                            if (mListeners.size() > 0) {
                                try {
                                    new String(bc.getBody(), "utf-8");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (bc == null || TextUtils.isEmpty(bc.getSourceUUID()) || ((BaseSupportFragment) getTopFragment()).getUuid().equals(bc.getSourceUUID())) {
                                    for (BleReceiveInterface br : mListeners) {
                                        br.commandTimeOut(bc.getBody(), bc.getErrStr());
                                    }
                                } else {
                                    // The command belongs to a fragment no longer on top, so it is
                                    // dropped without a callback and the queue moves on.
                                    popCommand();
                                    startSendCommand();
                                }
                            }
                        }
                    }

                    break;
                // Any complete frame is taken as the reply to the head command: the command is
                // popped, its timeout cancelled and the next one sent before the listeners are
                // called.
                case BLE_COMMAND_RECEIVE:
                    BleCommand peek = peekCommand();
                    byte[] value = (byte[]) msg.obj;
                    popCommand();
                    mhandler.removeMessages(COMMAND_TIME_OUT);
                    startSendCommand();
                    // Replies to commands from a fragment that is not on top are dropped once the
                    // queue has advanced.
                    if (peek != null && !TextUtils.isEmpty(peek.getSourceUUID()) && !((BaseSupportFragment) getTopFragment()).getUuid().equals(peek.getSourceUUID())) {
                        return;
                    }
                    for (BleReceiveInterface r : mListeners) {
                        if (peek != null) {
                            r.receiveFromBle(peek.getBody(), value);
                        } else {
                            // A frame that arrives while the queue is empty is still delivered,
                            // with null in place of the request body.
                            r.receiveFromBle(null, value);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();

    }
}
