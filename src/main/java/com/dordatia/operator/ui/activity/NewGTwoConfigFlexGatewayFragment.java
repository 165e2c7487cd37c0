/*
 * Runs the gateway configuration screen: it shows an index list of gateway information and test
 * results, runs a daisy-chain scan over device IDs, and opens sub-screens for the Modbus range,
 * the address, the serial line rate and further settings. Taps go to
 * NewGTwoConfigFlexGatewayPresenter, which calls back through the NewGTwoConfigFlexGatewayView
 * methods here to fill the list and to choose the next ID to query. Gateway replies arrive on
 * mReceiveDataListener, which is registered only while the fragment is visible and routes each
 * reply by its command type. Parsed gateway data is shared through the Analysis singleton. The
 * host activity must implement Connecter, because most paths use getConnecter() without a null
 * check.
 */
package com.dordatia.operator.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatia.operator.Event.ConfigFlexSendCommandEventBus;
import com.dordatia.operator.Event.EditDHCPEventBus;
import com.dordatia.operator.Event.EditInverterBaudRateEventBus;
import com.dordatia.operator.Event.EditMoudbusRangeEventBus;
import com.dordatia.operator.Event.EventGatewayRefresh;
import com.dordatia.operator.Event.NewConfigFlexGatewayCommandEventBus;
import com.dordatia.operator.Event.NewConfigurationSettingEventBus;
import com.dordatia.operator.Event.RebootLinkEventBus;
import com.dordatia.operator.Event.ResetLinkEventBus;
import com.dordatia.operator.R;
import com.dordatia.operator.adapter.NewConfigFlexGatewayIndexAdapter;
import com.dordatia.operator.bean.LinkStatusBean;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean;
import com.dordatia.operator.bean.ScanDaisyChainBean;
import com.dordatia.operator.bean.SendHandleLogBean;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.dialog.CloseLinkHintDialog;
import com.dordatia.operator.dialog.MyHintHandleDialog;
import com.dordatia.operator.model.AgentModel;
import com.dordatia.operator.model.CloneGatewayModel;
import com.dordatia.operator.model.ResetFactoryModel;
import com.dordatia.operator.model.ToInstallModel;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.presenter.NewGTwoConfigFlexGatewayPresenter;
import com.dordatia.operator.ui.activity.linkit.LinkitMainActivity;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.fragment.linkit.B4eActivatedInfoFragment;
import com.dordatia.operator.ui.fragment.linkit.GTwoModbusRangeFragment;
import com.dordatia.operator.ui.fragment.linkit.GTwoNewConfigurationFragment;
import com.dordatia.operator.ui.fragment.linkit.NewGTwoConfigFlexGatewaySettingAddressFragment;
import com.dordatia.operator.ui.fragment.linkit.NewGTwoScanDaisyChainFragment;
import com.dordatia.operator.ui.fragment.linkit.NewGatewayFragment;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.Constants;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.MyUserLiteOrm;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.dordatia.operator.view.NewGTwoConfigFlexGatewayView;
import com.google.gson.Gson;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Also implements Tips by forwarding every call to one TipsDelegate, so presenter callbacks and
 * reply handlers show and dismiss loading and message dialogs through the same object.
 */
public class NewGTwoConfigFlexGatewayFragment extends BaseSupportFragment implements NewGTwoConfigFlexGatewayView, View.OnClickListener,Tips {

