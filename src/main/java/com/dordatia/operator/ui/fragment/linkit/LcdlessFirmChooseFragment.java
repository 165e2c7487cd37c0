/*
 * Lets the user pick a firmware package for the DSP, LCD or EXHMI module of a connected inverter
 * and then start the upgrade. Each time the screen becomes visible it registers mReceiver and
 * sends version read commands. mReceiver matches each reply to the command that produced it by
 * comparing the sent bytes, then fills the version views or, for the basic-info reply, loads the
 * local firmware lists for the reported model and preselects a tab. Tab clicks and list clicks
 * keep mSelectedFirmware in step with the adapter's selected row, and startUpgrade checks it
 * against the selected tab before a confirm dialog opens the upgrade fragment. When the host's
 * start type is an LCD or DSP upgrade, a password dialog gates the screen and leaving it
 * disconnects instead of popping.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.dordatia.operator.R;
import com.dordatia.operator.adapter.NewFirmwareUpgradeListAdapter;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.db.dao.FirmwareInfo;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository;
import com.dordatia.operator.mvp.linkit.upgrade.DirectConnectedInverterUpgradeFragment;
import com.dordatia.operator.smart_link.ui.inv.ModelManager;
import com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dc.DcInvFirmwareUpgradeActivityJ;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.OnPasswordInputFinish;
import com.dordatia.operator.ui.widget.PasswordDialog;
import com.dordatia.operator.ui.widget.PasswordView;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.util.InverterUpgrade;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate;
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis;
import com.dordatia.operator.util.modbusanalysis.ModbusBasicInfoBean;
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Relies on the hosting activity implementing Connecter to send commands, deliver replies and
 * supply the start type and upgrade id.
 */
public class LcdlessFirmChooseFragment extends BaseSupportFragment {

    @BindView(R.id.toolbar_top_layout)
    LinearLayout mToolbarTopLayout;
    @BindView(R.id.shadow_view)
    View mShadowView;

    @BindView(R.id.app_ver_tv)
    TextView mAppVerTv;
    @BindView(R.id.dspVerTv)
    TextView mBootVerTv;
    @BindView(R.id.no_firmware_tv)
    MyTextView mNoFirmwareTv;
    @BindView(R.id.start_upgrade_tv)
    MyTextView mStartUpgradeTv;
    @BindView(R.id.firmware_list_view)
    ListView mFirmwareListView;
    @BindView(R.id.dsp_tag_tv)
    MyTextView mDspTagTv;
    @BindView(R.id.lcd_tag_tv)
    MyTextView mLcdTagTv;
    @BindView(R.id.model_info_tv)
    MyTextView mModelInfoTv;
    @BindView(R.id.status_view)
    StatusViewKitkat mStatusView;
    @BindView(R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.app_lcd_boot_tv)
    TextView mAppLcdBootTv;
    @BindView(R.id.app_ver_tag_tv)
    TextView mAppVerTagTv;
    @BindView(R.id.boot_ver_tag_tv)
    TextView mBootVerTagTv;
    @BindView(R.id.exhmi_tv)
    TextView exhmiTv;
    @BindView(R.id.exhmi_tag_tv)
    MyTextView exhmiTagTv;
    @BindView(R.id.exhmiViewGroup)
    Group exhmiViewGroup;

    /**
     * Module keys serve both as FirmwareRepository query keys and as values compared with
     * FirmwareInfo.getModule(), so they must equal the stored module strings.
     */
    public final static String MCU_DSP = "DSP";
    public final static String MCU_LCD = "LCD";
    public final static String MCU_EXHMI = "EXHMI";
    Unbinder unbinder;
    /**
     * Created on the first non-empty list and reused afterwards; later tab switches swap its data
     * through notifyDataSetChanged(list, type).
     */
    private NewFirmwareUpgradeListAdapter mAdapter = null;
    /**
     * Per-module lists, cleared and refilled together by parseLocalFirmwareList so that a repeated
     * basic-info reply does not duplicate entries.
     */
    ArrayList<FirmwareInfo> mDspFirmwareList = new ArrayList<>();
    ArrayList<FirmwareInfo> mLcdFirmwareList = new ArrayList<>();
    ArrayList<FirmwareInfo> mEXHMIirmwareList = new ArrayList<>();
    /**
     * Null when nothing is chosen. It can still hold a firmware of another module after a tab
     * switch, which is why startUpgrade checks the module against the selected tab.
     */
    private FirmwareInfo mSelectedFirmware = null;

