/*
 * Drives a gateway setup screen over a device connection owned by the host activity, which it
 * reaches through the Connecter interface. On start it attaches a presenter and runs a connection
 * test; status answers come back through onCheckStatus, which retries while the link reports
 * LINKING. Device responses reach mReceiveDataListener only while the fragment is visible, and are
 * routed by the type of the command that was sent. A daisy-chain scan loops: the presenter names a
 * Modbus id, a scan command goes out, the response is decoded into a row, and 500 ms later the
 * next id is requested. RxBus events from child screens either edit the row list through the
 * presenter or send set, save, reset and factory commands straight to the device.
 */
package com.dordatia.operator.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
import com.dordatia.operator.dialog.CloseLinkHintDialog;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.mvp.linkit.gateway.modbus_id_range.ModbusRangeFragment;
import com.dordatia.operator.presenter.NewConfigFlexGatewayPresenter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.fragment.NewConfigInternetSettingsFragment;
import com.dordatia.operator.ui.fragment.linkit.GatewayActiveFragment;
import com.dordatia.operator.ui.fragment.linkit.NewConfigurationFragment;
import com.dordatia.operator.ui.fragment.linkit.NewScanDaisyChainFragment;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.util.AppUtils;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.Constants;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.dordatia.operator.view.NewConfigFlexGatewayView;
import com.google.gson.Gson;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NewConfigFlexGatewayFragment extends BaseSupportFragment implements NewConfigFlexGatewayView, View.OnClickListener {
    /**
     * Cap on test retries in onCheckStatus. Each LINKING or unrecognised status adds one; with 30
     * reached, the 31st LINKING status is handled as disconnected.
     */
    private static final int LINKING_RETRY_MAX_TIMES = 30;
    private TextView nextTV, scanTV, modbusTV, sendLogTV, internetSettingTV, inverterTV, moreTV, testTV, scanResultTV, backTV, fullTV, titleTV;
    private LinearLayout ll1;
    private FrameLayout contentRL;
    private NewConfigFlexGatewayIndexAdapter adapter;
    /**
     * Rows shown by the adapter. Presenter callbacks such as onContentList and onTestSuccess
     * replace this whole reference, so each of them must also call adapter.setList.
     */
    private ArrayList<NewConfigFlexGatewayIndexBean> list;
    /**
     * Beans gathered during the current scan, including ones with empty names that never become
     * rows; handed to the scan result screen.
     */
    private ArrayList<NewConfigFlexGatewayIndexBean> scanList;
    private RecyclerView indexRecyclerView;
    private static final String TITLE = "TITLE";
    private NewConfigFlexGatewayPresenter presenter;
    /**
     * Passed to onFullView before being flipped, so the first tap (true) hides the controls and
     * the second (false) shows them again.
     */
    private Boolean isFull = true;
    private Analysis mAnalysis = Analysis.getInstance();
    /**
     * Pending configuration commands, filled by onAddCommand and the
     * NewConfigFlexGatewayCommandEventBus handler and sent as one batch from showSaveDialog.
     */
    private List<byte[]> mToSendConfigs = new ArrayList<>();
    /**
     * Set by onNextSuccess and onNextFail; the next button opens the activation screen only while
     * this is true.
     */
    public Boolean isServerConnect = false;
    /**
     * Device id from the last type 29 response. onScanHandle resets it to "-1" when a scan stops,
     * so the first response of a new scan always counts as a new device.
     */
    private String ID;
    /**
     * Register descriptions keyed by register address, replaced by the presenter through
     * sendScanCommand and used to decode type 29 responses.
     */
    private HashMap<Integer, RegisterBean> mCacheRegisterMap = new HashMap<>();

    /**
     * Modbus id being scanned: -1 at start, -2 after the user stops a scan, otherwise the id the
     * presenter returned. Only ids above zero are decoded.
     */
    private int mCurrentId = -1;
    /**
     * Message 2001 makes the scan button clickable again one second after a scan starts. The same
     * handler carries the delayed 500 ms polls, so clearing it cancels those too.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2001) {
                scanTV.setClickable(true);
            }
        }
    };
    /**
     * Last link status from onCheckStatus, passed to the presenter when an MQTT status response
     * (type 17) arrives.
     */
    private LinkStatusBean bean = new LinkStatusBean();
    /**
     * True until the first type 17 response is handled. onCheckStatus uses it to choose between
     * building the first content list and updating the rows already shown.
     */
    private boolean isStart = true;
    /**
     * Value shown for a register that cannot be decoded. NULL below is shown when no register
     * description exists or the read timed out.
     */
    private String UNKNOW = "UNKNOW";
    private String NULL = "null";
    /**
     * While true, every button except scan does nothing.
     */
    private Boolean scaning = false;
    private boolean isChangeSetting = false;
    /**
     * Last connection text, sent with the handle log after the user returns from Wi-Fi settings.
     */
    private String connectStatus = "";
    /**
     * Counts test retries for onCheckStatus, checked against LINKING_RETRY_MAX_TIMES.
     */
    private int linkingRetryTimes = 0;

    @Override
    public void myInitView() {
        list = new ArrayList<>();
        scanList = new ArrayList<>();
        Analysis instance = Analysis.getInstance();
        Gson gson = new Gson();
        String json = gson.toJson(instance);
        fullTV = (TextView) view.findViewById(R.id.fullTV);
        scanTV = (TextView) view.findViewById(com.zeninfor.operator.googleMapChint.R.id.scanTV);
        modbusTV = (TextView) view.findViewById(com.zeninfor.operator.googleMapChint.R.id.modbusTV);
        testTV = (TextView) view.findViewById(R.id.testTV);
        internetSettingTV = (TextView) view.findViewById(R.id.internetSettingTV);
        inverterTV = (TextView) view.findViewById(R.id.inverterTV);
        moreTV = (TextView) view.findViewById(R.id.moreTV);
        scanResultTV = (TextView) view.findViewById(R.id.scanResultTV);
        ll1 = (LinearLayout) view.findViewById(R.id.ll1);
        contentRL = (FrameLayout) view.findViewById(R.id.contentRL);
        indexRecyclerView = (RecyclerView) view.findViewById(R.id.indexRecyclerView);
        sendLogTV = (TextView) view.findViewById(R.id.sendLogTV);
        backTV = (TextView) view.findViewById(com.zeninfor.operator.googleMapChint.R.id.backTV);
        titleTV = (TextView) view.findViewById(com.zeninfor.operator.googleMapChint.R.id.titleTV);
        nextTV = (TextView) view.findViewById(com.zeninfor.operator.googleMapChint.R.id.nextTV);
        fullTV.setOnClickListener(this);
        scanTV.setOnClickListener(this);
        modbusTV.setOnClickListener(this);
        testTV.setOnClickListener(this);
        internetSettingTV.setOnClickListener(this);
        inverterTV.setOnClickListener(this);
        moreTV.setOnClickListener(this);
        scanResultTV.setOnClickListener(this);
        sendLogTV.setOnClickListener(this);

        // The title comes from the TITLE argument set in newInstance, and is empty when that key
        // is missing.
        Bundle arguments = getArguments();
        if (arguments!=null){
            titleTV.setText(arguments.getString(TITLE, ""));
        }

        backTV.setTextColor(ContextCompat.getColor(onContext(), R.color.green));
        nextTV.setText(R.string.common_next);
        nextTV.setTextColor(ContextCompat.getColor(onContext(), R.color.green));
        titleTV.setTextColor(ContextCompat.getColor(onContext(), R.color.white));
        // The back arrow takes the same presenter quit path as the system back key in
        // onBackPressedSupport.
        backTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onLinkitQuit();
            }
        });
        // Before the presenter reports a server connection, the next button only shows a hint
        // toast.
        nextTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isServerConnect){
                    showToast(getString(R.string.new_config_flex_gateway_next_eror_hint));
                    return;
                }
                if (isServerConnect){
                    start(GatewayActiveFragment.newInstance());
                }else {
                    showTipsByDialog(getString(R.string.new_config_flex_gateway_server_dis),null);
                }
            }
        });
        // The presenter is attached and the adapter set before the test starts, because the test
        // answers through view callbacks that use both.
        presenter = new NewConfigFlexGatewayPresenter(onContext());
        presenter.attachView(this);
        indexRecyclerView.setLayoutManager(new LinearLayoutManager(onContext()));
        adapter = new NewConfigFlexGatewayIndexAdapter();
        adapter.setList(list);
        indexRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // First connection test; loading stays up until cancelTips runs from onContentList,
        // onCheckStatus or a full-config response.
        presenter.onStartTest(getMainActivity());
        showLoading();
    }

    /**
     * Stores tips under TITLE; myInitView reads it back as the screen title.
     */
    public static NewConfigFlexGatewayFragment newInstance(String tips) {
        Bundle args = new Bundle();
        args.putString(TITLE, tips);
        NewConfigFlexGatewayFragment fragment = new NewConfigFlexGatewayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int setLayoutId() {
        return R.layout.fragment_new_config_flex_gateway;
    }

    /**
     * Every case except scanTV returns at once while a scan runs, so only the scan button can stop
     * it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fullTV:             //全屏
                if (scaning)return;
                onFullView(isFull);
                isFull = !isFull;
                break;
            case com.zeninfor.operator.googleMapChint.R.id.scanTV:
                // Pressing scan in either state drops queued commands, pending polls and the
                // register cache, so no response from an earlier round is decoded against stale
                // state.
                getMainActivity().popCommand();//扫描的时候把命令清了
                getMainActivity().clearCommndQueue();
                mHandler.removeCallbacksAndMessages(null);
                mCacheRegisterMap.clear();
                // Start branch: the button is disabled, and a background thread sends message 2001
                // after one second to enable it again, so quick double taps are ignored.
                if (!scaning) {
                    scanList.clear();
                    scanTV.setClickable(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                Message message = new Message();
                                message.what = 2001;
                                mHandler.sendMessage(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    scaning = true;
                    // The ID999 row added next is a placeholder; later code removes a last row
                    // named ID999 when real data arrives or the scan ends empty.
                    presenter.onAddScanTime(list);   //添加一个Scanning About 展示视图
                    presenter.onAddScanData(999, "");
                    // The scan then goes through the view's onScan, which asks the presenter for
                    // the first id to read.
                    presenter.onScan(mCurrentId);    //点击智能扫描
                }else {
                    // Stop branch: -2 keeps any late response from being decoded. The placeholder
                    // is removed if nothing was found, else the last row's animation stops.
                    mCurrentId = -2;
                    scaning = false;//是否正在扫描
                    if (list.get(list.size()-1).getName().equals("ID999")){
                        list.remove(list.size()-1);//删除最后一个
                    }else {
                        list.get(list.size()-1).setIndexScan(false);
                    }
                    adapter.notifyDataSetChanged();//刷新适配器
                }
                // Updates the scan button text, colour and background and the result button for
                // the new state.
                onScanHandle();
                break;
            case com.zeninfor.operator.googleMapChint.R.id.modbusTV:
                if (scaning)return;
                start(ModbusRangeFragment.newInstance(null, null,null,null, null));
                break;
            case R.id.testTV:                  //测试联网状态
                if (scaning)return;
                showLoading();
                presenter.onStartTest(getMainActivity());
                break;
            case R.id.internetSettingTV:     //接口
                if (scaning)return;
                start(new NewConfigInternetSettingsFragment());
                break;
            case R.id.inverterTV:          //逆变器Tools
                if (scaning)return;
                // Opens the baud rate picker for the ser0 line key with its current value; the
                // choice returns as EditInverterBaudRateEventBus.
                presenter.onShowRate(getChildFragmentManager(), "ser0", "line",presenter.onAttrValue());
                break;
            case R.id.moreTV:
                if (scaning)return;
                //更多设置
                start(new NewConfigurationFragment());
                break;
            case R.id.scanResultTV:               //扫描结果
                if (scaning)return;
                presenter.onCheckScanList(scanList);
                break;
            case R.id.sendLogTV:  //发送日志
                if (scaning)return;
                // Confirming the dialog opens the system Wi-Fi settings with request code 2001,
                // which onActivityResult handles on return.
                CloseLinkHintDialog dialog = new CloseLinkHintDialog(new CloseLinkHintDialog.CloseLinkHintDialogBuilder(onContext(), new CloseLinkHintDialog.OnClick() {
                    @Override
                    public void onSure() {
                        startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"),2001);
                    }
                }));
                break;
            default:
                break;
        }
    }


    /**
     * Takes the list the presenter built from the device info and dismisses any loading or tip
     * dialog.
     */
    @Override
    public void onContentList(ArrayList<NewConfigFlexGatewayIndexBean> list) {
        this.list = list;
        adapter.setList(list);
        adapter.notifyDataSetChanged();
        cancelTips();
    }

    /**
     * @param isFull 是否全屏
     */
    private void onFullView(Boolean isFull) {
        // When isFull is true, the label offers to exit full screen and the Modbus, scan and ll1
        // controls are hidden.
        fullTV.setText(onContext().getString(isFull ? R.string.fg_main_exit_full_screen : R.string.fg_main_full_screen));
        modbusTV.setVisibility(isFull ? View.GONE : View.VISIBLE);
        ll1.setVisibility(isFull ? View.GONE : View.VISIBLE);
        scanTV.setVisibility(isFull ? View.GONE : View.VISIBLE);
    }


    /**
     * Asks for confirmation, then sends the pending configs together with save and reset commands
     * in one batch.
     */
    private void showSaveDialog() {
        LinkitDialog dialog = new LinkitDialog(_mActivity);
        dialog.setOnCancelListener();
        dialog.setContent(getString(R.string.save_send_configs));
        dialog.setTitleIcon(getString(R.string.fa_cog));
        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                //判断eth0是否打开，没有打开-打开
                boolean enabled = (boolean) Analysis.getInstance().getKeyValues("eth0", "enabled");
                // The eth0 enabled flag is read from the parsed device config; when it is false, a
                // set command turning it on is added to the end of the batch.
                if (!enabled) {
                    byte[] COMMAND_T_SET = LinKitProtocol.getSetCommand("eth0.enabled Y");
                    mToSendConfigs.add(COMMAND_T_SET);
                }
                // Both go in at index 0, so the order sent is reset, save, the queued configs,
                // then any eth0 command: for [a] the batch becomes [reset, save, a].
                mToSendConfigs.add(0, LinKitProtocol.getSaveCommand());
                mToSendConfigs.add(0, LinKitProtocol.getResetCommand());
                if (getMainActivity() != null) {
                    showLoading();
                    getMainActivity().sendCommandList(mToSendConfigs);
                    mToSendConfigs.clear();
                }
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.showMyDialog();
    }

    /**
     * Called by the presenter to detach or attach a response listener on the host; attaching also
     * triggers refreshView.
     */
    @Override
    public void onClearTCP(boolean isRemove, TcpReceiveInterface mReceiveDataListener) {
        if (isRemove) {
            getMainActivity().removeReceiveListener(mReceiveDataListener);
        } else {
            getMainActivity().addReceiveListener(mReceiveDataListener);

            refreshView();
        }
    }

    /**
     * The listener is registered only while this fragment is visible, so responses that arrive
     * while another screen is on top are not handled here.
     */
    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        getMainActivity().removeReceiveListener(mReceiveDataListener);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        getMainActivity().addReceiveListener(mReceiveDataListener);
    }

    /**
     * Refresh view.
     */
    private void refreshView() {
        mAnalysis.getInfoList();
    }

    /**
     * Routes each device response by the type of the command that was sent. Restart notices are
     * checked first, before any type.
     */
    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void receiveAgent(byte[] command, byte[] responseData) {
            // The type is read from the sent command, not from the response.
            int type = LinKitProtocol.getAgentCommandType(command);
            if (LinKitProtocol.isStartRestart(responseData)) {
                showLoading();
            } else if (LinKitProtocol.isStarted(responseData)) {
                // After the device reports it has started again, the full config and the show
                // output are requested so the screen matches the rebooted device.
                showTipsByDialog(getString(R.string.new_config_flex_gateway_device_reboot), null);
                presenter.sendGetAll(getMainActivity());
                presenter.sendShowCommand(getMainActivity());
            } else {
                // Type 29 is a scan register read. The response text is split on spaces, with the
                // device id at index 1 and the data at index 4.
                if (29 == type) {
                    String s = AppUtils.onChangeString(LinKitProtocol.getDataContent(responseData));
                    String[] s1 = s.split(" ");
                    //#[0]!index_res[1]!ID[2]!state[3]!address[4]!data
                    if (!s1[1].equals(ID)) {
                        // A new device id is only recorded, and the scan command is sent again for
                        // the same Modbus id; this response is not decoded.
                        ID = s1[1];
                        presenter.sendScanCommand(getMainActivity(), mCurrentId,mCacheRegisterMap,false);
                    } else {
                        try {
                            // The lock is the anonymous listener, so decoding runs one at a time
                            // against mCurrentId and the register cache.
                            synchronized (this) {
                                if (mCurrentId > 0) {
                                    //#[0]!index_res[1]!ID[2]!state[3]!address[4]!data
                                    int address = presenter.getConfigTableBeanbyId(mCurrentId).getpId();
                                    // The register address comes from the presenter's config table
                                    // for the current id. A missing cache entry shows the id as
                                    // NULL.
                                    RegisterBean bean = mCacheRegisterMap.get(address);
                                    if (bean == null) {
                                        presenter.onAddScanData(mCurrentId, NULL);
                                    } else {
                                        String[] s2 = s.split(" ");
                                        // Only the data before the first CRLF is decoded.
                                        StringBuilder hexValue = new StringBuilder(s2[4].split("\r\n")[0]);
                                        if (!TextUtils.isEmpty(bean.getType()) && !TextUtils.isEmpty(hexValue)) {
                                            if (bean.getType().equals("5")) {
                                                // For a shared type 5 register, only the characters
                                                // at the listed indexes are kept: data "0A1B" with
                                                // indexes [2, 3] gives "1B", which is 27, and the
                                                // enum entry with value "27" supplies the name.
                                                if (bean.getShare()) {
                                                    char[] chars = hexValue.toString().toCharArray();
                                                    StringBuilder builder = new StringBuilder();
                                                    for (int i : bean.getIndex()) {
                                                        builder.append(chars[i]);
                                                    }
                                                    hexValue = builder;
                                                }
                                                int data = Integer.parseInt(hexValue.toString(), 16);
                                                String value = data + "";
                                                List<RegisterBean.EnumValue> enumValues = bean.getEnumValues();
                                                boolean isHave = false;
                                                // Every enum entry whose value matches adds a row,
                                                // and UNKNOW is added only when none matches.
                                                for (RegisterBean.EnumValue enumValue : enumValues) {
                                                    if (enumValue.getValue().equals(value)) {
                                                        isHave = true;
                                                        presenter.onAddScanData(mCurrentId, enumValue.getName());
                                                    }
                                                }
                                                if (!isHave) {
                                                    presenter.onAddScanData(mCurrentId, UNKNOW);
                                                }
                                            } else {
                                                // Other register types carry text: the hex is turned
                                                // into bytes and then into a string, without the
                                                // padding of the fixed-width field.
                                                byte[] result = CommApi.hexStrToByteArray1(hexValue.toString());
                                                String unit = AppUtils.onChangeString(result).trim();
                                                presenter.onAddScanData(mCurrentId, unit);
                                            }
                                        } else {
                                            // A register with an empty type, or an empty data
                                            // field, is shown as UNKNOW.
                                            presenter.onAddScanData(mCurrentId, UNKNOW);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A parse or index error shows this id as unknown. The next poll below
                            // is still scheduled because it sits outside the try.
                            e.printStackTrace();
                            presenter.onAddScanData(mCurrentId, UNKNOW);
                        }
                        // While the scan runs, the presenter is asked again with the current id
                        // after 500 ms; the answer lands in getCurrentModbusId, which either sends
                        // the next scan command or ends the scan.
                        if (scaning) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        presenter.getCurrentModbusId(mCurrentId);
                                    }
                                }, 500);
                        }
                    }
                } else if (!Arrays.equals(command, LinKitProtocol.getSaveCommand())) {//如果之前Save了就不要发了
                    // Type 27 is a status result; type 16 with an ok reply leads to an MQTT status
                    // query; type 0 is the full config parsed into Analysis; type 17 is MQTT
                    // status; type 6 is server info.
                    if (27 == type) {
                        presenter.handleStatusResult(getMainActivity(),responseData, false);
                    } else if (LinKitProtocol.isOkResponse(responseData)) {// ok message handle
                        if (16 == type) {
                            //查询mqtt状态
                            presenter.sendTestMqttStatus(getMainActivity());
                        }
                    } else if (type == 0){
                        Analysis.getInstance().analysisAll(responseData, true);
                        cancelTips();
                        showWaitInfo(false);
                    }else if (17 == type) {
                        presenter.handleMqttStatusResult(getMainActivity(),responseData, list,bean,isStart);
                        isStart = false;
                    }else if (type == 6) {
                        Analysis.getInstance().analysisServerInfo(responseData);
                    }
                }
            }
        }

        @Override
        public void receiveModbus(byte[] command, byte[] responseData) {

        }

        // Each timeout removes the head command from the host queue. For types 9 and 29, if the
        // screen is visible, the id is shown as NULL and polling goes on, so one silent device
        // does not stall the scan.
        @Override
        public void commandTimeOut(byte[] command, String errorContent) {
            getMainActivity().popCommand();
            int commandType = LinKitProtocol.getAgentCommandType(command);
            if (9 == commandType || 29 == commandType) {
                if (isSupportVisible()) {
                    presenter.onAddScanData(mCurrentId, NULL);
                    if (scaning) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        presenter.getCurrentModbusId(mCurrentId);
                                    }
                                }, 500);
                    }
                }

            }
        }
    };


    /**
     * Only the appearance changes here; a stopped scan also resets ID so that the next scan starts
     * fresh.
     */
    private void onScanHandle() {
        if (scaning) {
            scanTV.setBackgroundResource(R.drawable.bg_congif_flex_scan_stop);
            scanTV.setText(getString(R.string.fgmain_stop_scan));
            scanTV.setTextColor(ContextCompat.getColor(onContext(), R.color.orange));
            scanResultTV.setVisibility(View.INVISIBLE);
        } else {
            ID = "-1";
            scanTV.setBackgroundResource(R.drawable.bg_congif_flex_scan);
            scanTV.setText(getString(R.string.fgmain_scan_daisy_chain));
            scanTV.setTextColor(ContextCompat.getColor(onContext(), R.color.black));
            scanResultTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pending polls are removed before the presenter is detached, so none can run after it is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        presenter.cancleRequest();
        presenter.detachView();
    }

    /**
     * isScan is not used; the loop starts from whatever mCurrentId holds.
     */
    @Override
    public void onScan(boolean isScan) {
        presenter.getCurrentModbusId(mCurrentId);//开始扫描
    }

    /**
     * A false flag means no id is left. If the placeholder is still the last row, nothing answered
     * and the no-inverter dialog shows; otherwise the scan finishes normally.
     */
    @Override
    public void getCurrentModbusId(boolean isHaveModbusId, int ModbusId) {
        scaning = isHaveModbusId;//当isHaveModbusId=false的时候说明扫描完成了
        mCurrentId = ModbusId;

        if (scaning) {
            presenter.sendScanCommand(getMainActivity(), mCurrentId,mCacheRegisterMap,true);//发送扫描命令
        } else {
            if (list.get(list.size()-1).getName().equals("ID999")){
                onNotModbusId();
            }else {
                onScanDone();
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * The presenter hands back the register map it built for the id just sent, which the type 29
     * handler then reads.
     */
    @Override
    public void sendScanCommand(HashMap<Integer, RegisterBean> mCacheRegisterMap) {
        this.mCacheRegisterMap = mCacheRegisterMap;
    }

    /**
     * The presenter turns the id and value into a bean, and that bean comes back through
     * onAddScanBean.
     */
    @Override
    public void onAddScanData(Integer ModbusId, String result) {
        presenter.onAddScanBean(ModbusId, result);//添加扫描数据
    }

    /**
     * Appends one scan result to the visible list and to scanList, then scrolls to the end.
     */
    @Override
    public void onAddScanBean(NewConfigFlexGatewayIndexBean bean) {
        // With only the placeholder held, the first real result replaces it in both lists.
        if (scanList.size() == 1 && scanList.get(0).getName().equals("ID999")) {
            list.remove(list.size()-1);
            scanList.remove(0);
        }
        // A bean with an empty name only stops the last row's animation; it is still added to
        // scanList.
        if (TextUtils.isEmpty(bean.getName())) {
            list.get(list.size()-1).setIndexScan(false);//停止动画
        } else {
            bean.setIndexScan(true);
            list.add(bean);
        }
        scanList.add(bean);
        adapter.notifyDataSetChanged();
        indexRecyclerView.smoothScrollToPosition(list.size());
    }

    /**
     * Acts on the link status. In the first pass it builds the content list and starts the server
     * test; after that it only updates the rows.
     */
    @Override
    public void onCheckStatus(LinkStatusBean bean) {
        this.bean = bean;
        // Re-runs the test while the link reports LINKING and fewer than 30 retries have been
        // made.
        if (bean.getSta().contains("LINKING") &&linkingRetryTimes < LINKING_RETRY_MAX_TIMES ) {
            linkingRetryTimes++;
            presenter.onStartTest(getMainActivity());
        }else if (bean.getSta().contains("LINK_OF") || linkingRetryTimes >= LINKING_RETRY_MAX_TIMES){
            if (isStart){
                presenter.onContentList(mAnalysis.getInfoList(),"Disconnected from LAN");
                connectStatus = "Disconnected from LAN";
                presenter.onTestConnection(getMainActivity());
            }else {
                presenter.onNewShowStatus(list,bean,"Disconnected from LAN",false);
                connectStatus = "Disconnected from LAN";
                cancelTips();
            }
        }else if (bean.getSta().contains("LINK_ON")){
            if (isStart) {
                presenter.onContentList(mAnalysis.getInfoList(), "Ready for test");
                connectStatus = "Ready for test";
                onNextSuccess();
                presenter.onTestConnection(getMainActivity());
            } else {
                presenter.onTestConnection(getMainActivity());
                cancelTips();
            }
        }else {
            // Any other status is retried and adds to the same counter, so it also counts toward
            // the cap.
            linkingRetryTimes++;
            presenter.onStartTest(getMainActivity());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the row list with the one from the test result and scrolls to its last row.
     */
    @Override
    public void onTestSuccess(ArrayList<NewConfigFlexGatewayIndexBean> list) {
        this.list = list;
        adapter.setList(list);
        adapter.notifyDataSetChanged();
        indexRecyclerView.smoothScrollToPosition(list.size());
    }

    /**
     * CommApi adds the command to the pending batch under its key; the batch is sent from
     * showSaveDialog.
     */
    @Override
    public void onAddCommand(String command, String commandKey) {
        CommApi.addToSendConfigs(mToSendConfigs, command, commandKey);
    }

    @Override
    public void onCheckScanList(ArrayList<ScanDaisyChainBean> scanList) {
        start(new NewScanDaisyChainFragment().newInstance(scanList));
    }

    /**
     * Clears the scan flag. The result button is shown again only when scanList holds entries,
     * which overrides the VISIBLE set by onScanHandle.
     */
    @Override
    public void onScanDone() {
        scaning = false;
        onScanHandle();
        scanResultTV.setVisibility(scanList.size()>0?View.VISIBLE:View.GONE);
    }

    /**
     * Passes the log bean to SendEditLogActivity under the APP_PROJECT key, then closes the host
     * activity.
     */
    @Override
    public void onEditHandleLog(SendHandleLogBean bean) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(Constants.Companion.getAPP_PROJECT(),bean);
        Intent intent = new Intent(onContext(),SendEditLogActivity.class);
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
    public void onNextFail() {
        isServerConnect = false;
        nextTV.setTextColor(ContextCompat.getColor(onContext(), R.color.green));
    }

    /**
     * The user-disconnect flag is set before disconnecting, then a refresh event with code 3 is
     * posted and the host closes.
     */
    @Override
    public void onLinkitQuit() {
        RxBus.get().post(new EventGatewayRefresh(3));
        getMainActivity().setDisconnectByUser(true);
        getMainActivity().disconnect();
        getActivity().finish();
    }

    /**
     * Requests the full device config with one retry; the type 0 response refills Analysis.
     */
    private void sendGetAll() {
        LinkitCommand command = new LinkitCommand();
        command.setRetryTimes(1);
        byte[] bytes = LinKitProtocol.getMgetAllCommand();
        command.setBody(bytes);
        getMainActivity().sendCommand(command);
    }

    /**
     * Returns null when the host activity does not implement Connecter; showSaveDialog checks for
     * this before sending.
     */
    private Connecter getMainActivity() {
        if (getActivity() instanceof Connecter) {
            return (Connecter) getActivity();
        }
        return null;
    }

    /**
     * 用新命令替换待发送列表中相同key的命令
     *
     * @param bus the bus
     */
    @Subscribe
    public void onEventMainThread(NewConfigFlexGatewayCommandEventBus bus) {
        // Removes the first queued command whose second space-separated word equals the event key,
        // then puts the new command at the front of the queue.
        for (int i = 0; i < mToSendConfigs.size(); i++) {
            byte[] dataContent = LinKitProtocol.getDataContent(mToSendConfigs.get(i));
            try {
                if (new String(dataContent, "utf-8").split(" ")[1].equals(bus.getCommandKey())) {
                    mToSendConfigs.remove(i);
                    break;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        mToSendConfigs.add(0, bus.getCommand());
    }

    @Override
    public void onContentConnectStatus(String connectStatus) {
        this.connectStatus = connectStatus;
    }

    /**
     * Ends a scan that found no inverter: removes the placeholder row and clears scanList, or else
     * stops the last row's animation, then resets the button.
     */
    @Override
    public void onNotModbusId() {
        scaning = false;
        showTipsByDialog(getString(R.string.no_inverter),null);
        if (list.get(list.size()-1).getName().equals("ID999")){
            list.remove(list.size()-1);//删除最后一个
            scanList.clear();
        }else {
            list.get(list.size()-1).setIndexScan(false);
        }
        onScanHandle();
        adapter.notifyDataSetChanged();
    }

    /**
     * 逆变器列表
     *
     * @param bean the bean
     */
    @Subscribe
    public void onEventMainThread(EditMoudbusRangeEventBus bean) {
        // The presenter merges the edited Modbus range into the rows shown.
        presenter.onAddMoudbus(list,bean.getEditList());
    }

    /**
     * 修改逆变器波特率
     *
     * @param flexGatewayInventerList the flex gateway inventer list
     */
    @Subscribe
    public void onEventMainThread(EditInverterBaudRateEventBus flexGatewayInventerList) {
        // The presenter writes the chosen baud rate into the rows shown.
        presenter.onAddRate(list,flexGatewayInventerList.getValue());
    }

    /**
     * DHCP IP改变 修改列表
     *
     * @param bean 消息bean类
     */
    @Subscribe
    public void onEventMainThread(EditDHCPEventBus bean) {
        // The presenter updates the rows shown with the new DHCP or IP data.
        presenter.onAddDHCP(list,bean.getBean());
    }

    /**
     * Sends "key value" as a set command, then stores the value's words under ser0 line whatever
     * the key is: "9600 8 N 1" is stored as [9600, 8, N, 1].
     */
    @Subscribe
    public void onEventMainThread(ConfigFlexSendCommandEventBus bean) {
        byte[] bytes = LinKitProtocol.getSetCommand(bean.getKey() + " " + bean.getValue());
        LinkitCommand command = new LinkitCommand(bytes);
        getMainActivity().sendCommand(command);
        Analysis.getInstance().setKeyValues("ser0","line",new ArrayList<String>(Arrays.asList(bean.getValue().split(" "))));
    }

    /**
     * Sends a save command and then a reset command, as two separate commands in that order.
     */
    @Subscribe
    public void onEventMainThread(RebootLinkEventBus bean) {
        //保存配置
        byte[] saveCommand = LinKitProtocol.getSaveCommand();
        getMainActivity().sendCommand(new LinkitCommand(saveCommand));
        //reset设备
        byte[] resetCommand = LinKitProtocol.getResetCommand();
        getMainActivity().sendCommand(new LinkitCommand(resetCommand));
    }

    /**
     * Sends a factory reset command and then a reset command, in that order.
     */
    @Subscribe
    public void onEventMainThread(ResetLinkEventBus bean) {
        //恢复出厂设置

        byte[] factoryCommand = LinKitProtocol.getFactoryCommand();
        getMainActivity().sendCommand(new LinkitCommand(factoryCommand));
        //reset设备
        byte[] resetCommand = LinKitProtocol.getResetCommand();
        getMainActivity().sendCommand(new LinkitCommand(resetCommand));
    }

    /**
     * 修改之后刷一下界面
     *
     * @param bean the bean
     */
    @Subscribe
    public void onEventMainThread(NewConfigurationSettingEventBus bean) {
       // Re-reads the full config so the screen shows the changes.
       sendGetAll();
    }

    /**
     * Request 2001 returns from the Wi-Fi settings opened by the send-log dialog. If a network is
     * up, the presenter builds the log from the MAC, Model and SN values, the connection text and
     * the rows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001){
            if (CommonUtil.isNetworkConnected(onContext())){
                presenter.onEditHandleLog(mAnalysis.getInfoList().get("MAC"),
                        mAnalysis.getInfoList().get("Model"),
                        connectStatus,
                        mAnalysis.getInfoList().get("SN"),
                        list);
            }
        }
    }

    /**
     * Returning true consumes the back key, so leaving always goes through the presenter's quit
     * path.
     */
    @Override
    public boolean onBackPressedSupport() {
        presenter.onLinkitQuit();
        return true;
    }
}
