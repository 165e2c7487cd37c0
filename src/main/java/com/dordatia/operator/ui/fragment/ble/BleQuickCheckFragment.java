/*
 * Builds a quick-check screen over BLE that shows gateway details and a few inverter readings in a
 * two-group expandable list. onViewCreated fills the row lists and the gateway rows from cached
 * gateway status. It then either asks the gateway for its protocol number or uses one already
 * cached. With a protocol number it loads a register template locally, keeps only the registers
 * whose app tag matches RegisterTag, and sends one Modbus read per register. receiveInterface is
 * registered only while the fragment is visible. It matches each reply to the command that
 * produced it, decodes the hex value by register type, writes it into the matching row and
 * refreshes the adapter. The row lists, mQuickRegister, modbusId and the static
 * WifiGatewayFragment.MOD_SF are shared across these steps. Clicks on the Model and Running Status
 * rows splice their sub-rows into or out of the inverter group.
 */
package com.dordatia.operator.ui.fragment.ble;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.operator.R;
import com.dordatia.operator.adapter.LevitateHeaderExpandAdapter;
import com.dordatia.operator.bean.KeyEntry;
import com.dordatia.operator.bean.LcdLessRegisterConfig;
import com.dordatia.operator.bean.ble.BleCommand;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.bean.protocol.RegisterGroup;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.mvp.data.BleConnecter;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.LevitateHeaderExpandListView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.bleanalysis.BleAnalysis;
import com.dordatia.operator.util.bleanalysis.BleModbusAnalysis;
import com.dordatia.operator.util.bleanalysis.BleProtocol;
import com.dordatia.operator.util.bleutils.BleReceiveInterface;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * getMainActivity casts the host activity to BleConnecter, so this fragment may only be attached
 * to an activity that implements it.
 */
public class BleQuickCheckFragment extends BaseSupportFragment {

    @BindView(R.id.toolbar)
    MyToolBar myToolBar;
    @BindView(R.id.expand_list_view)
    LevitateHeaderExpandListView mRvList;

    /**
     * Rows of the first adapter group; each row's key comes from gatewayKeys by index, and
     * refreshGatewayData finds rows by that key rather than by display text.
     */
    private List<KeyEntry> mGateway = new ArrayList<>();
    /**
     * Rows of the second adapter group; the Model and Running Status rows have arrows, and their
     * sub-rows are inserted directly into this list when expanded.
     */
    private List<KeyEntry> mInverter = new ArrayList<>();
    /**
     * Sub-rows shown under Model while it is expanded; they start as "- -" until a matching
     * register reply arrives.
     */
    private List<KeyEntry> mModelList = new ArrayList<>();
    /**
     * Sub-rows shown under Running Status while it is expanded; they are filled by replies even
     * while collapsed, so they show current values when opened.
     */
    private List<KeyEntry> mRunningStatus = new ArrayList<>();
    LevitateHeaderExpandAdapter mAdapter;
    /**
     * The pId of the first entry in the gateway's protocol number list, used as the key for the
     * local register template.
     */
    private String protocolNumber;
    /**
     * Stays null until a local template loads, and is replaced on each load; its order sets the
     * order of the reads and decides which reply closes the loading tip.
     */
    private List<RegisterBean> mQuickRegister;
    public static final String SN = "sn";
    /**
     * The Modbus slave address placed in every read command. It is switched to 200 when MOD_SF is
     * 1 and is never set back within this instance, so replies are matched with the same address
     * the reads used.
     */
    private int modbusId = 0x01;
    /**
     * Index i is paired with the i-th string of R.array.quick_check_gateway in initShowItem, so
     * that resource array must not be longer than this one.
     */
    private String[] gatewayKeys = new String[]{
            "Gateway", "SN", "Model", "Name", "Firmware"
    };

    /**
     * Index 0 is the row that receives the inverter status; indexes 1 and 2 are the expandable
     * Model and Running Status rows.
     */
    private String[] inverterKeys = new String[]{
            "Inverter", "Model", "Running Status"
    };

    /**
     * Index 0 takes the inverter SN, 1 the combined main and slave firmware text, and 2 the grid
     * code.
     */
    private String[] modelKeys = new String[]{
            "SN", "Firmware", "GridCode"
    };