    /**
     * Version strings in "AB.CD" form, empty until their reply is parsed; the one matching the
     * selected tab is handed to the upgrade fragment.
     */
    private String mLCDVersion = "";
    private String mDSPVersion = "";
    private String mEXHMIVersion="";
    private TcpReceiveInterface mReceiver = new TcpReceiveInterface() {
        @Override
        public void receiveModbus(byte[] sendCommand, byte[] receiveCommand) {
            // The payload is decoded as UTF-8 into chars because ModbusProtocol parses the
            // register contents as characters rather than raw bytes.
            byte[] dataContent = LinKitProtocol.getDataContent(receiveCommand);
            String str;
            try {
                str = new String(dataContent, "utf-8");
                char[] chars = str.toCharArray();
                // Replies are routed by comparing sendCommand with a freshly built command, so a
                // branch only matches when ModbusProtocol produces identical bytes on each call.
                if (Arrays.equals(sendCommand, ModbusProtocol.getDspVer())) {
                    //解析mcu
                    String mDspVersion = ModbusProtocol.charsArr2String(chars);
                    handleGetDSPVersion(mDspVersion);
                } else if (Arrays.equals(sendCommand, ModbusProtocol.getLcdVersion())) {
                    //解析lcd
                    String mLcdVersion = ModbusProtocol.charsArr2String(chars);
                    handleGetLCDVersion(mLcdVersion);
                } else if(Arrays.equals(sendCommand,getExHMIVersion())){

                    try {
                        // Only the first four characters of the hex result are used: a result
                        // starting "0102" shows "01.02". A shorter result throws, and the previous
                        // text is kept.
                        String versionResult = new LinKitDataHandleDelegate().getResultHexValue(receiveCommand);
                        mEXHMIVersion = versionResult.substring(0, 2) + "."
                                + versionResult.substring(2, 4);
                        exhmiTv.setText(mEXHMIVersion);
                    }catch (Exception e){

                    }
                } else if (Arrays.equals(sendCommand, ModbusProtocol.getBasicInfo())) {
                    //校验basicInfo返回内容
                    //截取数据
                    int messageLen = chars.length - 7 - 2;
                    // A reply of fewer than 9 characters is dropped, and the model view keeps its
                    // current text.
                    if (messageLen < 0) {
                        return;
                    }
                    char[] messageChars = new char[messageLen];
                    System.arraycopy(chars, 7, messageChars, 0, messageLen);
                    // The parsed result is kept on the shared ModbusAnalysis singleton, so it must
                    // be analysed before getModbusBasicInfoBean is read.
                    ModbusAnalysis.getInstance().analyseBaseInfo(messageChars);
                    //获取解析后的bean对象
                    ModbusBasicInfoBean basicInfoBean = ModbusAnalysis.getInstance().getModbusBasicInfoBean();
                    //校验寄存器值里是否有MODEL
                    if (basicInfoBean == null) {
                        mModelInfoTv.setText(getString(R.string.none));
                    } else {
                        String deviceModel = basicInfoBean.getModel();
                        //获取设备型号
                        if (TextUtils.isEmpty(deviceModel)) {
                            mModelInfoTv.setText(getString(R.string.none));
                        } else {
                            mModelInfoTv.setText(deviceModel);
                            // Firmware lists are loaded only when a model is known.
                            // parseLocalFirmwareList rereads the model from the singleton, and
                            // showFirmwareSelectedUI needs those lists filled before it can
                            // preselect a row.
                            parseLocalFirmwareList(MCU_DSP);
                            showFirmwareSelectedUI();
                        }
                    }
                } else if (Arrays.equals(sendCommand, ModbusProtocol.getPassword())) {
                    // Exactly four characters starting at index 7 form the password. A shorter
                    // reply is ignored, so the stored password stays empty and the dialog accepts
                    // only the super password.
                    int messageLen = 4;
                    if (chars.length < 7 + messageLen) {
                        return;
                    }
                    char[] messageChars = new char[messageLen];
                    System.arraycopy(chars, 7, messageChars, 0, messageLen);
                    String result = ModbusProtocol.charsArr2String(messageChars);
                    // The digits are stored as received, so "0123" stays "0123".
                    int password = Integer.parseInt(result, 10);
                    // Stored as a string because the password dialog compares the typed text with
                    // it as a string.
                    ModbusAnalysis.getInstance().getModbusRunningConfig().setMODBUS_PASSWORD(result);
                } else if (Arrays.equals(sendCommand, ModbusProtocol.getHoldingModbusCommand(
                        InverterUpgrade.int2CharacterList(10507, 2), 1))) {

                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void receiveAgent(byte[] sendCommand, byte[] receiveCommand) {

        }

        @Override
        public void commandTimeOut(byte[] sendCommand, String errorMessage) {
            // Only timeouts of the DSP and LCD version reads show a dialog, using the supplied
            // message or a default one. A basic-info timeout just calls popCommand, and other
            // timeouts are not handled here.
            if (Arrays.equals(sendCommand, ModbusProtocol.getDspVer())
                    || Arrays.equals(sendCommand, ModbusProtocol.getLcdVersion())) {
                if(getMainActivity()!=null){
                    if (!TextUtils.isEmpty(errorMessage)) {
                        showTipsByDialog(errorMessage, null);
                    } else {
                        showTipsByDialog("Get Inverter version info failed", null);
                    }
                    getMainActivity().popCommand();
                }
            } else if (Arrays.equals(sendCommand, ModbusProtocol.getBasicInfo())) {
                getMainActivity().popCommand();
            }
        }
    };

    public static LcdlessFirmChooseFragment newInstance() {
        return new LcdlessFirmChooseFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_inverter_firmware_choose, container, false);
        // The Unbinder is kept so that onDestroyView can release the bound views.
        unbinder = ButterKnife.bind(this, layoutView);
        return layoutView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews sends the basic-info command, so that request goes out before the password
        // request below.
        initViews();
        String upgradeType = getMainActivity().getLinkitStartType();
        if ("UPGRADE_LCD_TYPE".equals(upgradeType) ||
                "UPGRADE_DSP_TYPE".equals(upgradeType)) {
            // The password is requested before the dialog appears, so the reply can arrive while
            // the user is typing; the dialog rereads the stored value when input finishes.
            sendGetPassWordCommand();
            showPasswordDialog();
        }

        // The device type is read from the operator info map. When it is missing, a one-register
        // holding read built from 10507 is sent; its reply branch in mReceiver takes no action.
        CharSequence deviceType = (CharSequence) ModbusAnalysis.getInstance().getModbusOperatorInfoBean().getMaps()
                .get("DEVICE_TYPE_NUMBER");
        if (TextUtils.isEmpty(deviceType)) {
            sendGetDeviceType();
        }
    }

    private void sendGetPassWordCommand() {
        if (getMainActivity().isConnected()) {
            byte[] command = ModbusProtocol.getPassword();
            LinkitCommand passwordCommand = new LinkitCommand(command);
            // One retry with a timeout of 4000. A timeout on this command has no branch in
            // commandTimeOut.
            passwordCommand.setRetryTimes(1);
            passwordCommand.setTimeOut(4000);
            getMainActivity().sendCommand(passwordCommand);
        }

    }

    private void sendGetDeviceType() {
        byte[] command = ModbusProtocol.getHoldingModbusCommand(
                InverterUpgrade.int2CharacterList(10507, 2), 1);
        LinkitCommand linkitCommand = new LinkitCommand(command);
        getMainActivity().sendCommand(linkitCommand);
    }


    @Override
    public boolean onBackPressedSupport() {
        // Inside DcInvFirmwareUpgradeActivityJ the default back handling applies. Otherwise the
        // event is always consumed: upgrade start types disconnect, flagged as user-initiated, and
        // other start types pop this fragment.
        if(getActivity() instanceof DcInvFirmwareUpgradeActivityJ){
            return super.onBackPressedSupport();
        }
        String upgradeType = getMainActivity().getLinkitStartType();
        if ("UPGRADE_LCD_TYPE".equals(upgradeType) ||
                "UPGRADE_DSP_TYPE".equals(upgradeType)) {
            getMainActivity().setDisconnectByUser(true);
            getMainActivity().disconnect();
        } else {
            pop();
        }
        return true;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // The listener is attached only while the fragment is visible, so replies that arrive
        // while it is hidden are not handled here. The version reads are re-sent on every return
        // to this screen.
        if(getMainActivity()!=null){
            getMainActivity().addReceiveListener(mReceiver);
        }
        getBootAndMcuApp();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        if(getMainActivity()!=null){
            getMainActivity().removeReceiveListener(mReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private void initViews() {

        // In DcInvFirmwareUpgradeActivityJ the EXHMI tab depends on the connected model number
        // being 162; in any other host it depends on the prefix of the "V0X2B1B" map value.
        if(getActivity() instanceof DcInvFirmwareUpgradeActivityJ){
            if(ModelManager.INSTANCE.getCurrentlyConnectedModel()==162){
                exhmiTagTv.setVisibility(View.VISIBLE);
                exhmiViewGroup.setVisibility(View.VISIBLE);
            }else{
                exhmiTagTv.setVisibility(View.GONE);
                exhmiViewGroup.setVisibility(View.GONE);
            }
        }else{
            String R03B1B=ModbusAnalysis.getInstance().getModbusOperatorInfoBean().getMaps().get("V0X2B1B");
            // When the map has no "V0X2B1B" entry, the EXHMI views keep the visibility set in the
            // layout.
            if(R03B1B!=null){
                if (R03B1B.startsWith("0001")||R03B1B.startsWith("0101")||R03B1B.startsWith("0010")||R03B1B.startsWith("0110")){
                    exhmiTagTv.setVisibility(View.VISIBLE);
                    exhmiViewGroup.setVisibility(View.VISIBLE);
                }else{
                    exhmiTagTv.setVisibility(View.GONE);
                    exhmiViewGroup.setVisibility(View.GONE);
                }
            }
        }
        mToolbar.setTvCenter(getString(R.string.inverter_upgrade));
        String upgradeType = getMainActivity().getLinkitStartType();
        if ("UPGRADE_LCD_TYPE".equals(upgradeType) ||
                "UPGRADE_DSP_TYPE".equals(upgradeType)) {
            mToolbar.setLeftText(getString(R.string.string_quit));
        } else {
            mToolbar.setLeftText(getString(R.string.common_back));
        }
        mToolbar.setRightText("");
        // Mirrors onBackPressedSupport, except that inside DcInvFirmwareUpgradeActivityJ it
        // finishes the activity. upgradeType is the value captured when initViews ran.
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() instanceof DcInvFirmwareUpgradeActivityJ){
                    getActivity().finish();
                }else {
                    if ("UPGRADE_LCD_TYPE".equals(upgradeType) ||
                            "UPGRADE_DSP_TYPE".equals(upgradeType)) {
                        getMainActivity().setDisconnectByUser(true);
                        getMainActivity().disconnect();
                    } else {
                        pop();
                    }
                }

            }
        });


        // The basic-info reply is what fills the firmware lists and picks the initial tab, so
        // until it arrives no list is shown.
        getBasicInfo();

        mFirmwareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter != null) {
                    // Tapping the highlighted row clears the selection, and tapping any other row
                    // selects it. Taps are ignored until the adapter exists.
                    if (mAdapter.getSelectedPosition() == position) {
                        mAdapter.setSelectedPosition(-1);
                        mSelectedFirmware = null;
                    } else {
                        mSelectedFirmware = (FirmwareInfo) parent.getAdapter().getItem(position);
                        mAdapter.setSelectedPosition(position);
                    }
                }
            }
        });
    }

    /**
     * Does nothing when the requested tab is already selected, so neither the list nor the row
     * selection is re-applied. The selected flags set here are what startUpgrade and the confirm
     * dialog read.
     */
    private void selectType(String targetType, int item) {
        if (MCU_DSP.equals(targetType)) {
            if (!mDspTagTv.isSelected()) {
                mDspTagTv.setSelected(true);
                exhmiTagTv.setSelected(false);
                mLcdTagTv.setSelected(false);
                mDspTagTv.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                mLcdTagTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                exhmiTagTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                refreshFirmwareList(MCU_DSP, item);
            }
        } else if (MCU_LCD.equals(targetType)) {
            if (!mLcdTagTv.isSelected()) {
                mDspTagTv.setSelected(false);
                exhmiTagTv.setSelected(false);
                mLcdTagTv.setSelected(true);
                mLcdTagTv.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                mDspTagTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                exhmiTagTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                refreshFirmwareList(MCU_LCD, item);
            }
        } else if(MCU_EXHMI.equals(targetType)){
            if(!exhmiTagTv.isSelected()){
                mDspTagTv.setSelected(false);
                mLcdTagTv.setSelected(false);
                exhmiTagTv.setSelected(true);
                exhmiTagTv.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                mDspTagTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                mLcdTagTv.setBackgroundColor(getResources().getColor(R.color.transparent));
                refreshFirmwareList(MCU_EXHMI, item);
            }
        }
    }

    private void refreshFirmwareList(String type, int currentSelected) {
        ArrayList<FirmwareInfo> dataList=null;
        if (MCU_DSP.equals(type)) {
            dataList = mDspFirmwareList;
        } else if (MCU_LCD.equals(type)) {
            dataList = mLcdFirmwareList;
        }else if(MCU_EXHMI.equals(type)){
            dataList=mEXHMIirmwareList;
        }

        // An empty list only swaps in the no-firmware text; the adapter keeps its old data and
        // mSelectedFirmware is left unchanged.
        if (dataList.size() == 0) {
            showFirmwareExistsUi(false);
        } else {
            showFirmwareExistsUi(true);
            if (mAdapter == null) {
                mAdapter = new NewFirmwareUpgradeListAdapter(getActivity(), dataList,type);
                mFirmwareListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged(dataList, type);
            }
            // Passing -1 clears the highlight but keeps mSelectedFirmware. startUpgrade then
            // rejects it if its module differs from the tab.
            mAdapter.setSelectedPosition(currentSelected);
            if (currentSelected >= 0) {
                mSelectedFirmware = dataList.get(currentSelected);
            }

        }
    }

    private void getBootAndMcuApp() {
        // Three reads are queued in the order DSP, LCD, EXHMI; each reply is handled by mReceiver.
        byte[] dspVersionCommand = ModbusProtocol.getDspVer();
        byte[] lcdVersionCommand = ModbusProtocol.getLcdVersion();
        LinkitCommand linkitCommand = new LinkitCommand(dspVersionCommand);
        getMainActivity().sendCommand(linkitCommand);
        LinkitCommand linkitCommand1 = new LinkitCommand(lcdVersionCommand);
        getMainActivity().sendCommand(linkitCommand1);

        getMainActivity().sendCommand(new LinkitCommand(getExHMIVersion()));
    }


    /**
     * 获取EXHMI版本号指令
     */
    private byte[] getExHMIVersion() {
        // A one-register holding read built from 11047. A new array is built on each call, and
        // mReceiver compares its content with the sent command.
        return ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(11047
                , 2), 1);
    }
    private Connecter getMainActivity() {
        // Returns null when the host does not implement Connecter.
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        }
        return null;
    }

    private void handleGetDSPVersion(String version) {
        try {

            // Seven leading characters are dropped, and characters 0 to 4 of the rest become
            // "AB.CD": a remainder starting "0305" gives "03.05". A shorter string throws, and the
            // view keeps its old text.
            version = version.substring(7);
            mDSPVersion = version.substring(0, 2) + "." + version.substring(2, 4);
            String bootVerText = mDSPVersion;
            mBootVerTv.setText(bootVerText);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void handleGetLCDVersion(String version) {
        try {
            // After dropping seven characters, the app version comes from characters 8 to 12 and
            // the boot text from characters 6 to 10. For the remainder "00000001020304", app is
            // "02.03" and boot is "01.02".
            version = version.substring(7);
            mLCDVersion = version.substring(8, 10) + "." + version.substring(10, 12);

            String bootLcdText = version.substring(6, 8) + "." + version.substring(8, 10);
            mAppLcdBootTv.setText(bootLcdText);
            mAppVerTv.setText(mLCDVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取本地固件列表
     */
    private void parseLocalFirmwareList(String type) {
        // All three lists are cleared before reloading. If the basic info bean is null, the
        // repository is queried with an empty model, and a null result leaves that module's list
        // empty.
        mDspFirmwareList.clear();
        mLcdFirmwareList.clear();
        mEXHMIirmwareList.clear();

        ModbusBasicInfoBean modbusBasicInfoBean = ModbusAnalysis.getInstance().getModbusBasicInfoBean();
        String model = "";
        if (modbusBasicInfoBean != null) {
            model = modbusBasicInfoBean.getModel();
        }
        List<FirmwareInfo> dspFirmwareInfoList = FirmwareRepository.INSTANCE
                .takeFirmwareInfoListByHardwareModelAndModule(model, MCU_DSP);

        if (dspFirmwareInfoList != null) {
            mDspFirmwareList.addAll(dspFirmwareInfoList);
        }

        List<FirmwareInfo> lcdFirmwareInfoList = FirmwareRepository.INSTANCE
                .takeFirmwareInfoListByHardwareModelAndModule(model, MCU_LCD);
        if (lcdFirmwareInfoList != null) {
            mLcdFirmwareList.addAll(lcdFirmwareInfoList);
        }

        List<FirmwareInfo> exhmiFirmwareInfoList=FirmwareRepository.INSTANCE
                .takeFirmwareInfoListByHardwareModelAndModule(model,MCU_EXHMI);
        if(exhmiFirmwareInfoList!=null){
            mEXHMIirmwareList.addAll(exhmiFirmwareInfoList);
        }

    }

    private void showFirmwareExistsUi(boolean isExists) {
        // Toggles between the list and the no-firmware text, so exactly one of the two is visible.
        if (isExists) {
            mFirmwareListView.setVisibility(View.VISIBLE);
            mNoFirmwareTv.setVisibility(View.GONE);
        } else {
            mFirmwareListView.setVisibility(View.GONE);
            mNoFirmwareTv.setVisibility(View.VISIBLE);
        }
    }


    @OnClick(R.id.dsp_tag_tv)
    public void doDspTagClick() {
        // The current row stays highlighted only when the selected firmware belongs to this
        // module. indexOf relies on FirmwareInfo.equals and returns -1 when the firmware is not
        // found.
        int position = -1;
        if (mSelectedFirmware != null) {
            if (MCU_DSP.equals(mSelectedFirmware.getModule())) {
                position = mDspFirmwareList.indexOf(mSelectedFirmware);
            }
        }
        selectType(MCU_DSP, position);
    }

    @OnClick(R.id.lcd_tag_tv)
    public void doLcdTagClick() {
        int position = -1;
        if (mSelectedFirmware != null) {
            if (MCU_LCD.equals(mSelectedFirmware.getModule())) {
                position = mLcdFirmwareList.indexOf(mSelectedFirmware);
            }
        }
        selectType(MCU_LCD, position);
    }

    @OnClick(R.id.exhmi_tag_tv)
    public void doExHmiTagClick() {
        int position = -1;
        if (mSelectedFirmware != null) {
            if (MCU_EXHMI.equals(mSelectedFirmware.getModule())) {
                position = mEXHMIirmwareList.indexOf(mSelectedFirmware);
            }
        }
        selectType(MCU_EXHMI, position);
    }

    @OnClick(R.id.start_upgrade_tv)
    public void startUpgrade() {
        // The checks run in order: a selection must exist, and its module must match whichever tab
        // is selected.
        if (mSelectedFirmware == null) {
            showTipsByDialog("Select a firmware to upgrade!", null);
            return;
        }
        //判断当前选中的是什么类型
        if (mDspTagTv.isSelected()) {
            if (!MCU_DSP.equals(mSelectedFirmware.getModule())) {
                showTipsByDialog("Select a DSP firmware to upgrade!", null);
                return;
            }
        }

        if (mLcdTagTv.isSelected()) {
            if (!MCU_LCD.equals(mSelectedFirmware.getModule())) {
                showTipsByDialog("Select a LCD firmware to upgrade!", null);
                return;
            }
        }

        if(exhmiTagTv.isSelected()){
            if (!MCU_EXHMI.equals(mSelectedFirmware.getModule())) {
                showTipsByDialog("Select a EXHMI firmware to upgrade!", null);
                return;
            }
        }

        showConfirmDialog();
    }

    private void showConfirmDialog() {
        LinkitDialog linkitDialog = new LinkitDialog(getActivity());
        linkitDialog.setContent(getString(R.string.do_not_operate));
        linkitDialog.setTitleIcon(getString(R.string.fa_warning));
        linkitDialog.setOkText(getString(R.string.common_ok));
        linkitDialog.setOnCancelListener();
        linkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                // The DSP tab is checked first, then EXHMI, and the LCD version is used in every
                // other case. The same value 10497 is passed for all three modules.
                if (mDspTagTv.isSelected()) {
                    start(DirectConnectedInverterUpgradeFragment.newInstance(
                            mSelectedFirmware.get_id(),mDSPVersion, 10497));
                }else if(exhmiTagTv.isSelected()){
                    start(DirectConnectedInverterUpgradeFragment.newInstance(mSelectedFirmware.get_id(),
                            mEXHMIVersion, 10497));
                } else {
                    start(DirectConnectedInverterUpgradeFragment.newInstance(
                            mSelectedFirmware.get_id(), mLCDVersion,10497));
                }
            }

            @Override
            public void onCancel() {
            }
        });
        linkitDialog.showMyDialog();
    }

    private void showFirmwareSelectedUI() {
        // In a DSP or LCD upgrade start type, the host's upgrade id picks the tab and the row. The
        // LCD list is searched after the DSP list, so a match there wins. Within one list, the
        // last match wins. With no match the LCD tab opens with nothing selected. An empty id
        // leaves every tab unselected.
        String upgradeType = getMainActivity().getLinkitStartType();
        if ("UPGRADE_DSP_TYPE".equals(upgradeType)) {
            String upgradeId = getMainActivity().getUpgradeId();
            if (TextUtils.isEmpty(upgradeId)) {
                return;
            }
            int currentSelected = -1;
            boolean needSelectedLcd = true;
            //遍历DSP，找到相应对象
            for (int i = 0; i < mDspFirmwareList.size(); i++) {
                if (upgradeId.equals(mDspFirmwareList.get(i).get_id())) {
                    currentSelected = i;
                    needSelectedLcd = false;
                }
            }
            //遍历lcd，找到对应对象
            for (int j = 0; j < mLcdFirmwareList.size(); j++) {
                if (upgradeId.equals(mLcdFirmwareList.get(j).get_id())) {
                    currentSelected = j;
                    needSelectedLcd = true;
                }
            }
            if (needSelectedLcd) {
                selectType(MCU_LCD, currentSelected);
            } else {
                selectType(MCU_DSP, currentSelected);
            }

        } else if ("UPGRADE_LCD_TYPE".equals(upgradeType)) {
            String upgradeId = getMainActivity().getUpgradeId();
            if (TextUtils.isEmpty(upgradeId)) {
                return;
            }
            int currentSelected = -1;
            boolean needSelectedLcd = true;
            //遍历DSP，找到相应对象
            for (int i = 0; i < mDspFirmwareList.size(); i++) {
                if (upgradeId.equals(mDspFirmwareList.get(i).get_id())) {
                    currentSelected = i;
                    needSelectedLcd = false;
                }
            }
            //遍历lcd，找到对应对象
            for (int j = 0; j < mLcdFirmwareList.size(); j++) {
                if (upgradeId.equals(mLcdFirmwareList.get(j).get_id())) {
                    currentSelected = j;
                    needSelectedLcd = true;
                }
            }
            if (needSelectedLcd) {
                selectType(MCU_LCD, currentSelected);
            } else {
                selectType(MCU_DSP, currentSelected);
            }

        } else {
            //默认选中lcd
            selectType(MCU_LCD, -1);
        }
    }

    /**
     * 获取基本内容信息
     */
    private void getBasicInfo() {
        byte[] basicInfoCommand = ModbusProtocol.getBasicInfo();
        LinkitCommand linkitCommand = new LinkitCommand(basicInfoCommand);
        // A timeout of 4000 with two retries; on timeout, commandTimeOut only calls popCommand.
        linkitCommand.setTimeOut(4000);
        linkitCommand.setRetryTimes(2);
        getMainActivity().sendCommand(linkitCommand);
    }

    private void showPasswordDialog() {
        PasswordDialog passwordDialog = new PasswordDialog(getContext());
        // Back cannot dismiss the dialog, and cancel disconnects, so the only way onward is a
        // matching password. The OK callback is empty because checking happens when input
        // finishes.
        passwordDialog.setCancelByBack(false);
        passwordDialog.setOnOkClickListener(new PasswordDialog.OkOnClickListener() {
            @Override
            public void onOkClick() {
            }

            @Override
            public void onCancelClick() {
                getMainActivity().disconnect();
            }
        });
        passwordDialog.setTitle(getString(R.string.common_password));
        PasswordView passwordView = passwordDialog.getPasswordView();
        passwordView.setOnFinishInput(new OnPasswordInputFinish() {
            @Override
            public void inputFinish() {
                String inputStr = passwordView.getStrPassword();

                //密码校验
                String passStr = ModbusAnalysis.getInstance().getModbusRunningConfig().getMODBUS_PASSWORD();
                // Until the device password has been received, only the super password is
                // accepted; other input is rejected and the password is requested again.
                if (TextUtils.isEmpty(passStr)) {
                    if (!inputStr.equals(ModbusAnalysis.getInstance().getSuperPasswd())) {
                        showTipsByDialog(getString(R.string.error_user_password_error), null);
                        passwordDialog.clearPassword();
                        sendGetPassWordCommand();
                        return;
                    }
                }
                // Input passes when it equals either the device password or the super password;
                // any other input clears the field and keeps the dialog open.
                if (!inputStr.equals(passStr) && !(inputStr.equals(ModbusAnalysis
                        .getInstance().getSuperPasswd()))) {
                    showTipsByDialog(getString(R.string.error_user_password_error), null);
                    passwordDialog.clearPassword();
                    return;
                }
                // Password type is false for the device password and true for the super password.
                // If the two are equal, the device password wins and the type is false.
                if (inputStr.equals(passStr)) {
                    ModbusAnalysis.getInstance().setPasswordType(false);
                } else {
                    ModbusAnalysis.getInstance().setPasswordType(true);
                }
                // The dialog closes only after a password has matched.
                passwordDialog.closeDialog();
            }
        });
        passwordDialog.showMyDialog();
    }
}