    private TextView fullTV;
    private TextView scanTV;
    private TextView modbusTV;
    private TextView testTV;
    private TextView ipTV;
    private TextView inverterTV;
    private TextView moreTV;
    private TextView scanResultTV;
    private LinearLayout ll1;
    private FrameLayout contentRL;
    /**
     * True when the next full-screen tap should hide the scan and setting controls; onClick passes
     * the current value to onFullView and only then flips it.
     */
    private Boolean isFull = true;
    private RecyclerView indexRecyclerView;
    private NewConfigFlexGatewayIndexAdapter adapter;
    /**
     * Rows shown by the adapter; the adapter holds this same reference, so every replacement of
     * this field is paired with adapter.setList.
     */
    private ArrayList<NewConfigFlexGatewayIndexBean> list;
    /**
     * Results of the current scan run, including empty-name results that never become list rows;
     * it is cleared at each scan start and handed to the presenter when the results button is
     * tapped.
     */
    private ArrayList<NewConfigFlexGatewayIndexBean> scanList;
    private TextView backTV;
    private String title;
    private TextView titleTV;
    private TextView nextTV;
    /**
     * Scan button states: STOP is the state while a scan runs (the button then offers to stop it),
     * PAUSE follows a user stop or navigation away, DONE follows a finished scan, and START is
     * only the initial state and the state after viewing results.
     */
    private static final int BUTTON_STATE_START = 0;
    private static final int BUTTON_STATE_STOP = 1;
    private static final int BUTTON_STATE_DONE = 2;
    private static final int BUTTON_STATE_PAUSE = 3;
    /**
     * Request code for the Wi-Fi settings screen opened from the log dialog; onActivityResult runs
     * the factory-reset path for any other code.
     */
    private static final int REQUEST_NETWORK_CHANE = 2001;
    private int scanButtonState = BUTTON_STATE_START;
    private NewGTwoConfigFlexGatewayPresenter presenter;
    /**
     * Set only by onNextSuccess; until then the first next-button handler returns without doing
     * anything.
     */
    public Boolean isServerConnect = false;
    private TextView sendLogTV;
    private Analysis mAnalysis = Analysis.getInstance();
    /**
     * Encoded configuration commands waiting to be sent; the command event handler keeps at most
     * one entry per command key by replacing the older one.
     */
    private List<byte[]> mToSendConfigs = new ArrayList<>();
    /**
     * True while the presenter should keep querying IDs; read by the delayed retries in
     * commandTimeOut and passed back to the presenter on each step.
     */
    private Boolean mIsScaning = false;
    /**
     * Register map returned by the presenter through sendScanCommand and passed back to it on the
     * next scan command.
     */
    private HashMap<Integer, RegisterBean> mCacheRegisterMap = new HashMap<>();
    /**
     * ID currently being queried, or -1 for none; replies of type 22 are checked against it, and a
     * resume from PAUSE resets it to -1 before rescanning.
     */
    private int mCurrentId = -1;
    private static final String TO_CLONE_GATEWAYID = "TO_CLONE_GATEWAYID";
    private String mCloneId;
    /**
     * Used only for the delayed scan retries, so removeCallbacksAndMessages(null) on it cancels
     * exactly those retries.
     */
    private Handler mHandler = new Handler();
    private LinkStatusBean bean = new LinkStatusBean();
    /**
     * True until the first onCheckStatus call, which builds the list from the gateway info instead
     * of updating the test rows.
     */
    private boolean isStart = true;
    private String UNKNOW = "UNKNOW";
    /**
     * Name recorded for an ID whose query timed out.
     */
    private String NULL = "null";
    /**
     * Filled by saveResetFactoryModel and read again by the reset path in onActivityResult, so
     * they are null until that method has run.
     */
    private String gatewaySn, gatewayId;
    private boolean isChangeSetting = false;
    /**
     * True only in the STOP scan state; while set, every button except scan is ignored.
     */
    private Boolean isScan = false;
    /**
     * Last connection text shown to the user; it goes into the log built in onActivityResult.
     */
    private String connectStatus = "";
    private String mGatewayNameFromB4e = "";
    private String mSiteNameFromB4e = "";
    private Boolean isActivated = false;
    /**
     * Set when a role type 0 user taps the activate button; it makes the next started reply open
     * CheckSiteownerActivity instead of reloading the gateway data.
     */
    private boolean mActivateBtnClickedByInstaller = false;
    private String PORT = "ser0";

    /**
     * The clone ID and title are set straight into fields; the clone ID may be null or empty, and
     * a null title leaves the layout's title text in place.
     */
    public static NewGTwoConfigFlexGatewayFragment newInstance(String cloneId,String title) {
        NewGTwoConfigFlexGatewayFragment configFlexGatewayFragment = new NewGTwoConfigFlexGatewayFragment();
        configFlexGatewayFragment.mCloneId = cloneId;
        configFlexGatewayFragment.title = title;
        return configFlexGatewayFragment;
    }

