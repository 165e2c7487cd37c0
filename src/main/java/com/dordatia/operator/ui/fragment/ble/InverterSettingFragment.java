/*
 * Shows an inverter's Modbus registers over a BLE link on three pager tabs and lets the user read
 * and write them. On view creation it requests the gateway protocol. The reply, handled in
 * receiveInterface, fills mProtocolBeans and loads register groups from ProtocolRepository.
 * refreshRvList then builds the pages, and refreshRegistersData queues one read per contiguous
 * span of readable registers. Read replies are matched back to mCommandList by rebuilding each
 * command's bytes, decoded per register type and pushed into the current page's adapter; taps on
 * writable rows open an edit, enum or time dialog whose result writeRegister encodes and sends.
 */
package com.dordatia.operator.ui.fragment.ble;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.dordatia.operator.R;
import com.dordatia.operator.adapter.RegisterExpandListAdapter;
import com.dordatia.operator.adapter.RegisterViewPagerAdapter;
import com.dordatia.operator.bean.LcdLessRegisterConfig;
import com.dordatia.operator.bean.ble.BleCommand;
import com.dordatia.operator.bean.ble.BleProtocolBean;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.bean.protocol.RegisterGroup;
import com.dordatia.operator.mvp.data.BleConnecter;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.ListChooseDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.NewEditDialog;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.bleanalysis.BleProtocol;
import com.dordatia.operator.util.bleutils.BleReceiveInterface;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 1.info 信息
 * 2.app 操作
 * 3.setting 设置
 */

public class InverterSettingFragment extends BaseSupportFragment implements ExpandableListView.OnChildClickListener {

    @BindView(R.id.toolbar)
    MyToolBar mToolBar;

    /**
     * Tab buttons for pages 0, 1 and 2; selectTag and the three click handlers keep exactly one of
     * them selected.
     */
    @BindView(R.id.info_button)
    MyTextView mInfoButton;
    @BindView(R.id.app_button)
    MyTextView mAppButton;
    @BindView(R.id.setting_button)
    MyTextView mSettingButton;

    @BindView(R.id.viewPager)
    ViewPager mViewPager;

    /**
     * Created on the first refreshRvList call and reused afterwards; it supplies the root view of
     * each page to refreshListByViewPagerPosition.
     */
    private RegisterViewPagerAdapter mViewPagerAdapter;

    /**
     * Register groups from the protocol cache, shared by all three page adapters and searched by
     * onChildClick for linkage registers. It stays null until the cache lookup succeeds, and page
     * filling is skipped while it is null or empty.
     */
    private List<RegisterGroup> mRegisterGroupBeans;

    /**
     * One adapter per page, each created the first time its page is filled; getCurrentAdapter
     * picks among them by the pager's current item, so it yields null for a page not yet filled.
     */
    private RegisterExpandListAdapter mInfoAdapter;
    private RegisterExpandListAdapter mAppAdapter;
    private RegisterExpandListAdapter mSettingAdapter;


    /**
     * Parsed gateway protocol reply; getIdL().get(0).getS() of element 0 is the first argument of
     * every read and write command, so those calls need this reply to have been parsed.
     */
    private List<BleProtocolBean> mProtocolBeans;