    /**
     * Index 0 takes Pac in kW, 1 today's yield in kWh, 2 the runtime in days, and 3 the power
     * factor.
     */
    private String[] runningKeys = new String[]{
            "Pac(kW)", "Today(kWh)", "Runtime(Day)", "PF"
    };
    /**
     * Stores sn under SN and title under "TITLE". The title later fills the gateway Name row; if
     * it is null, the gateway's advertised name is used instead.
     */
    public static BleQuickCheckFragment getInstance(String title, String sn) {
        BleQuickCheckFragment quickCheckFragment = new BleQuickCheckFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SN, sn);
        bundle.putString("TITLE", title);
        quickCheckFragment.setArguments(bundle);
        return quickCheckFragment;
    }

    public BleQuickCheckFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.blequcikcheck_fragment, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolBar();
        initView();
        // This must run after initView because it notifies mAdapter. It shows the cached gateway
        // status until a fresh status reply reposts it.
        refreshGatewayData();

        // A missing or empty cached protocol list means the protocol number must be requested
        // first; otherwise the register reads can start at once.
        if(BleModbusAnalysis.getInstance().getProtocolNumber()==null||BleModbusAnalysis.getInstance().getProtocolNumber().size()==0){
            sendGetGatewayInfo();
        }else{
            this.protocolNumber = BleModbusAnalysis.getInstance().getProtocolNumber().get(0).getpId();
            getAppRegisterSetting(protocolNumber);
        }

    }

    /**
     * Tries the local template first and falls to the cloud path only when the local one is
     * missing or has no groups.
     */
    private void getAppRegisterSetting(String protocolNumber) {
        if (getAppRegisterSettingFromLocal(protocolNumber)) {
        } else {
            getAppRegisterFromCloud(protocolNumber);
        }
    }

    /**
     * Returns false only when there is no stored config or its group list is null or empty. It
     * returns true and starts the reads even if no register matched a tag. Groups with a null
     * template list are skipped.
     */
    private boolean getAppRegisterSettingFromLocal(String protocol) {
        LcdLessRegisterConfig lcdLessRegisterConfig = ProtocolRepository.INSTANCE.takeProtocolContent(protocol);
        if (lcdLessRegisterConfig == null) {
            return false;
        }
        List<RegisterGroup> registerGroupList = lcdLessRegisterConfig.getList();
        if (registerGroupList == null || registerGroupList.size() == 0) {
            return false;
        } else {
            mQuickRegister = new ArrayList<>();
            for (RegisterGroup registerGroup : registerGroupList) {
                List<RegisterBean> templateList = registerGroup.getTemplateList();
                if (templateList == null) continue;
                for (RegisterBean bean : templateList) {
                    // The tag values are all distinct, so a register is added at most once.
                    for (RegisterTag quick : RegisterTag.values()) {
                        if (quick.getValue().equals(bean.getAppFieldTagName())) {
                            mQuickRegister.add(bean);
                        }
                    }
                }
            }
            refreshRegistersData();
        }
        return true;
    }

    /**
     * The loading tip is shown before the null check. When mQuickRegister is null, no reads are
     * sent and the tip stays up until something else cancels it.
     */
    private void refreshRegistersData() {
        showLoading(getString(R.string.common_reading_inv_data));
        if (mQuickRegister == null) {
            return;
        }
        // When the template offers today's yield both in Wh and in kWh, the kWh register is
        // dropped so only one read fills the Today row. The Wh reply is later divided by 1000.
        RegisterBean haoNengBean = null;
        RegisterBean jingNengBean = null;
        for(RegisterBean registerBean : mQuickRegister){
            if(registerBean.getAppFieldTagName().equals(RegisterTag.INV_ETODAYWH.getValue())){
                haoNengBean =registerBean;
            }
            if(registerBean.getAppFieldTagName().equals(RegisterTag.INV_ETODAYKWH.getValue())){
                jingNengBean = registerBean;
            }
        }
        if(haoNengBean!=null&&jingNengBean!=null){
            // This removes the register from the shared list itself, so later refreshes from the
            // toolbar also skip it.
            mQuickRegister.remove(jingNengBean);
        }
        // If the cached status has no modSf, or its value is not an int, MOD_SF keeps whatever
        // static value it already had.
        JsonObject jsonObject = new JsonParser().parse(BleAnalysis.getInstance().getGatewayStatusInfoStr()).getAsJsonObject();
        if (jsonObject == null|| !jsonObject.has("modSf")) {
             //nothing to do
        } else {
            try {
                WifiGatewayFragment.MOD_SF = jsonObject.get("modSf").getAsInt();
            }catch (Exception e){

            }
        }
        if(WifiGatewayFragment.MOD_SF ==1){
            modbusId = 200;
        }
        for (RegisterBean registerBean : mQuickRegister) {

            // Half of getSize() is passed as the register count. A count of 1 uses the single-read
            // code from getReadOne and any other count uses getReadMultiple; for example, size 4
            // gives 2 registers with the multiple-read code.
            byte[] command = BleProtocol.getReadModbusRegister(modbusId,registerBean.getStartAddr(), registerBean.getSize() / 2,
                    registerBean.getSize()/2==1?registerBean.getReadOne():registerBean.getReadMultiple());
            BleCommand bleCommand = new BleCommand(command);
            bleCommand.setRetryTimes(2);
            getMainActivity().sendCommand(bleCommand);

        }
    }

    /**
     * With no network it shows a tip and returns; otherwise it only shows the loading tip.
     */
    private void getAppRegisterFromCloud(String protocol) {
        if (!CommonUtil.isNetworkConnected(getActivity())) {
            showTipsByDialog("Please Connect Internet", null);
            return;
        }
        showLoading();
    }

    /**
     * The rows must be filled before the adapter is built, because it receives both lists. Only
     * groups that have children are expanded at the end.
     */
    private void initView() {
        initShowItem();
        mAdapter = new LevitateHeaderExpandAdapter(getActivity(), mGateway, mInverter);
        mAdapter.setListView(mRvList);
        mRvList.setAdapter(mAdapter);
        mRvList.setHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.quick_check_item_g3, mRvList, false));

        mRvList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Row views with no KeyEntry tag are passed back as unhandled clicks.
                KeyEntry keyEntry = (KeyEntry) v.getTag();
                if (keyEntry == null) {
                    return false;
                }
                // This toggles the Model sub-rows. If all of mModelList is already in the inverter
                // group, they are removed and the arrow is reset; otherwise they are inserted
                // right after the Model row. An empty mModelList always counts as contained, so it
                // takes the collapse branch.
                if (groupPosition == 1 && keyEntry.isShowArrow() && inverterKeys[1].equals(keyEntry.getKey())) {
                    if (mInverter.containsAll(mModelList)) {
                        mInverter.removeAll(mModelList);
                        for (int i = 0; i < mInverter.size(); i++) {
                            KeyEntry key = mInverter.get(i);
                            if (inverterKeys[1].equals(key.getKey())) {
                                key.setExpand(false);
                            }
                        }
                        mAdapter.notifyDataSetChanged(mGateway, mInverter);
                        return true;
                    }
                    for (int i = 0; i < mInverter.size(); i++) {
                        KeyEntry key = mInverter.get(i);
                        if (inverterKeys[1].equals(key.getKey())) {
                            // The loop keeps running over the grown list. The inserted rows have
                            // the keys SN, Firmware and GridCode and never match "Model", so they
                            // are inserted only once.
                            mInverter.addAll(i + 1, mModelList);
                            key.setExpand(true);
                            mAdapter.notifyDataSetChanged(mGateway, mInverter);
                        }
                    }
                } else if (groupPosition == 1 && keyEntry.isShowArrow() && inverterKeys[2].equals(keyEntry.getKey())) {
                    if (mInverter.containsAll(mRunningStatus)) {
                        mInverter.removeAll(mRunningStatus);
                        for (int i = 0; i < mInverter.size(); i++) {
                            KeyEntry key = mInverter.get(i);
                            if (inverterKeys[2].equals(key.getKey())) {
                                key.setExpand(false);
                            }
                        }
                        mAdapter.notifyDataSetChanged(mGateway, mInverter);
                        return true;
                    }
                    for (int i = 0; i < mInverter.size(); i++) {
                        KeyEntry key = mInverter.get(i);
                        if (inverterKeys[2].equals(key.getKey())) {
                            mInverter.addAll(i + 1, mRunningStatus);
                            key.setExpand(true);
                            mAdapter.notifyDataSetChanged(mGateway, mInverter);
                        }
                    }
                }

                return true;
            }
        });
        // Group clicks are always consumed, so the groups expanded below stay expanded.
        mRvList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // consume the click so groups are not collapsed
                return true;
            }
        });
        int groupCount = mAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            if (mAdapter.getChildrenCount(i) > 0) {
                mRvList.expandGroup(i);
            }
        }
    }

    /**
     * Fills the gateway rows by key from the cached gateway status. The Gateway row shows online
     * in green when getMqSta() is 1 and offline in red for any other value. The Firmware row is
     * prefixed with "App ".
     */
    private void refreshGatewayData() {
        for (KeyEntry key : mGateway) {
            if (gatewayKeys[0].equals(key.getKey())) {
                if( BleAnalysis.getInstance().getGatewayStatusInfo().getMqSta()==1){
                    key.setValue(getString(R.string.common_online));
                    key.setValueColor(R.color.green);
                }else {
                    key.setValue(getString(R.string.sitelist_offline));
                    key.setValueColor(R.color.red);
                }
                continue;
            }
            if (gatewayKeys[1].equals(key.getKey())) {
                key.setValue(BleAnalysis.getInstance().getGatewayStatusInfo().getSn());
                continue;
            }
            if (gatewayKeys[2].equals(key.getKey())) {
                key.setValue(BleAnalysis.getInstance().getGatewayStatusInfo().getMdl());
                continue;
            }
            if (gatewayKeys[3].equals(key.getKey())) {
                // Bundle.getString with a default returns the advertised name when TITLE is
                // missing or was stored as null.
                key.setValue(getArguments().getString("TITLE",BleAnalysis.getInstance().getGatewayStatusInfo().getAdv()));
                continue;
            }
            if (gatewayKeys[4].equals(key.getKey())) {
                key.setValue("App "+BleAnalysis.getInstance().getGatewayStatusInfo().getFwVer());
            }

        }
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Pairs each display string with the key at the same index and adds to the field lists without
     * clearing them first. Gateway and inverter rows start with an empty value, and only the
     * inverter rows get arrows.
     */
    private void initShowItem() {
        String[] stringArray = getActivity().getResources().getStringArray(R.array.quick_check_gateway);
        String[] inverter = getActivity().getResources().getStringArray(R.array.quick_check_inverter);
        String[] inverterModels = getActivity().getResources().getStringArray(R.array.quick_check_inverter_model);
        String[] inverterStatus = getActivity().getResources().getStringArray(R.array.quick_check_inverter_status);
        for (int i = 0; i < stringArray.length; i++) {
            mGateway.add(new KeyEntry(gatewayKeys[i], stringArray[i], "", R.color.gray_a0));
        }
        for (int i = 0; i < inverter.length; i++) {
            KeyEntry keyEntry = new KeyEntry(inverterKeys[i], inverter[i], "", R.color.gray_a0);
            keyEntry.setShowArrow(true);
            mInverter.add(keyEntry);
        }
        for (int i = 0; i < inverterModels.length; i++) {
            KeyEntry keyEntry = new KeyEntry(modelKeys[i], inverterModels[i], "- -", R.color.gray_a0);
            mModelList.add(keyEntry);
        }

        for (int i = 0; i < inverterStatus.length; i++) {
            // Running-status rows use the constructor without a colour, unlike the other three
            // lists.
            KeyEntry keyEntry = new KeyEntry(runningKeys[i], inverterStatus[i], "- -");
            mRunningStatus.add(keyEntry);
        }
    }

    /**
     * Back pops this fragment. The right icon asks the gateway for its status again, and the
     * protocol number if still unknown, then re-sends every register read with the current
     * mQuickRegister.
     */
    private void initToolBar() {

        myToolBar.setLeftText(getString(R.string.common_back));
        myToolBar.getTvCenterIcon().setText(R.string.quick_check);
        myToolBar.setRightIcon(getString(R.string.fa_repeat));
        myToolBar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        myToolBar.getTvRightIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGetGatewayInfo();
                refreshRegistersData();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Replies are handled only while the fragment is visible; anything that arrives while it is
     * hidden is never applied to these rows.
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        getMainActivity().addReceiveListener(receiveInterface);
    }

    /**
     * This always requests gateway status, whose reply refreshes the gateway rows through
     * receiveInterface.
     */
    private void sendGetGatewayInfo() {
        showLoading();
        BleCommand bleCommand = new BleCommand(BleProtocol.getGatewayStatusInfo(),
                getUuid());
        getMainActivity().sendCommand(bleCommand);
        // The protocol number is requested when it is null or the list is empty. It is
        // sent once with no retry; on timeout, commandTimeOut shows the no-PID tip and clears the
        // inverter rows.
        if(BleModbusAnalysis.getInstance().getProtocolNumber()==null||BleModbusAnalysis.getInstance().getProtocolNumber().size()==0){
            bleCommand = new BleCommand(BleProtocol.getGatewayProtocol(),
                    getUuid());
            bleCommand.setRetryTimes(0);
            bleCommand.setTimeOut(2000);
            getMainActivity().sendCommand(bleCommand);
        }

    }
    @Override
    public void onSupportInvisible() {
        // Removing the listener here pairs it with the add in onSupportVisible, so the listener is
        // not added twice across visibility changes.
        super.onSupportInvisible();
        getMainActivity().removeReceiveListener(receiveInterface);
        cancelTips();
    }

    private BleConnecter getMainActivity() {
        return (BleConnecter) getActivity();
    }
    @Override
    public boolean onBackPressedSupport() {
        return super.onBackPressedSupport();
    }

    /**
     * Identifies each reply by comparing the sent command bytes with freshly built commands, so
     * the builders must return the same bytes each time. Any exception, such as a bad hex string
     * or a missing row, is caught and printed, and that reply is dropped.
     */
    BleReceiveInterface receiveInterface = new BleReceiveInterface() {
        @Override
        public void receiveFromBle(byte[] command, byte[] receive) {
            byte[] reData = BleProtocol.getDataContent(receive);
            try {
                // The payload is read as UTF-8 text; the protocol and register replies are parsed
                // from it as JSON.
                String string = new String(reData, "utf-8");
                if (Arrays.equals(command, BleProtocol.getGatewayStatusInfo())) {
                    BleAnalysis.getInstance().analysisGatewayStatusInfo(string);
                    // Posting to the decor view runs the row update on the main thread's queue.
                    getActivity().getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshGatewayData();
                        }
                    });

                }else if(Arrays.equals(command, BleProtocol.getGatewayProtocol())){
                    // When the parsed list is non-empty, the tip is cancelled and the template
                    // load runs on the main thread. Otherwise the no-PID tip is shown and the
                    // inverter group is emptied, though mModelList and mRunningStatus are kept.
                    BleModbusAnalysis.getInstance().analysisProtocolNumber(string);
                    if(BleModbusAnalysis.getInstance().getProtocolNumber()!=null&&BleModbusAnalysis.getInstance().getProtocolNumber().size()!=0){
                        cancelTips();
                        getActivity().getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                protocolNumber = BleModbusAnalysis.getInstance().getProtocolNumber().get(0).getpId();
                                getAppRegisterSetting(protocolNumber);
                            }
                        });
                    }else{
                        showTipsWillUserClose(getContext(), getString(R.string.dg_no_pid), R.string.common_ok, R.drawable.ic_login_error_hint,null);
                        mInverter.clear();
                        mAdapter.notifyDataSetChanged(mGateway, mInverter);
                    }
                }else {
                    // Rebuilds each register's read command with the current modbusId to find
                    // which one answered. Only a reply to the last register in the list cancels
                    // the loading tip, whatever order the replies arrive in.
                    for (int i = 0; i < mQuickRegister.size(); i++) {
                        RegisterBean quickRegister = mQuickRegister.get(i);
                        int size = quickRegister.getSize() / 2;
                        byte[] commandBytes = BleProtocol.getReadModbusRegister(modbusId,quickRegister.getStartAddr(), size,
                                size==1?quickRegister.getReadOne():quickRegister.getReadMultiple());
                        if (Arrays.equals(commandBytes, command)) {
                            if (i == mQuickRegister.size() - 1) {
                                cancelTips();
                            }
                            JsonParser jsonParser = new JsonParser();
                            // The reply must be a JSON object whose "v" holds a hex string.
                            // Without "v", the method returns and later registers in the list are
                            // not checked.
                            JsonObject jsonObject = (JsonObject) jsonParser.parse(string);
                            JsonElement v = jsonObject.get("v");
                            if(v==null){
                                return;
                            }
                            String value = v.getAsString();
                            String type = quickRegister.getType();
                            String valueStr = "";
                            long iValue = 0;
                            // Decodes the value by template type. An unknown type leaves valueStr
                            // empty and iValue at 0.
                            switch (type) {
                                // Parses the hex as a long and scales it by the offset through
                                // BigDecimal. For example, "00FA" is 250, and with offset 0.1
                                // gives "25.0". A zero value gives "0" with no scaling.
                                case "1":
                                    iValue = Long.valueOf(value, 16);
                                    double offset = quickRegister.getOffset();
                                    if (0 == iValue) {
                                        valueStr = String.valueOf(iValue);
                                    } else {
                                        BigDecimal b1 = new BigDecimal(Float.toString(iValue));
                                        BigDecimal b2 = new BigDecimal(Double.toString(offset));
                                        valueStr = String.valueOf(b1.multiply(b2).floatValue());
                                    }
                                    break;
                                // Expects at least 14 hex characters: four for the year, then two
                                // each for month, day, hour, minute and second. Each is printed in
                                // decimal without zero padding. A shorter string throws and the
                                // reply is dropped.
                                case "9":
                                    String time = "";
                                    {
                                        String year = value.substring(0, 4);
                                        Integer yl = Integer.valueOf(year, 16);
                                        time += yl + "-";
                                    }
                                    {
                                        String month = value.substring(4, 6);
                                        Integer ml = Integer.valueOf(month, 16);
                                        time += ml + "-";
                                    }
                                    {
                                        String day = value.substring(6, 8);
                                        Integer dl = Integer.valueOf(day, 16);
                                        time += dl + " ";
                                    }
                                    {
                                        String hour = value.substring(8, 10);
                                        Integer hl = Integer.valueOf(hour, 16);
                                        time += hl + ":";
                                    }
                                    {
                                        String minute = value.substring(10, 12);
                                        Integer ml = Integer.valueOf(minute, 16);
                                        time += ml + ":";
                                    }
                                    {
                                        String second = value.substring(12, 14);
                                        Integer ml = Integer.valueOf(second, 16);
                                        time += ml;
                                    }
                                    valueStr = time;
                                    break;
                                // The hex is turned into bytes and read as text with the
                                // platform's default charset.
                                case "7":
                                    byte[] result = CommApi.hexStrtoBytes(value);

                                    valueStr = new String(result);
                                    break;
                                // The raw hex string is shown as it is.
                                case "3":
                                    valueStr = value;
                                    break;
                                // Uses CommApi's hex conversion instead of Long.valueOf, then the
                                // same offset scaling as type 1.
                                case "2":
                                    iValue = CommApi.getIntByHexstr(value);
                                    double offset0 = quickRegister.getOffset();
                                    if (0 == iValue) {
                                        valueStr = String.valueOf(iValue);
                                    } else {
                                        BigDecimal b1 = new BigDecimal(Float.toString(iValue));
                                        BigDecimal b2 = new BigDecimal(Double.toString(offset0));
                                        valueStr = String.valueOf(b1.multiply(b2).floatValue());
                                    }
                                    break;
                                // Compares the decimal form of the hex value with each enum value,
                                // and the last match's name wins. For example, "0003" becomes "3",
                                // which shows the name whose value is "3". With no match, or no
                                // enum list, the raw hex string is shown.
                                case "5":
                                    long parseInt = Integer.parseInt(value, 16);
                                    valueStr = String.valueOf(String.valueOf(parseInt));
                                    if (quickRegister.getEnumValues() != null && quickRegister.getEnumValues().size() != 0) {
                                        boolean isHaveEnum = false;
                                        for (RegisterBean.EnumValue entry : quickRegister.getEnumValues()) {
                                            String key = entry.getValue();
                                            String evalue = entry.getName();
                                            if (key != null && key.equals(valueStr)) {
                                                valueStr = evalue;
                                                isHaveEnum = true;
                                            }
                                        }
                                        if (!isHaveEnum) {
                                            valueStr = value;
                                        }
                                    } else {
                                        valueStr = value;
                                    }
                                    break;
                            }
                            // Routes the decoded value to a row by the register's app tag. Tags
                            // that are not listed here are decoded but shown nowhere.
                            if (quickRegister.getAppFieldTagName().equals(RegisterTag.INV_MODEL.getValue())) {
                                for (KeyEntry key : mInverter) {
                                    if (key.getKey().equals(inverterKeys[1])) {
                                        key.setValue(valueStr);
                                    }
                                }
                            } else if (quickRegister.getAppFieldTagName().equals(RegisterTag.INV_PAC.getValue())) {
                                for (KeyEntry key : mRunningStatus) {
                                    if (key.getKey().equals(runningKeys[0])) {
                                        //显示W为kW
                                        if (quickRegister.getUnits().equals("W")) {
                                            BigDecimal bigDecimal = new BigDecimal(valueStr);
                                            key.setValue(bigDecimal.divide(new BigDecimal("1000")).doubleValue() + "");
                                        } else {
                                            key.setValue(valueStr);
                                        }
                                    }
                                }
                            } else if (quickRegister.getAppFieldTagName().equals(RegisterTag.INV_ETODAYWH.getValue())) {
                                for (KeyEntry key : mRunningStatus) {
                                    if (key.getKey().equals(runningKeys[1])) {
                                        // Uses the raw integer iValue, not the scaled text, so the
                                        // offset is ignored here. For example, 15000 Wh shows as
                                        // "15.0". iValue is non-zero only for types 1 and 2.
                                        BigDecimal bigDecimal = new BigDecimal(Long.toString(iValue));
                                        key.setValue(bigDecimal.divide(new BigDecimal("1000")).doubleValue() + "");
                                    }
                                }
                            } else if (quickRegister.getAppFieldTagName().equals(RegisterTag.INV_ETODAYKWH.getValue())) {
                                for (KeyEntry key : mRunningStatus) {
                                    if (key.getKey().equals(runningKeys[1])) {
                                        key.setValue(valueStr);
                                    }
                                }
                            } else if (quickRegister.getAppFieldTagName().equals(RegisterTag.INV_RUNTIME.getValue())) {
                                for (KeyEntry key : mRunningStatus) {
                                    if (key.getKey().equals(runningKeys[2])) {
                                        // Hours are shown as days, rounded half up. For example,
                                        // 36 hours is 1.5 days and shows as 2.
                                        if (quickRegister.getUnits().equals("Hour")) {
                                            //分割显示Hour为Day
                                            double d = Double.parseDouble(valueStr) / 24;
                                            BigDecimal b = new BigDecimal(d);
                                            key.setValue(Integer.parseInt(b.setScale(0, BigDecimal.ROUND_HALF_UP).toString()) + "");
                                        } else {
                                            key.setValue(valueStr);
                                        }
                                    }
                                }
                            } else if (quickRegister.getAppFieldTagName().equals(RegisterTag.INV_SN.getValue())) {
                                for (KeyEntry key : mModelList) {
                                    if (key.getKey().equals(modelKeys[0])) {
                                        key.setValue(valueStr);
                                    }
                                }
                            } else if (quickRegister.getAppFieldTagName().equals(RegisterTag.INV_PF.getValue())) {
                                for (KeyEntry key : mRunningStatus) {
                                    if (key.getKey().equals(runningKeys[3])) {
                                        key.setValue(valueStr);
                                    }
                                }
                            } else if (quickRegister.getAppFieldTagName().equals(RegisterTag.INV_STATUS.getValue())) {
                                // The raw hex picks the colour, while the decoded text goes into
                                // the first inverter row. If the inverter group was emptied,
                                // get(0) throws and the reply is dropped.
                                int iStatus = Integer.parseInt(value, 16);
                                mInverter.get(0).setValue(valueStr);
                                mInverter.get(0).setValueColor(getStatuColor(iStatus));
                            } else if (quickRegister.getAppFieldTagName().equals(RegisterTag.INV_GRIDCODE.getValue())) {
                                for (KeyEntry key : mModelList) {
                                    if (key.getKey().equals(modelKeys[2])) {
                                        key.setValue(valueStr);
                                    }
                                }
                            } else if (quickRegister.getAppFieldTagName().equals(RegisterTag.INV_MAINVER.getValue())) {
                                // The main and slave versions share the Firmware sub-row as
                                // "main/slave". The main part replaces any text before "/". If the
                                // row holds only a slave part, the main part is put in front of
                                // it. For example, a row holding the slave label followed by 2.0
                                // becomes the main label, 1.0, "/", then that slave text.
                                for (KeyEntry key : mModelList) {
                                    if (key.getKey().equals(modelKeys[1])) {
                                        String keyValue = key.getValue();
                                        if (keyValue == null || TextUtils.isEmpty(keyValue) || "- -".equals(keyValue)) {
                                            key.setValue(getString(R.string.string_main) + " " + valueStr);
                                            continue;
                                        }
                                        String[] split = keyValue.split("/");
                                        if (split.length == 2) {
                                            key.setValue(getString(R.string.string_main) + " " + valueStr + "/" + split[1]);
                                        } else if (split.length == 1) {
                                            if (keyValue.indexOf(getString(R.string.string_main)) != -1) {
                                                key.setValue(getString(R.string.string_main) + " " + valueStr);
                                            } else {
                                                key.setValue(getString(R.string.string_main) + " " + valueStr + "/" + keyValue);
                                            }
                                        }
                                    }
                                }
                            } else if (quickRegister.getAppFieldTagName().equals(RegisterTag.INV_SLAVEVER.getValue())) {
                                // The mirror of the main-version case: the slave part replaces any
                                // text after "/", or is appended after a lone main part.
                                for (KeyEntry key : mModelList) {
                                    if (key.getKey().equals(modelKeys[1])) {
                                        String keyValue = key.getValue();
                                        if (keyValue == null || TextUtils.isEmpty(keyValue) || "- -".equals(keyValue)) {
                                            key.setValue(getString(R.string.string_slave) + " " + valueStr);
                                            continue;
                                        }
                                        String[] split = keyValue.split("/");
                                        if (split.length == 2) {
                                            key.setValue(split[0] + "/" + getString(R.string.string_slave) + " " + valueStr);
                                        } else if (split.length == 1) {
                                            if (keyValue.indexOf(getString(R.string.string_slave)) != -1) {
                                                key.setValue(getString(R.string.string_slave) + " " + valueStr);
                                            } else {
                                                key.setValue(keyValue + "/" + getString(R.string.string_slave) + " " + valueStr);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        mAdapter .notifyDataSetChanged(mGateway, mInverter);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A protocol-number timeout is handled like an empty protocol reply; any other timeout
        // only cancels the loading tip.
        @Override
        public void commandTimeOut(byte[] command, String tips) {
            if(Arrays.equals(command, BleProtocol.getGatewayProtocol())){
                showTipsWillUserClose(getContext(), getString(R.string.dg_no_pid), R.string.common_ok, R.drawable.ic_login_error_hint,null);
                mInverter.clear();
                mAdapter.notifyDataSetChanged(mGateway, mInverter);
            }else {
                cancelTips();
            }
        }

    };

    /**
     * Maps status 3 to green, 9 to orange and 5 to red. Every other value, including unlisted ones
     * through the default label, maps to gray.
     */
    private int getStatuColor(int iStatus) {
        switch (iStatus) {
            default:
            case 1:
            case 2:
            case 4:
            case 6:
            case 7:
                return R.color.gray_a0;
            case 3:
                return R.color.green;
            case 9:
                return R.color.orange;
            case 5:
                return R.color.red;

        }
    }

    /**
     * Each value is compared with RegisterBean.getAppFieldTagName, both to pick which template
     * registers are read and to route each decoded reply to its row.
     */
    private enum RegisterTag {
        INV_MODEL("APP.Model"),
        INV_SN("APP.SN"),
        INV_STATUS("APP.Status"),
        INV_MAINVER("APP.MainCtrlVer"),
        INV_SLAVEVER("APP.SlaveCtrlVer"),
        INV_PAC("APP.Pac"),
        INV_RUNTIME("APP.RunTime"),
        INV_PF("APP.CosPhi"),
        INV_ETODAYKWH("APP.DYield_kWh"),
        INV_ETODAYWH("APP.DYield_Wh"),
        INV_GRIDCODE("APP.GridStandardCode");

        private String value;

        RegisterTag(String fileName) {
            this.value = fileName;
        }

        public String getValue() {
            return value;
        }
    }
}