    @Override
    public void myInitView() {
        // Both lists are created before any listener or presenter callback can touch them.
        list = new ArrayList<>();
        scanList = new ArrayList<>();
        Analysis analysis = Analysis.getInstance();
        new Gson().toJson(analysis);
        fullTV = (TextView) view.findViewById(R.id.fullTV);
        scanTV = (TextView) view.findViewById(com.zeninfor.operator.googleMapChint.R.id.scanTV);
        modbusTV = (TextView) view.findViewById(com.zeninfor.operator.googleMapChint.R.id.modbusTV);
        testTV = (TextView) view.findViewById(R.id.testTV);
        ipTV = (TextView) view.findViewById(R.id.ipTV);
        inverterTV = (TextView) view.findViewById(R.id.inverterTV);
        moreTV = (TextView) view.findViewById(R.id.moreTV);
        scanResultTV = (TextView) view.findViewById(R.id.scanResultTV);
        ll1 = view.findViewById(R.id.ll1);
        contentRL = view.findViewById(R.id.contentRL);
        indexRecyclerView = view.findViewById(R.id.indexRecyclerView);
        sendLogTV = view.findViewById(R.id.sendLogTV);
        backTV = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.backTV);
        titleTV = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.titleTV);
        nextTV = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.nextTV);
        fullTV.setOnClickListener(this);
        scanTV.setOnClickListener(this);
        modbusTV.setOnClickListener(this);
        testTV.setOnClickListener(this);
        ipTV.setOnClickListener(this);
        inverterTV.setOnClickListener(this);
        moreTV.setOnClickListener(this);
        scanResultTV.setOnClickListener(this);
        sendLogTV.setOnClickListener(this);
        backTV.setText(R.string.quit);
        if (title != null) {
            titleTV.setText(title);
        }
        // The back button always quits the Linkit session through the presenter, the same route
        // the system back key takes in onBackPressedSupport.
        backTV.setTextColor(ContextCompat.getColor(onContext(), R.color.green));
        nextTV.setText(R.string.common_next);
        nextTV.setTextColor(ContextCompat.getColor(onContext(), R.color.grey));
        titleTV.setTextColor(ContextCompat.getColor(onContext(), R.color.white));
        backTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onLinkitQuit();
            }
        });
        nextTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This first handler stays in place until refreshActivatedStatus or
                // onConnectActivatedStatus installs a new one.
                if (!isServerConnect)
                    return;
                // Role type 0 saves and resets the gateway; other roles open NewGatewayFragment
                // instead.
                if (getConnecter().getRoleType() == 0) {
                    if (getActivity() != null) {
                        showLoading(getActivity(),"");
                    }
                    // Save and reset are sent 2000 ms after the loading dialog appears; the save
                    // reply is ignored in receiveAgent, while the reset produces the restart and
                    // started replies that show loading and a reboot tip.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] commandSave = LinKitProtocol.getSaveCommand();
                            LinkitCommand linkitCommand = new LinkitCommand(commandSave);
                            getConnecter().sendCommand(linkitCommand);
                            byte[] commandReset = LinKitProtocol.getResetCommand();
                            getConnecter().sendCommand(new LinkitCommand(commandReset));
                        }
                    }, 2000);
                } else {
                    start(NewGatewayFragment.newInstance());
                }
            }
        });
        // The presenter must be attached before the three initial requests below, because their
        // replies call back into this view.
        presenter = new NewGTwoConfigFlexGatewayPresenter(onContext());
        presenter.attachView(this);
        // the platform's server into the preferences, for a gateway that has none
        presenter.getMqttServer();
        indexRecyclerView.setLayoutManager(new LinearLayoutManager(onContext()));
        adapter = new NewConfigFlexGatewayIndexAdapter();
        // The adapter shares the list object, so in-place changes need only notifyDataSetChanged.
        adapter.setList(list);
        indexRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The three initial requests load the info list, start the connection test and ask for the
        // activation state; the loading dialog shown next is dismissed by their replies (type 0,
        // the status callbacks or type 20).
        presenter.sendShowCommand(getConnecter());
        presenter.onStartTest(getConnecter());
        presenter.onCheckB4EActivate(getConnecter());
        if (getActivity() != null) {
            showLoading(getActivity(),"");
        }
    }

    @Override
    public int setLayoutId() {
        return R.layout.fragment_new_g_twoconfig_flex_gateway;
    }

    @Override
    public void onClick(View v) {
        // Every button except scan returns early while a scan runs (isScan), so the scan state is
        // never left half-changed by navigation.
        switch (v.getId()) {
            case R.id.fullTV:
                if (isScan)
                    return;
                // With isFull true the controls are hidden; the flag flips afterwards so the next
                // tap restores them.
                onFullView(isFull);
                isFull = !isFull;
                break;
            case com.zeninfor.operator.googleMapChint.R.id.scanTV:
                // Scan button state machine: START, PAUSE and DONE begin a new run and move to
                // STOP; STOP pauses the run and moves to PAUSE.
                switch (scanButtonState) {
                    case BUTTON_STATE_START:
                        onScanHandle(BUTTON_STATE_STOP);
                        scanList.clear();
                        presenter.onAddScanTime(list);
                        // Requests a row for ID 999 with an empty name; the code below treats a
                        // last row named ID999 as that placeholder, which is removed when the
                        // first real result or the no-ID case arrives.
                        presenter.onAddScanData(999, "");
                        // START passes the current flag and ID as they stand, while PAUSE below
                        // first resets the ID to -1 and DONE passes false and -1 explicitly.
                        presenter.onScan(mIsScaning, mCurrentId);
                        break;
                    case BUTTON_STATE_STOP:
                        onScanHandle(BUTTON_STATE_PAUSE);
                        // If no result arrived yet the placeholder row is dropped; otherwise only
                        // the scanning mark on the last row is cleared.
                        if (list.get(list.size() - 1).getName().equals("ID999")) {
                            list.remove(list.size() - 1);
                        } else {
                            list.get(list.size() - 1).setIndexScan(false);
                        }
                        pauseScan();
                        adapter.notifyDataSetChanged();
                        break;
                    case BUTTON_STATE_PAUSE:
                        onScanHandle(BUTTON_STATE_STOP);
                        mCurrentId = -1;
                        scanList.clear();
                        presenter.onAddScanTime(list);
                        presenter.onAddScanData(999, "");
                        presenter.onScan(mIsScaning, mCurrentId);
                        break;
                    case BUTTON_STATE_DONE:
                        onScanHandle(BUTTON_STATE_STOP);
                        scanList.clear();
                        presenter.onAddScanTime(list);
                        presenter.onAddScanData(999, "");
                        presenter.onScan(false, -1);
                        break;
                }
                break;
            case com.zeninfor.operator.googleMapChint.R.id.modbusTV:
                if (isScan)
                    return;
                // Leaving for another screen pauses a running scan first, so no ID queries keep
                // going in the background.
                onChangeScanState();
                ArrayList editList = (ArrayList) Analysis.getInstance().getKeyValues("modm0", "List");
                start(GTwoModbusRangeFragment.newInstance());
                break;
            case R.id.ipTV:
                if (isScan)
                    return;
                onChangeScanState();
                start(new NewGTwoConfigFlexGatewaySettingAddressFragment());
                break;
            case R.id.inverterTV:
                if (isScan)
                    return;
                onChangeScanState();
                // Opens the rate dialog for port ser0, key line, with the value the presenter
                // currently holds; the chosen value returns through EditInverterBaudRateEventBus.
                presenter.onShowRate(getChildFragmentManager(),"ser0", "line", presenter.onAttrValue());
                break;
            case R.id.moreTV:
                if (isScan)
                    return;
                onChangeScanState();
                // An empty clone ID is passed as an empty string rather than null.
                start(GTwoNewConfigurationFragment.Companion.newInstance(TextUtils.isEmpty(mCloneId)?"":mCloneId));
                break;
            case R.id.scanResultTV:
                if (isScan)
                    return;
                presenter.onCheckScanList(scanList);
                // Only the state is reset, not the button style, so the next scan tap takes the
                // START path.
                scanButtonState = BUTTON_STATE_START;
                break;
            case R.id.testTV:
                if (isScan)
                    return;
                onChangeScanState();
                FragmentActivity activity = getActivity();
                // The connection test runs only when the host is LinkitMainActivity and a
                // Connecter is available.
                if (activity instanceof LinkitMainActivity && getConnecter() != null) {
                    presenter.onTestConnection(getConnecter(), (LinkitMainActivity) activity);
                }
                break;
            case R.id.sendLogTV:
                if (isScan)
                    return;
                // Confirming opens the Wi-Fi settings for a result; onActivityResult then builds
                // the log only if a network is connected.
                new CloseLinkHintDialog(
                        new CloseLinkHintDialog.CloseLinkHintDialogBuilder(onContext(), new CloseLinkHintDialog.OnClick() {
                            @Override
                            public void onSure() {
                                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_NETWORK_CHANE);
                            }
                        })
                );
                break;
        }
    }

    /**
     * Runs only when a scan is active (STOP): it cancels the scan, shows the PAUSE style and tells
     * the user the query was suspended.
     */
    private void onChangeScanState() {
        if (scanButtonState == BUTTON_STATE_STOP) {
            pauseScan();
            onScanHandle(BUTTON_STATE_PAUSE);
            showToast(onContext().getString(R.string.inverter_query_suspended));
        }
    }

    @Override
    public void onContentList(ArrayList<NewConfigFlexGatewayIndexBean> list) {
        this.list = list;
        adapter.setList(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Hides the Modbus button, the ll1 row and the scan button when entering full screen and shows
     * them again on exit; the label shows the action the next tap will take.
     */
    private void onFullView(Boolean isFull) {
        fullTV.setText(onContext().getString(isFull ? R.string.fg_main_exit_full_screen : R.string.fg_main_full_screen));
        modbusTV.setVisibility(isFull ? View.GONE : View.VISIBLE);
        ll1.setVisibility(isFull ? View.GONE : View.VISIBLE);
        scanTV.setVisibility(isFull ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClearTCP(boolean isDelete, TcpReceiveInterface tcpBase) {
        if (isDelete) {
            getConnecter().removeReceiveListener(tcpBase);
        } else {
            getConnecter().addReceiveListener(tcpBase);
            refreshView();
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        getConnecter().removeReceiveListener(mReceiveDataListener);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        getConnecter().addReceiveListener(mReceiveDataListener);
    }

    private void refreshView() {
        mAnalysis.getInfoList();
    }

    /**
     * Returns null when the host activity is not a Connecter; callers rely on the host
     * implementing it.
     */
    private Connecter getConnecter() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        }
        return null;
    }

    @Subscribe
    public void onEventMainThread(NewConfigFlexGatewayCommandEventBus event) {
        for (int i = 0; i < mToSendConfigs.size(); i++) {
            byte[] configData = mToSendConfigs.get(i);
            byte[] realData = LinKitProtocol.getDataContent(configData);
            String realString = null;
            try {
                realString = new String(realData, "utf-8");
                String[] split = realString.split(" ");
                // For a queued text "a key1 b" and an event key "key1", split[1] matches, so that
                // entry is removed; an entry with fewer than two words would fail on split[1].
                if (split[1].equals(event.getCommandKey())) {
                    mToSendConfigs.remove(i);
                    break;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        mToSendConfigs.add(0, event.getCommand());
    }

    /**
     * @param agentCommand 扫描按钮的新状态，据此刷新扫描按钮的样式
     */
    private void onScanHandle(int agentCommand) {
        scanButtonState = agentCommand;
        switch (agentCommand) {
            case BUTTON_STATE_STOP:
                isScan = true;
                scanTV.setBackgroundResource(R.drawable.bg_congif_flex_scan_stop);
                scanTV.setText(getString(R.string.fgmain_stop_scan));
                scanTV.setTextColor(ContextCompat.getColor(onContext(), R.color.orange));
                scanResultTV.setVisibility(View.INVISIBLE);
                break;
            case BUTTON_STATE_DONE:
                isScan = false;
                scanTV.setBackgroundResource(R.drawable.bg_congif_flex_scan);
                scanTV.setText(getString(R.string.fgmain_scan_daisy_chain));
                scanTV.setTextColor(ContextCompat.getColor(onContext(), R.color.black));
                scanResultTV.setVisibility(View.VISIBLE);
                break;
            case BUTTON_STATE_PAUSE:
                isScan = false;
                scanTV.setBackgroundResource(R.drawable.bg_congif_flex_scan);
                scanTV.setText(getString(R.string.fgmain_scan_daisy_chain));
                scanTV.setTextColor(ContextCompat.getColor(onContext(), R.color.black));
                break;
        }
    }

    /**
     * 停止获取设备ID
     */
    private void pauseScan() {
        // Drops the command waiting for a reply, clears the scanning flag and cancels any delayed
        // retry posted by commandTimeOut, so no further IDs are queried.
        getConnecter().popCommand();
        mIsScaning = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    private void refreshActivatedStatus(boolean isActivated) {
        // Not activated: the button reads "activate"; for role types other than 0 it still turns
        // into an activated link when a locally saved agent has the gateway's agent ID. Activated:
        // it always opens the B4e info screen.
        int roleType = getConnecter().getRoleType();
        if (!isActivated) {
            nextTV.setText(getString(R.string.fgmain_activate));
            nextTV.setTextColor(getResources().getColor(R.color.light_grey));
            if (roleType != 0) {
                List<AgentModel> agentList = MyUserLiteOrm.getInstance(getContext()).getAgentModelList();
                if (agentList != null) {
                    for (AgentModel model : agentList) {
                        //判断连接的网关是否已经在安装app上做过安装
                        if (!TextUtils.isEmpty(model.getGatewayId()) && (model.getGatewayId().equals(Analysis.getInstance().getAgentId()))) {
                            nextTV.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    start(B4eActivatedInfoFragment.newInstance(mSiteNameFromB4e, mGatewayNameFromB4e));
                                }
                            });
                            nextTV.setTextColor(getResources().getColor(R.color.green));
                            nextTV.setText(getString(R.string.fgmain_activated));
                        }
                    }
                }
            }
        } else {
            nextTV.setTextColor(getResources().getColor(R.color.green));
            nextTV.setText(getString(R.string.fgmain_activated));
            nextTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    start(B4eActivatedInfoFragment.newInstance(mSiteNameFromB4e, mGatewayNameFromB4e));
                }
            });
        }
    }

    /**
     * Called when a later status check reports a live connection; it colors the next button and
     * replaces its handler.
     */
    private void onConnectActivatedStatus() {
        nextTV.setTextColor(getResources().getColor(R.color.green));
        nextTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels pending scan retries before the save and reset, so no ID query is sent
                // while the gateway restarts.
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }
                if (getConnecter().getRoleType() == 0) {
                    // Marks the tap so the started reply that follows the reset opens the site
                    // owner check instead of reloading data.
                    mActivateBtnClickedByInstaller = true;
                    if (getActivity() != null) {
                        showLoading(getActivity(),"");
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] saveCommand = LinKitProtocol.getSaveCommand();
                            getConnecter().sendCommand(new LinkitCommand(saveCommand));
                            byte[] resetCommand = LinKitProtocol.getResetCommand();
                            getConnecter().sendCommand(new LinkitCommand(resetCommand));
                        }
                    }, 2000);
                } else {
                    start(NewGatewayFragment.newInstance());
                }
            }
        });
    }

    /**
     * Runs when a started reply has command type 4: it reads the gateway SN and agent ID and does
     * nothing unless both are non-empty.
     */
    private void saveResetFactoryModel() {
        gatewaySn = Analysis.getInstance().getInfoList().get("SN");
        gatewayId = Analysis.getInstance().getAgentId();
        // 克隆网关已改为安装状态，但本地没有该网关的记录时，不走恢复出厂流程
        boolean skipReset = false;
        List<AgentModel> list = MyUserLiteOrm.getInstance(getContext()).getAgentModelList();
        if (!TextUtils.isEmpty(gatewaySn) && !TextUtils.isEmpty(gatewayId)) {
            List<CloneGatewayModel> listClone = MyUserLiteOrm.getInstance(getContext()).getCloneGatewayList();
            // A clone record in install type 1 whose ID equals mCloneId is switched back to 0 and
            // stored; the factory-reset flow is then skipped unless a saved agent with this
            // gateway ID exists.
            for (CloneGatewayModel model : listClone) {
                if (model.getInstallType() == 1) {
                    if (model.getGatewayId().equals(mCloneId)) {
                        model.setInstallType(0);
                        MyUserLiteOrm.getInstance(getContext()).getLiteOrm().update(model);
                        skipReset = true;
                        for (AgentModel agent : list) {
                            if (agent.getGatewayId().equals(gatewayId)) {
                                skipReset = false;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            // The matching agent record is deleted only after the clone check above, because that
            // check needs to see the record before it is gone.
            for (AgentModel agent : list) {
                if (agent.getGatewayId().equals(gatewayId)) {
                    MyUserLiteOrm.getInstance(getContext()).getLiteOrm().delete(agent);
                    break;
                }
            }
            if (!skipReset) {
                // With a network: store a reset record, open ResetGatewayDialogActivity and
                // disconnect as a user action. Without one: offer the Wi-Fi settings, which are
                // not opened for a result.
                if (CommonUtil.isNetworkConnected(onContext())) {
                    ResetFactoryModel resetFactoryModel = new ResetFactoryModel(gatewaySn, gatewayId);
                    MyUserLiteOrm.getInstance(getContext()).getLiteOrm().save(resetFactoryModel);
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ResetGatewayDialogActivity.class);
                    startActivity(intent);
                    getConnecter().setDisconnectByUser(true);
                    getConnecter().disconnect();
                } else {
                    new MyHintHandleDialog(new MyHintHandleDialog.MyHintHandleDialogBuilder(onContext(), getString(R.string.reset_gateway_internet_hint),
                            new MyHintHandleDialog.OnClick() {
                                @Override
                                public void onSure() {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                }

                                @Override
                                public void onCancel() {

                                }
                            }
                    ));
                }

            }
        }
    }

    /**
     * Routes each gateway reply by command type and reply kind; it is registered only between
     * onSupportVisible and onSupportInvisible.
     */
    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void receiveAgent(byte[] cmd, byte[] data) {
            int modbusCommandType = LinKitProtocol.getAgentCommandType(cmd);
            // Restart and started notices are checked before the command type, so they win over
            // any type-based branch.
            if (LinKitProtocol.isStartRestart(data)) {
                if (getActivity() != null) {
                    showLoading(getActivity(),"");
                }
            } else if (LinKitProtocol.isStarted(data)) {
                if (getActivity() != null) {
                    showTipsByDialog(getActivity(),"Device reboot success...",null);
                }

                // Type 4 leads to the factory-reset bookkeeping; any other started reply opens the
                // site owner check if activate was tapped, and otherwise fetches all settings and
                // the info list again.
                switch (modbusCommandType) {
                    case 4:
                        saveResetFactoryModel();
                        break;
                    default:
                        if (mActivateBtnClickedByInstaller) {
                            ToInstallModel toInstallModel = new ToInstallModel();
                            String agentId = Analysis.getInstance().getAgentId();
                            String agentSN = Analysis.getInstance().getAgentSN();
                            String configString = Analysis.getInstance().getConfigString();
                            toInstallModel.setAgentId(agentId);
                            toInstallModel.setAgentSn(agentSN);
                            toInstallModel.setConfigString(configString);
                            Intent intent = new Intent();
                            intent.putExtra("installModel", toInstallModel);
                            intent.setClass(getActivity(), CheckSiteownerActivity.class);
                            startActivity(intent);
                            getConnecter().setDisconnectByUser(true);
                            getConnecter().disconnect();
                        } else {
                            presenter.sendGetAll(getConnecter());
                            presenter.sendShowCommand(getConnecter());
                        }
                        break;
                }
            } else if (Arrays.equals(cmd, LinKitProtocol.getSaveCommand())) {
                return;
            } else if (27 == modbusCommandType) {
                presenter.handleStatusResult(getConnecter(), data, false);
            } else {
                // Among OK replies only type 16 leads on, to the MQTT status test; all other
                // non-OK replies are parsed by type below.
                boolean isOk = LinKitProtocol.isOkResponse(data);
                if (isOk) {
                    switch (modbusCommandType) {
                        case 16:
                            presenter.sendTestMqttStatus(getConnecter());
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (modbusCommandType) {
                        case 0:
                            // A type 0 reply is parsed into the Analysis store and closes the
                            // loading dialog opened by sendGetAll or by the screen's start.
                            Analysis.getInstance().analysisAll(data,true);
                            if (getActivity() != null) {
                                cancelTips(getActivity());
                            }
                            break;
                        case 17:
                            presenter.handleStatusResult(getConnecter(), data, false);
                            break;
                        case 6:
                            Analysis.getInstance().analysisServerInfo(data);
                            break;
                        case 22:
                            // The reply is split on spaces: word 1 must equal mCurrentId and word
                            // 3 is the model; with words [a, 5, b, Model_X_2] and mCurrentId 5,
                            // the row name becomes "Model X 2".
                            String result = LinKitProtocol.getDataContentString(data);
                            String[] resultArray = result.trim().split(" ");
                            if (resultArray[1].equals(String.valueOf(mCurrentId))) {
                                if (resultArray[3].equals("Unknown")) {
                                    if (getActivity() != null) {
                                        showTipsByDialog(getActivity(),"Unknow model,wait a moment",null);
                                    }
                                } else if (resultArray[3].equals("ID_invalid")) {
                                    if (getActivity() != null) {
                                        showTipsByDialog(getActivity(),"Inverter ID Invalid",null);
                                    }
                                } else {
                                    String inverterName = resultArray[3].replaceAll("_", " ").trim();
                                    presenter.onAddScanData(mCurrentId, inverterName);
                                }
                            } else {
                                if (getActivity() != null) {
                                    showTipsByDialog(getActivity(),"Inverter Id Not Match",null);
                                }
                            }
                            // Whatever the outcome, the presenter is asked for the next ID, so one
                            // bad reply does not stop the scan.
                            presenter.sendCommmand(mIsScaning);
                            break;
                        case 29:
                            // Type 29 replies trigger the model query for the current ID, whose
                            // answer comes back as type 22.
                            presenter.sendGetModelCommand(getConnecter(), String.valueOf(mCurrentId));
                            break;
                        case 20:
                            if (getActivity() != null) {
                                cancelTips(getActivity());
                            }
                            // Activation reply: empty text or "serverReply_flase" means not
                            // activated; "activated_true" reads the names; anything else also
                            // means not activated.
                            byte[] activeData = LinKitProtocol.getDataContent(data);
                            String activeString = null;
                            try {
                                activeString = new String(activeData, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            if (TextUtils.isEmpty(activeString)) {
                                isActivated = false;
                            } else if (activeString.contains("serverReply_flase")) {
                                isActivated = false;
                            } else if (activeString.contains("activated_true")) {
                                isActivated = true;
                                // Needs "card_", "site_", a space after the gateway name and a
                                // trailing CRLF; for "activated_true card_GW1 site_Roof\r\n" the
                                // gateway name is "GW1" (up to the last space) and the site name
                                // is "Roof".
                                int siteIndex = activeString.indexOf("site_");
                                int siteNameEnd = activeString.lastIndexOf("\r\n");
                                int gatewayIndex = activeString.indexOf("card_");
                                int gatewayNameEnd = activeString.lastIndexOf(" ");
                                mGatewayNameFromB4e = activeString.substring(gatewayIndex + 5, gatewayNameEnd);
                                mSiteNameFromB4e = activeString.substring(siteIndex + 5, siteNameEnd).trim();
                            } else {
                                isActivated = false;
                            }
                            refreshActivatedStatus(isActivated);
                            break;
                        default:
                            break;
                    }
                }

            }


        }

        @Override
        public void commandTimeOut(byte[] cmd, String errorModel) {
            int modbusCommandType = LinKitProtocol.getAgentCommandType(cmd);
            getConnecter().popCommand();
            switch (modbusCommandType) {
                // A timed-out model query records the current ID with the name "null" and moves
                // straight to the next ID.
                case 22:
                    presenter.onAddScanData(mCurrentId, NULL);
                    presenter.sendCommmand(mIsScaning);
                    break;
                case 29:
                case 9:
                    // Types 29 and 9 do the same after 500 ms, but only while scanning; pauseScan
                    // cancels this delayed step.
                    if (mIsScaning) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                presenter.onAddScanData(mCurrentId, NULL);
                                presenter.sendCommmand(mIsScaning);
                            }
                        }, 500);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void receiveModbus(byte[] cmd, byte[] data) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        //解除view的绑定
        presenter.cancleRequest();
        presenter.detachView();
        if(getActivity() !=null){
            cancelTips(getActivity());
        }
    }

    @Override
    public void onScan(boolean isScan) {
        mIsScaning = isScan;
        if (mIsScaning) {
            presenter.parseModmList(mIsScaning);
        } else {
            if (list.get(list.size() - 1).getName().equals("ID999")) {
                onNotModbusId();
            } else {
                onScanDone();
                mHandler.removeCallbacksAndMessages(null);
            }

        }
    }

    @Override
    public void getCurrentModbusId(boolean isScan, int sendId) {
        mIsScaning = isScan;
        mCurrentId = sendId;
        presenter.sendScanCommand(getConnecter(), isScan, sendId, mCacheRegisterMap);
    }

    @Override
    public void sendScanCommand(boolean sendState, HashMap<Integer, RegisterBean> map) {
        mIsScaning = sendState;
        mCacheRegisterMap = map;
    }

    @Override
    public void onAddScanData(Integer id, String name) {
        presenter.onAddScanBean(id, name);
    }

    @Override
    public void onAddScanBean(NewConfigFlexGatewayIndexBean indexBean) {
        // The first result after the placeholder removes the ID999 row from both lists.
        if (scanList.size() == 1 && scanList.get(0).getName().equals("ID999")) {
            list.remove(list.size() - 1);
            scanList.remove(0);
        }
        // Results that arrive after a pause are dropped, though the placeholder has already been
        // removed above.
        if (scanButtonState == BUTTON_STATE_PAUSE)
            return;
        // An empty name adds no row, only clears the scanning mark on the last row; the bean still
        // goes into scanList.
        if (TextUtils.isEmpty(indexBean.getName())) {
            list.get(list.size() - 1).setIndexScan(false);
        } else {
            indexBean.setIndexScan(true);
            list.add(indexBean);
        }
        scanList.add(indexBean);
        adapter.notifyDataSetChanged();
        indexRecyclerView.smoothScrollToPosition(list.size());
    }

    @Override
    public void onCheckStatus(LinkStatusBean statusBean, boolean isEnd) {
        if (isEnd) {
            bean = statusBean;
        }
        // "LINKING" and "reconnecting" mean the link is not settled yet, so the test is started
        // again.
        if (statusBean.getSta().contains("LINKING")
                || statusBean.getSta().contains("reconnecting")) {
            presenter.onStartTest(getConnecter());
            if(getActivity() !=null){
                cancelTips(getActivity());
            }
        } else if (statusBean.getSta().contains("LINK_OF")
                || statusBean.getSta().contains("DISCONNECT")) {
            if (isStart) {
                presenter.onContentList(mAnalysis.getInfoList(), "Disconnected from LAN");
                connectStatus = "Disconnected from LAN";
            } else {
                presenter.doTestStatus(list, statusBean, "Disconnected from LAN");
                connectStatus = "Disconnected from LAN";
            }
            if(getActivity() !=null){
                cancelTips(getActivity());
            }
        } else if (statusBean.getSta().contains("LINK_ON")
                || statusBean.getSta().contains("CONNECT")) {
            // On the first status the info list is built with a ready text; later statuses update
            // the test rows and enable the activate handler.
            if (isStart) {
                presenter.onContentList(mAnalysis.getInfoList(), "Ready for test");
                connectStatus = "Ready for test";
            } else {
                presenter.doTestStatus(list, statusBean, "Connected to the server");
                onConnectActivatedStatus();
            }
            if(getActivity() !=null){
                cancelTips(getActivity());
            }
        }else {
            // Any other status text starts the test again.
            presenter.onStartTest(getConnecter());
        }
        adapter.notifyDataSetChanged();
        // Cleared after the first status so later calls take the doTestStatus paths.
        isStart = false;
        if(getActivity() !=null){
            cancelTips(getActivity());
        }
    }

    @Override
    public void onTestSuccess(ArrayList<NewConfigFlexGatewayIndexBean> indexBeans) {
        list = indexBeans;
        adapter.setList(list);
        adapter.notifyDataSetChanged();
        indexRecyclerView.smoothScrollToPosition(list.size());
    }

    @Override
    public void onAddCommand(String command, String key) {
        // Adds the command to the same queue the command event handler keeps.
        CommApi.addToSendConfigs(mToSendConfigs, command, key);
    }

    @Override
    public void onCheckScanList(ArrayList<ScanDaisyChainBean> scanList) {
        start(new NewGTwoScanDaisyChainFragment().newInstance(scanList));
    }

    @Override
    public void onScanDone() {
        onScanHandle(BUTTON_STATE_DONE);
    }

    @Override
    public void onEditHandleLog(SendHandleLogBean bean) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(Constants.Companion.getAPP_PROJECT(), bean);
        Intent intent = new Intent(onContext(), SendEditLogActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onNextSuccess() {
        isServerConnect = true;
        nextTV.setTextColor(ContextCompat.getColor(onContext(), R.color.green));
    }

    @Override
    public void onLinkitQuit() {
        RxBus.get().post(new EventGatewayRefresh(3));
        getConnecter().setDisconnectByUser(true);
        getConnecter().disconnect();
        getActivity().finish();
    }

    @Override
    public void onContentConnectStatus(String connectStatus) {
        this.connectStatus = connectStatus;
    }

    @Override
    public void onSendCommmand(boolean isScan, int sendId) {
        mIsScaning = isScan;
        mCurrentId = sendId;
        presenter.onSendCommandId(getConnecter(), mCurrentId);
    }

    /**
     * Requests all settings with one retry, showing loading until the type 0 reply closes it.
     */
    private void sendGetAll() {
        if (getActivity() != null) {
            showLoading(getActivity(),"");
        }
        LinkitCommand linkitCommand = new LinkitCommand();
        linkitCommand.setRetryTimes(1);
        byte[] commandTem = LinKitProtocol.getMgetAllCommand();
        linkitCommand.setBody(commandTem);
        getConnecter().sendCommand(linkitCommand);
    }

    @Override
    public void onNotModbusId() {
        if (getActivity() != null) {
            showTipsByDialog(getActivity(),getString(R.string.no_inverter),null);
        }
        if (list.get(list.size() - 1).getName().equals("ID999")) {
            list.remove(list.size() - 1);
            scanList.clear();
        } else {
            list.get(list.size() - 1).setIndexScan(false);
        }
        onScanHandle(BUTTON_STATE_DONE);
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEventMainThread(EditMoudbusRangeEventBus event) {
        // The three edit events below let the presenter apply sub-screen changes to the shared
        // list.
        presenter.onAddMoudbus(list, event.getEditList());
    }

    @Subscribe
    public void onEventMainThread(EditInverterBaudRateEventBus event) {
        presenter.onAddRate(list, event.getValue());
    }

    @Subscribe
    public void onEventMainThread(EditDHCPEventBus event) {
        presenter.onAddDHCP(list, event.getBean());
    }

    @Subscribe
    public void onEventMainThread(ConfigFlexSendCommandEventBus event) {
        byte[] configCommand = LinKitProtocol.getSetCommand(event.getKey() + " " + event.getValue());
        LinkitCommand linkitCommand = new LinkitCommand(configCommand);
        getConnecter().sendCommand(linkitCommand);
        Analysis.getInstance().setKeyValues("ser0","line",new ArrayList<>(Arrays.asList(event.getValue() .split(" "))));
    }

    @Subscribe
    public void onEventMainThread(RebootLinkEventBus event) {
        // The save command is queued ahead of the reset command; its reply is ignored in
        // receiveAgent.
        LinkitCommand commandSave = new LinkitCommand(LinKitProtocol.getSaveCommand());
        getConnecter().sendCommand(commandSave);

        LinkitCommand commandReboot = new LinkitCommand(LinKitProtocol.getResetCommand());
        getConnecter().sendCommand(commandReboot);
    }

    @Subscribe
    public void onEventMainThread(ResetLinkEventBus event) {
        // Sends the factory command; its effects come back through the restart and started
        // replies.
        LinkitCommand commandFactory = new LinkitCommand(LinKitProtocol.getFactoryCommand());
        getConnecter().sendCommand(commandFactory);
    }


    @Subscribe
    public void onEventMainThread(NewConfigurationSettingEventBus event) {
        sendGetAll();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NETWORK_CHANE) {
            if (CommonUtil.isNetworkConnected(onContext())) {
                presenter.onEditHandleLog(mAnalysis.getInfoList().get("MAC"),
                        mAnalysis.getInfoList().get("Model"),
                        connectStatus,
                        mAnalysis.getInfoList().get("SN"),
                        list
                );
            }
        } else {
            // Any other request code runs the reset flow with the SN and ID kept by
            // saveResetFactoryModel.
            if (CommonUtil.isNetworkConnected(onContext())) {
                ResetFactoryModel resetFactoryModel = new ResetFactoryModel(gatewaySn, gatewayId);
                MyUserLiteOrm.getInstance(getContext()).getLiteOrm().save(resetFactoryModel);
                Intent intent = new Intent();
                intent.setClass(getActivity(), ResetGatewayDialogActivity.class);
                startActivity(intent);
                getConnecter().setDisconnectByUser(true);
                getConnecter().disconnect();
            } else {
                new MyHintHandleDialog(new MyHintHandleDialog.MyHintHandleDialogBuilder(onContext(), getString(R.string.reset_gateway_internet_hint),
                        new MyHintHandleDialog.OnClick() {
                            @Override
                            public void onSure() {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }

                            @Override
                            public void onCancel() {

                            }
                        }
                ));
            }
        }
    }


    @Override
    public boolean onBackPressedSupport() {
        presenter.onLinkitQuit();
        return true;
    }

    /**
     * Single delegate behind all Tips methods below, so one loading dialog can be opened and later
     * cancelled from any callback.
     */
    private final TipsDelegate tipsDelegate = new TipsDelegate();

    @Override
    public void showLoading(Context context, String message) {
        tipsDelegate.showLoading(context,message);
    }

    @Override
    public void showTipsByDialog(Context context, String message, Integer requestCode) {
        tipsDelegate.showTipsByDialog(context,message,requestCode);
    }

    @Override
    public void showTipsByToast(Context context, String message, int duration, Integer requestCode) {
        tipsDelegate.showTipsByToast(context,message,duration,requestCode);
    }

    @Override
    public void cancelTips(Context context) {
        tipsDelegate.cancelTips(context);
    }

    @Override
    public void showTipsWillUserClose(Context context, String message, int duration, Integer requestCode, Function1<? super CupertinoDialog, Unit> onDismissCallback) {
        tipsDelegate.showTipsWillUserClose(context,message,duration,requestCode,onDismissCallback);
    }
}