    public static InverterSettingFragment newInstance() {
        return new InverterSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inverter_setting_g3, container, false);
        // Binds the @BindView fields and @OnClick handlers to this view, which initToolBar relies
        // on in onViewCreated.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolBar();
        // Starts the load chain: the reply arrives in receiveInterface, which loads the registers
        // and triggers the first read, and the loading shown here is cancelled there or in
        // commandTimeOut.
        sendGetProtocolCommand();
    }

    /**
     * Linkage-register values keyed by the dependent register's id, stored as a decimal string;
     * once an entry exists, tapping that register opens the edit dialog directly without another
     * read.
     */
    private Map<String,String> ratioDependValue = new HashMap<>();

    /**
     * 读取倍率失败时，按数据类型的取值范围重置后显示输入框
     */
    private void showRatioErrorDialog(final RegisterBean bean) {
        // Each existing range is replaced by the full raw range of the register's width, so the
        // count of ranges is kept while their bounds are reset; types other than "1" and "2" keep
        // their ranges.
        switch (bean.getType()) {
            //无符号数值范围
            case "1":
                List<RegisterBean.Range> unsignedRanges = new ArrayList<>();
                for (RegisterBean.Range r : bean.getValueRange()) {
                    RegisterBean.Range newRange = new RegisterBean.Range();
                    newRange.setMinValue(0.0F);
                    // Size counts bytes here: size 2 gives 2^16 - 1 = 65535, stored as a float.
                    newRange.setMaxValue((float) (Math.pow(2, bean.getSize() * 8) - 1));
                    unsignedRanges.add(newRange);
                }
                bean.setValueRange(unsignedRanges);
                break;
            //有符号数值范围
            case "2":
                List<RegisterBean.Range> ranges = new ArrayList<>();
                for (RegisterBean.Range r : bean.getValueRange()) {
                    RegisterBean.Range newRange = new RegisterBean.Range();
                    // Two's-complement bounds: size 2 gives -32768 to 32767.
                    newRange.setMinValue(-(float) (Math.pow(2, bean.getSize() * 8 - 1)));
                    newRange.setMaxValue((float) (Math.pow(2, bean.getSize() * 8 - 1) - 1));
                    ranges.add(newRange);
                }
                bean.setValueRange(ranges);
                break;
            default:
                break;
        }
        // The dialog then checks input divided by offset against these raw bounds.
        showEditDialog(bean);
    }


    private void getAppRegisterSetting(String deviceCode) {
        // The local protocol cache is tried first; the cloud path runs only when it has no config
        // or an empty group list.
        if (!getApptRegisterSettingFromLocal(deviceCode)) {
            getAppRegisterFromCloud(deviceCode);
        }
    }

    /**
     * 根据协议编号从缓存获取寄存器集合
     * @param deviceCode deviceCode
     * @return 是否获取成功
     */
    private boolean getApptRegisterSettingFromLocal(String deviceCode) {
        // Keyed by the protocol id taken from the gateway reply.
        LcdLessRegisterConfig config = ProtocolRepository.INSTANCE.takeProtocolContent(deviceCode);
        if (config == null) {
            return false;
        }
        List<RegisterGroup> mRegisterGroupBeans = config.getList();
        if (mRegisterGroupBeans != null && mRegisterGroupBeans.size() != 0) {
            this.mRegisterGroupBeans = mRegisterGroupBeans;
            // Called from the BLE receive callback, so view work is posted to the UI thread;
            // refreshRvList must run first because it creates the adapter that
            // refreshRegistersData reads.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshRvList();
                    refreshRegistersData();
                }
            });
            return true;
        } else {
            return false;
        }

    }

    private void getAppRegisterFromCloud(String modelName) {
    }

    private void sendGetProtocolCommand() {

        showLoading(getString(R.string.get_protocol_data));
        // Replies and timeouts for this request are recognized by comparing against the same
        // getGatewayProtocol bytes.
        BleCommand command = new BleCommand(BleProtocol.getGatewayProtocol());
        getMainActivity().sendCommand(command);
    }

    private BleConnecter getMainActivity() {
        // The host activity must implement BleConnecter, otherwise the cast throws
        // ClassCastException; a detached fragment yields null.
        return (BleConnecter) getActivity();
    }

    /**
     * Inflates three identical expandable list pages, one per tab, and fills only the page
     * currently shown.
     */
    private void refreshRvList() {
        List<View> mViewList = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View view1 = inflater.inflate(R.layout.expandable_list_view, null);
        View view2 = inflater.inflate(R.layout.expandable_list_view,null);
        View view3 = inflater.inflate(R.layout.expandable_list_view,null);

        mViewList.add(view1);
        mViewList.add(view2);
        mViewList.add(view3);

        if (mViewPagerAdapter == null) {
            mViewPagerAdapter = new RegisterViewPagerAdapter(mViewList);
            mViewPager.setAdapter(mViewPagerAdapter);
        }


        // A page switch builds or refreshes that page's adapter before reading registers, because
        // refreshRegistersData reads from getCurrentAdapter.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                refreshListByViewPagerPosition(position);
                selectTag(position);
                refreshRegistersData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Other pages get their adapters when first selected.
        int position = mViewPager.getCurrentItem();

        refreshListByViewPagerPosition(position);
        selectTag(position);


    }

    /**
     * Positions outside 0..2 leave the buttons unchanged.
     */
    private void selectTag(int position) {
        if (position == 0) {
            mInfoButton.setSelected(true);
            mAppButton.setSelected(false);
            mSettingButton.setSelected(false);

        } else if (position == 1) {
            mInfoButton.setSelected(false);
            mAppButton.setSelected(true);
            mSettingButton.setSelected(false);

        } else if (position == 2) {
            mInfoButton.setSelected(false);
            mAppButton.setSelected(false);
            mSettingButton.setSelected(true);
        }
    }

    /**
     * Until groups are loaded the page keeps whatever it shows, since nothing below runs.
     */
    private void refreshListByViewPagerPosition(int position) {
        if (mRegisterGroupBeans == null || mRegisterGroupBeans.size()==0) {
            return;
        }
        View tagViewRoot = mViewPagerAdapter.getPageRootView(position);
        ExpandableListView expandableListView = tagViewRoot.findViewById(R.id.expand_list_view);
        expandableListView.setEmptyView(tagViewRoot.findViewById(R.id.empty_view));
        // Each case creates its adapter once and expands every group that has children, and later
        // calls only push the current group list into it; all three adapters share
        // mRegisterGroupBeans and differ only in the third constructor argument.
        switch (position) {
            case 0:
                if (mInfoAdapter == null) {
                    mInfoAdapter = new RegisterExpandListAdapter(getActivity(), mRegisterGroupBeans, 5);
                    expandableListView.setAdapter(mInfoAdapter);
                    int groupCount = mInfoAdapter.getGroupCount();
                    for (int i = 0; i < groupCount; i++) {
                        if (mInfoAdapter.getChildrenCount(i) > 0) {
                            expandableListView.expandGroup(i);
                        }
                    }
                } else {
                    mInfoAdapter.notifyDataSetChanged(mRegisterGroupBeans);
                }
                break;
            case 1:
                if (mAppAdapter == null) {
                    mAppAdapter = new RegisterExpandListAdapter(getActivity(), mRegisterGroupBeans, 4);
                    expandableListView.setAdapter(mAppAdapter);
                    int groupCount = mAppAdapter.getGroupCount();
                    for (int i = 0; i < groupCount; i++) {
                        if (mAppAdapter.getChildrenCount(i) > 0) {
                            expandableListView.expandGroup(i);
                        }
                    }
                } else {
                    mAppAdapter.notifyDataSetChanged(mRegisterGroupBeans);
                }
                break;
            case 2:
                if (mSettingAdapter == null) {
                    mSettingAdapter = new RegisterExpandListAdapter(getActivity(), mRegisterGroupBeans, 3);
                    expandableListView.setAdapter(mSettingAdapter);
                    int groupCount = mSettingAdapter.getGroupCount();
                    for (int i = 0; i < groupCount; i++) {
                        if (mSettingAdapter.getChildrenCount(i) > 0) {
                            expandableListView.expandGroup(i);

                        }
                    }
                } else {
                    mSettingAdapter.notifyDataSetChanged(mRegisterGroupBeans);
                }
                break;
        }
        // onChildClick uses the pager position to find which adapter the tapped row belongs to.
        expandableListView.setOnChildClickListener(this);
    }


    private void initToolBar() {
        mToolBar.setTvCenter(getString(R.string.common_inverterSet));
        mToolBar.setLeftBackIcon();
        mToolBar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop();
            }
        });

        // The refresh icon re-reads the current page only when its adapter exists, because
        // refreshRegistersData dereferences it.
        mToolBar.setRightIcon(getString(R.string.fa_repeat));
        mToolBar.getTvRightIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCurrentAdapter() != null) {
                    refreshRegistersData();
                }
            }
        });
    }

    /**
     * ViewPager fires onPageSelected when the item actually changes, which also re-reads that
     * page's registers.
     */
    @OnClick(R.id.info_button)
    public void showinfoFragment() {
        mInfoButton.setSelected(true);
        mAppButton.setSelected(false);
        mSettingButton.setSelected(false);
        mViewPager.setCurrentItem(0);
    }

    @OnClick(R.id.app_button)
    public void showAppOperatorFragment() {
        mInfoButton.setSelected(false);
        mAppButton.setSelected(true);
        mSettingButton.setSelected(false);
        mViewPager.setCurrentItem(1);

    }

    @OnClick(R.id.setting_button)
    public void showSettingFragment() {

        mInfoButton.setSelected(false);
        mAppButton.setSelected(false);
        mSettingButton.setSelected(true);
        mViewPager.setCurrentItem(2);

    }


    /**
     * Registered only while the fragment is visible. Each reply arrives with the command bytes it
     * answers, and the handler tells cases apart by those bytes: the gateway protocol request,
     * data-type 7 replies shown as write outcomes, the pending linkage read and the page's span
     * reads. Any parse or decoding exception is caught and printed, so a malformed reply leaves
     * the page as it was.
     */
    BleReceiveInterface receiveInterface = new BleReceiveInterface() {
        @Override
        public void receiveFromBle(byte[] cmd, byte[] response) {
            byte dataType = BleProtocol.getDataType(cmd);
            try {
                byte[] data = BleProtocol.getDataContent(response);
                // The payload is UTF-8 text: a JSON array for the protocol reply, a JSON object
                // with a "v" hex string for reads.
                String result = new String(data, "utf-8");
                if (Arrays.equals(cmd, BleProtocol.getGatewayProtocol())) {
                    cancelTips();
                    Gson gson = new GsonBuilder().create();
                    // Only the first protocol bean is used, both for the register lookup below and
                    // for every later command.
                    mProtocolBeans = gson.fromJson(result, new TypeToken<List<BleProtocolBean>>() {
                    }.getType());

                    getAppRegisterSetting(mProtocolBeans.get(0).getpId());

                } else {
                    if (dataType == 7) {
                        // On a successful write the whole current page is re-read so the new value
                        // shows.
                        if (BleProtocol.isSuccessResponse(result)) {
                            showTipsByDialog("Write Success", null);

                            refreshRegistersData();
                        } else {
                            showTipsByDialog("Write Fail", null);
                        }
                    } else if(dataType==6) {
                        // A type-6 reply is first checked against the pending linkage read; if it
                        // matches, it only scales the tapped register's ranges and opens its
                        // dialog, returning before any page values are touched.
                        if (ratioSendBean!=null) {
                            RegisterBean bean = ratioSendBean;
                            if(Arrays.equals(cmd,ratioSendBytes)) {
                                // A failed linkage read falls back to the full raw-range dialog.
                                if (!BleProtocol.isSuccessResponse(result)) {
                                    showRatioErrorDialog(bean);
                                    return;
                                }  else {
                                    // A reply with no "v" field is ignored.
                                    JsonObject jsonObject = (JsonObject) new JsonParser().parse(result);
                                    JsonElement j = jsonObject.get("v");
                                    if (j == null) {
                                        return;
                                    }
                                    String value = j.getAsString();
                                    int v = CommApi.getIntByHexstr(value);
                                    // Unsigned registers parse the hex as plain base 16 and signed
                                    // ones go through CommApi.getIntByHexstr; the switch is on the
                                    // tapped register's type, and other types keep the value
                                    // computed just above.
                                    switch (bean.getType()) {
                                        case "1":
                                            v = Integer.valueOf(value,16);
                                            break;
                                        case "2":
                                            v = CommApi.getIntByHexstr(value);
                                            break;
                                    }
                                    // Example: ratio 10 turns range 0..100 into 0..1000, which the
                                    // edit dialog then checks input divided by offset against.
                                    toRatioRangeRegisterBean(bean,v);
                                    showEditDialog(bean);
                                    // Cached so the next tap skips the read; the ranges stay
                                    // scaled because they were changed on the bean itself.
                                    ratioDependValue.put(bean.getId(),""+v);
                                    return;
                                }
                            }
                        }
                        // Each span read is matched by rebuilding its command with the same
                        // arguments refreshRegistersData used; a reply matching no span changes no
                        // value but still reaches the adapter refresh below.
                        for (int i = 0; i < mCommandList.size(); i++) {
                            CommandBean item = mCommandList.get(i);
                            byte[] sendCmd = BleProtocol.getReadModbusRegister(mProtocolBeans.get(0).getIdL().get(0).getS(), item.startAddress, item.getRegisterCount(), 3);
                            if (Arrays.equals(sendCmd, cmd)) {
                                // The loading dialog closes on the reply to the last queued span.
                                if (i == mCommandList.size() - 1) {
                                    cancelTips();
                                }
                                // Collects registers of this span's group whose start address lies
                                // in [start, start + count); start 100 and count 3 take addresses
                                // 100, 101 and 102. Their order in the template list sets where
                                // each one's characters are read from the hex string.
                                List<RegisterBean> temps = new ArrayList<>();
                                for (int j = 0; j < getCurrentAdapter().getGroupCount(); j++) {
                                    RegisterGroup g = (RegisterGroup) getCurrentAdapter().getGroup(j);
                                    if (item.getGroupId().equals(g.getId())) {
                                        for (RegisterBean r : g.getTemplateList()) {
                                            if (item.getStartAddress() <= r.getStartAddr() && r.getStartAddr() < item.getStartAddress() + item.getRegisterCount()) {
                                                temps.add(r);
                                            }
                                        }
                                    }
                                }
                                JsonObject jsonObject = (JsonObject) new JsonParser().parse(result);
                                JsonElement j = jsonObject.get("v");
                                if (j == null) {
                                    return;
                                }
                                String value = j.getAsString();
                                // k is the character offset into the hex string; each register
                                // takes size/2*4 characters, four per 16-bit register, so size 4
                                // takes 8 characters.
                                int k = 0;
                                for (int m = 0; m < temps.size(); m++) {
                                    RegisterBean temp = temps.get(m);
                                    String v = value.substring(k, k + temp.getSize() / 2 * 4);
                                    int typeInt = Integer.valueOf(temp.getType());
                                    switch (temp.getType()) {
                                        case "1":
                                            // Example: hex "00FA" is 250; offset 0.1 gives 25.0,
                                            // and unit "V" makes "25.0V". Multiplying BigDecimals
                                            // built from the decimal strings keeps the product
                                            // exact before it is turned back into a float.
                                            long ii = Long.parseLong(v, 16);
                                            double offset = temp.getOffset();

                                            // Zero skips scaling and shows "0" rather than "0.0".
                                            if (ii != 0) {
                                                BigDecimal d1 = new BigDecimal(Float.toString(ii));
                                                BigDecimal d2 = new BigDecimal(Double.toString(offset));
                                                v = String.valueOf(d1.multiply(d2).floatValue());
                                            } else {
                                                v = String.valueOf(ii);
                                            }
                                            String uint = temp.getUnits();
                                            // A unit is appended unless it is empty or "N/A".
                                            if (!TextUtils.isEmpty(uint) && !"N/A".equals(uint.trim())) {
                                                v += uint;
                                            }
                                            break;
                                        case "2":
                                            // Signed values are decoded by CommApi.getIntByHexstr;
                                            // scaling and unit then follow the unsigned case.
                                            int signedValue = CommApi.getIntByHexstr(v);
                                            double signedOffset = temp.getOffset();

                                            if (signedValue != 0) {
                                                BigDecimal d1 = new BigDecimal(Float.toString(signedValue));
                                                BigDecimal d2 = new BigDecimal(Double.toString(signedOffset));
                                                v = String.valueOf(d1.multiply(d2).floatValue());
                                            } else {
                                                v = String.valueOf(signedValue);
                                            }
                                            String signedUnit = temp.getUnits();
                                            if (!TextUtils.isEmpty(signedUnit) && !"N/A".equals(signedUnit.trim())) {
                                                v += signedUnit;
                                            }
                                            break;
                                        // Type "3" shows the raw hex substring unchanged.
                                        case "3":
                                            //保留原始十六进制字符串
                                            break;
                                        case "5":
                                            // The raw value as a decimal string is replaced by the
                                            // name of the enum entry whose value equals it; hex
                                            // "0002" with an entry of value "2" and name "On"
                                            // shows "On", and with no match the decimal number is
                                            // shown.
                                            String decimal = String.valueOf(Long.parseLong(v, 16));
                                            if (temp.getEnumValues() != null && temp.getEnumValues().size() != 0) {
                                                boolean isContainValue = false;
                                                for (RegisterBean.EnumValue enumV : temp.getEnumValues()) {
                                                    String enumValue = enumV.getValue();
                                                    String name = enumV.getName();
                                                    if (enumValue != null) {
                                                        if (enumValue.equals(decimal)) {
                                                            decimal = name;
                                                            isContainValue = true;

                                                        }
                                                    }
                                                }
                                                if (isContainValue) {
                                                    v = decimal;
                                                }
                                            }
                                            break;
                                        case "7":
                                            // Hex pairs become bytes, which are read as text with
                                            // the platform default charset.
                                            v = new String(CommApi.hexStrtoBytes(v));
                                            break;
                                        // The time is read from offset k of the "v" string. The
                                        // year takes 4 hex characters and
                                        // month, day, hour, minute and second take 2 each. Parts
                                        // are not zero-padded, so month 3 shows as "3".
                                        case "9":
                                            //时间取自当前寄存器的数据
                                            int year = Integer.valueOf(value.substring(k, k + 4), 16);
                                            int month = Integer.valueOf(value.substring(k + 4, k + 6), 16);
                                            int day = Integer.valueOf(value.substring(k + 6, k + 8), 16);
                                            int hour = Integer.valueOf(value.substring(k + 8, k + 10), 16);
                                            int minute = Integer.valueOf(value.substring(k + 10, k + 12), 16);
                                            int second = Integer.valueOf(value.substring(k + 12, k + 14), 16);
                                            // k then advances by size/2*4, the register's own
                                            // width, not by the 14 characters read here.
                                            v = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
                                            break;
                                        default:
                                            // Unknown types display an empty string.
                                            v = "";
                                            break;
                                    }
                                    // Stored under the register name; onChildClick reads it back
                                    // the same way to preselect an enum entry.
                                    getCurrentAdapter().setValue(temp.getName(), v);
                                    //下一个读取数据开始位置
                                    k = k + temp.getSize() / 2 * 4;
                                }
                            }
                        }
                        // Runs after every type-6 reply that is not the linkage read, whether a
                        // span matched or not.
                        getCurrentAdapter().notifyDataSetChanged();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void commandTimeOut(byte[] cmd, String gateWayId) {
            byte dataType = BleProtocol.getDataType(cmd);
            // A protocol timeout leaves mProtocolBeans unset, so no register can be read or
            // written until the request succeeds on a later attempt.
            if (Arrays.equals(cmd, BleProtocol.getGatewayProtocol())) {
                showTipsByDialog("Get protocol data fail,please retry", null);
            } else {
                // Write timeouts only show a message; a linkage read timeout falls back to the
                // raw-range dialog, the same as a failed reply.
                if (dataType == 7) {
                    showTipsByDialog("Write fail", null);
                }else if (ratioSendBean!=null) {
                    RegisterBean bean = ratioSendBean;
                    if (Arrays.equals(cmd,ratioSendBytes)) {
                        showRatioErrorDialog(bean);
                    }
                }
                // The queue stops at a timed-out read, so any page read's timeout ends the loading.
                for (CommandBean c : mCommandList) {
                    if (Arrays.equals(cmd, BleProtocol.getReadModbusRegister(mProtocolBeans.get(0).getIdL().get(0).getS(), c.getStartAddress(), c.getRegisterCount(), 3))) {
                        cancelTips();
                        break;
                    }
                }
            }
        }
    };

    /**
     * 缩放寄存器的值范围
     * @param bean 寄存器
     * @param ratio 倍率
     */
    private void toRatioRangeRegisterBean(RegisterBean bean,float ratio) {

        // Ranges are scaled in place on the bean's own Range objects; a null range list is left
        // alone.
        if(bean.getValueRange()!=null) {
            for (RegisterBean.Range r : bean.getValueRange()) {
                r.setMinValue(r.getMinValue()*ratio);
                r.setMaxValue(r.getMaxValue()*ratio);
            }
        }

    }


    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        // The listener is added when the fragment becomes visible and removed when it is hidden,
        // so replies that arrive while hidden are not handled here.
        if (getMainActivity() != null) {
            getMainActivity().removeReceiveListener(receiveInterface);
        }
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (getMainActivity() != null) {
            getMainActivity().addReceiveListener(receiveInterface);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        RegisterBean bean = null;
        RegisterExpandListAdapter adapter = null;
        // The tapped row is looked up in the adapter of the current page.
        switch (mViewPager.getCurrentItem()) {
            case 0:
                adapter = mInfoAdapter;
                bean = (RegisterBean) mInfoAdapter.getChild(groupPosition, childPosition);
                break;
            case 1:
                adapter = mAppAdapter;
                bean = (RegisterBean) mAppAdapter.getChild(groupPosition, childPosition);
                break;
            case 2:
                adapter = mSettingAdapter;
                bean = (RegisterBean) mSettingAdapter.getChild(groupPosition, childPosition);
                break;
        }

        // Only registers whose rw contains "w" react; read-only rows do nothing.
        if (bean != null && bean.getRw().contains("w")) {
            //判断有无枚举值
            if (bean.getEnumValues() == null || bean.getEnumValues().size() == 0) { //无枚举值

                // Range type 1 makes the valid range a multiple of another register's value, named
                // by getRegisterId; the first tap reads that register, and the dialog opens from
                // its reply.
                if (bean.getRangeType()==1) {
                    //联动寄存器使用倍率
                    String linkageId = bean.getRegisterId();
                    // With nothing cached, the linkage register is searched across all groups by
                    // id and read with its own function code: readOne when it spans a single
                    // 16-bit register, readMultiple otherwise. If no register has that id, the tap
                    // does nothing.
                    if (TextUtils.isEmpty(ratioDependValue.get(bean.getId()))) {
                        for (RegisterGroup g : mRegisterGroupBeans) {
                            for (RegisterBean r : g.getTemplateList()) {
                                if (r.getId().equals(linkageId)) {
                                    int startAddr = r.getStartAddr();
                                    int commandType = Integer.valueOf(r.getSize() / 2 == 1 ? r.getReadOne() : r.getReadMultiple());
                                    byte[] cmd = BleProtocol.getReadModbusRegister(mProtocolBeans.get(0).getIdL().get(0).getS(), startAddr, r.getSize() / 2, commandType);
                                    // Kept so receiveInterface and commandTimeOut can recognize
                                    // the linkage reply by its exact bytes.
                                    ratioSendBean = bean;
                                    ratioSendBytes = cmd;
                                    BleCommand command = new BleCommand(cmd);
                                    getMainActivity().sendCommand(command);
                                    return false;
                                }
                            }
                        }
                    } else {
                        showEditDialog(bean);
                    }
                } else if (bean.getType().equals("9")) {
                    showTimePickerView(bean);
                } else {
                    showEditDialog(bean);
                }

            } else {   //有枚举值
                //先获取枚举值对应的数据
                //显示同时高亮当前选中的数据
                List<RegisterBean.EnumValue> enumValues = bean.getEnumValues();
                List<String> names = new ArrayList<>();
                List<String> values = new ArrayList<>();
                int choosePos = -1;
                for (int i = 0; i < enumValues.size(); i++) {
                    RegisterBean.EnumValue enumValue = enumValues.get(i);
                    String name = enumValue.getName();
                    String value = enumValue.getValue();
                    names.add(name);
                    values.add(value);

                    // The row's displayed text is compared with each enum name to preselect it;
                    // choosePos stays -1 when nothing matches, for example before the first read.
                    String currentV = adapter.getValue(bean.getName());
                    if (!TextUtils.isEmpty(currentV)) {
                        if (currentV.equals(name)) {
                            choosePos = i;
                        }
                    }

                }
                ListChooseDialog dialog = new ListChooseDialog(getActivity());
                dialog.setTitle(bean.getName());
                dialog.setCanceledOnTouchOutside(false);
                dialog.setItems(names, choosePos);
                RegisterBean finalBean = bean;
                dialog.setMyOnSelectedListener(new ListChooseDialog.MyOnSelectedListener() {
                    @Override
                    public void onSelected(int position) {
                        // Writes the enum entry's value string, which writeRegister parses as an
                        // integer for type "5".
                        writeRegister(finalBean, values.get(position));
                    }
                });
                dialog.show();

            }
        }
        return false;
    }

    private RegisterBean ratioSendBean;
    private byte[] ratioSendBytes;

    private void showEditDialog(RegisterBean bean) {
        NewEditDialog dialog = new NewEditDialog(getActivity());
        dialog.setTitle(bean.getName());
        dialog.setUnit(bean.getUnits());
        dialog.setOnOkClickListener(new NewEditDialog.OkOnClickListener() {
            @Override
            public void onOkClick() {
                // Empty input is rejected before any parsing.
                if (TextUtils.isEmpty(dialog.getContentInfo())) {
                    showTipsByDialog("empty input", null);
                    return;
                }
                String type = bean.getType();
                // Numeric types divide the entry by offset and accept it if it falls in any range,
                // bounds inclusive: offset 0.1, range 0..2000 and input 150 give 1500, which
                // passes. With no ranges at all, any number is accepted.
                if (type.equals("1") || type.equals("2")) {
                    double value;
                    try {
                        value = Double.valueOf(dialog.getContentInfo());
                        value = value / bean.getOffset();
                    } catch (java.lang.NumberFormatException e) {

                        showTipsByDialog("Invalid input", null);
                        return;
                    }
                    boolean hasContain = bean.getValueRange() == null;
                    if (bean.getValueRange() != null) {
                        for (RegisterBean.Range r : bean.getValueRange()) {
                            double min = r.getMinValue();
                            double max = r.getMaxValue();
                            if (value >= min && value <= max) {
                                hasContain = true;
                            }
                        }
                    }
                    if (!hasContain) {
                        showTipsByDialog(getString(R.string.string_please_input_correct_number), null);
                        return;
                    }
                }

                // Other types go to writeRegister with the raw text, which encodes only types "1",
                // "2", "5" and "9".
                writeRegister(bean, dialog.getContentInfo());

            }

            @Override
            public void onCancelClick() {

            }
        });
        // The hint lists each range in display units, raw bound times offset, separated by two
        // spaces; range 0..2000 with offset 0.1 shows "0.0~200.0".
        String hintRange = "";

        if (bean.getValueRange() != null) {
            for (RegisterBean.Range r : bean.getValueRange()) {
                double min = r.getMinValue();
                double max = r.getMaxValue();
                min = min * bean.getOffset();
                max = max * bean.getOffset();

                String item = "";
                item = TextUtils.isEmpty(item) ? item + min : item + min;
                item = item + "~" + max;
                if (!TextUtils.isEmpty(item)) {
                    hintRange = hintRange + "  " + item;
                }
            }
        }
        hintRange = hintRange.trim();
        dialog.setHint(hintRange);
        dialog.showMyDialog();
    }

    private void showTimePickerView(RegisterBean bean) {

        // The picked date is formatted as year, month, day, hour, minute and second joined by
        // dashes, which CommApi.formatHexTimeNum turns into the value to send.
        TimePickerBuilder builder = new TimePickerBuilder(getActivity(), (Date date, View v) -> {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            writeRegister(bean, sdf.format(date));

        });
        // All six flags are true, so the picker shows all six fields.
        builder.setType(new boolean[]{true, true, true, true, true, true}).setSubmitText(getString(R.string.common_ok)).setCancelText(getString(R.string.common_cancel)).setLabel(getString(R.string.common_year), getString(R.string.common_month), getString(R.string.unit_day), getString(R.string.unit_hour), getString(R.string.unit_minute), getString(R.string.unit_seconds)).setTitleText(bean.getName()).setOutSideCancelable(true)
                .build().show();
    }


    private void writeRegister(RegisterBean bean, String value) {
        // Function code: writeOne when size/2 is 1 (size 2 or 3 under integer division),
        // writeMultiple otherwise.
        int nativeType = bean.getSize() / 2 == 1 ? Integer.valueOf(bean.getWriteOne()) : Integer.valueOf(bean.getWriteMultiple());
        String sendValue = "";
        switch (bean.getType()) {
            case "1":
            case "2":
                try {
                    // The text is checked as a number first, so a bad entry shows a message
                    // instead of throwing.
                    Double.parseDouble(value);
                } catch (java.lang.NumberFormatException e) {
                    showTipsByDialog(getString(R.string.only_support_number), null);
                    return;
                }
                float floatV = Float.valueOf(value);
                BigDecimal d1 = new BigDecimal(Float.toString(floatV));
                BigDecimal d2 = new BigDecimal(Double.toString(bean.getOffset()));
                // Divides by offset and truncates toward zero: 25.07 with offset 0.1 gives 250.7,
                // then 250, encoded over size/2 registers.
                sendValue = CommApi.getHexFromInt(d1.divide(d2, 0, RoundingMode.DOWN).intValue(), bean.getSize() / 2);
                break;
            case "3":
                break;
            case "4":
                break;
            case "5":
                // Enum writes send the entry's value as an integer.
                sendValue = CommApi.getHexFromInt(Integer.valueOf(value), bean.getSize() / 2);
                break;
            case "7":
                break;
            case "9":
                sendValue = CommApi.formatHexTimeNum(value);
                break;
            default:
                break;
        }

        // Types without an encoding leave sendValue empty and are reported as failed without
        // sending anything.
        if (TextUtils.isEmpty(sendValue)) {
            showTipsByDialog("Write Fail", null);
            return;
        }
        // A success reply, handled in receiveInterface, re-reads the current page so the written
        // value shows.
        BleCommand command = new BleCommand(BleProtocol.getWriteModbusRegister(mProtocolBeans.get(0).getIdL().get(0).getS(), bean.getStartAddr(), bean.getSize() / 2, sendValue, nativeType));
        getMainActivity().sendCommand(command);
    }

    /**
     * Null when the pager is on a page whose adapter has not been built yet.
     */
    private RegisterExpandListAdapter getCurrentAdapter() {
        RegisterExpandListAdapter adapter = null;
        switch (mViewPager.getCurrentItem()) {
            case 0:
                adapter = mInfoAdapter;
                break;
            case 1:
                adapter = mAppAdapter;
                break;
            case 2:
                adapter = mSettingAdapter;
                break;
        }
        return adapter;
    }

    @Override
    public boolean onBackPressedSupport() {
        return super.onBackPressedSupport();
    }

    /**
     * Rebuilt by each refreshRegistersData call; the receive and timeout handlers match replies
     * against it, so a reply to a command from an earlier refresh counts only if the same span is
     * still listed.
     */
    List<CommandBean> mCommandList = new ArrayList<>();

    /**
     * One contiguous span of readable registers within one group: start address, number of 16-bit
     * registers and group id. These are used both to build the read command and to map its reply
     * back to registers.
     */
    public static class CommandBean {
        private int startAddress;
        private int registerCount;
        private BleCommand command;
        private String groupId;

        public int getStartAddress() {
            return startAddress;
        }

        public void setStartAddress(int startAddress) {
            this.startAddress = startAddress;
        }

        public int getRegisterCount() {
            return registerCount;
        }

        public void setRegisterCount(int registerCount) {
            this.registerCount = registerCount;
        }

        public BleCommand getCommand() {
            return command;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setCommand(BleCommand command) {
            this.command = command;
        }
    }

    /**
     * read registers data
     * contiguous readable registers of a group are read with one command
     */
    private void refreshRegistersData() {
        // Needs the current page's adapter; callers build it first.
        mCommandList.clear();
        RegisterExpandListAdapter adapter = getCurrentAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            RegisterGroup groupBean = (RegisterGroup) adapter.getGroup(i);
            List<RegisterBean> registerBeans = groupBean.getTemplateList();
            if (registerBeans == null || registerBeans.size() == 0) {
                continue;
            }
            // startPos and registerNum hold the previous readable register's address and width, so
            // startPos + registerNum is the address a contiguous next register must have; starting
            // at -1 and 0 forces a new span for the first one. Registers at 100 (size 2), 101
            // (size 4) and 104 (size 2) give a span at 100 with count 3 and one at 104 with count
            // 1.
            int startPos = -1;
            int registerNum = 0;
            int registerCount = 0;
            for (int j = 0; j < registerBeans.size(); j++) {
                RegisterBean item = registerBeans.get(j);
                // Skipped registers leave startPos unchanged, so contiguity is judged against the
                // last readable register.
                boolean isNeedUploadValue = item.getRw().contains("r");
                if (!isNeedUploadValue) {
                    continue;
                }
                int startAddr = item.getStartAddr();
                if((startPos + registerNum)!=startAddr) {
                    //不连续，新建一条命令
                    CommandBean commandBean = new CommandBean();
                    commandBean.setStartAddress(startAddr);
                    commandBean.setGroupId(groupBean.getId());
                    mCommandList.add(commandBean);
                    registerCount = 0;
                }

                startPos = startAddr;
                registerNum = item.getSize()/2;
                registerCount+=item.getSize()/2;
                // The running count is written to the newest span after each register, so it is
                // final once the group ends.
                mCommandList.get(mCommandList.size()-1).setRegisterCount(registerCount);
            }
        }

        for (int i = 0; i < mCommandList.size(); i++) {
            CommandBean commandBean = mCommandList.get(i);
            int startAddr = commandBean.getStartAddress();
            // Every span uses function code 3 here, and both reply handlers rebuild the command
            // with 3 to match it.
            BleCommand command = new BleCommand(BleProtocol.getReadModbusRegister(mProtocolBeans.get(0).getIdL().get(0).getS(), startAddr, commandBean.getRegisterCount(), 3));
            command.setRetryTimes(2);
            getMainActivity().sendCommand(command);
        }
        // Loading shows only when something was queued; the reply to the last span or a span
        // timeout closes it.
        if (mCommandList.size() != 0) {
            showLoading(getString(R.string.common_loading));
        }

    }
}
