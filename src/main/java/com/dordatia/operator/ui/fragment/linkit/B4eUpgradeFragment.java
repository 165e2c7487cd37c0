/*
 * A firmware-upgrade screen that pushes one firmware file to a LinkIt host and shows the upgrade's
 * progress. The file goes either to the FG4E unit or to one or more inverter LCD or DSP boards.
 * sendTargetPackage announces the file, and mReceiver reacts to each reply. The transfer then
 * repeats a brief-then-data exchange for each frame, counting mBinPartSeek up to
 * B4eUpgradeProtocol.getPackageSize() and then sending the end command. Replies arrive through
 * receiveAgent and are turned into messages for mHandler, which updates the progress views and
 * dialogs. mTransferFileStatus moves from BEFORE to DOING to END and decides how each reply is
 * read, while deviceModelStr picks the single-unit or per-device display.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.g3.utils.StringUtil;
import com.dordatia.operator.bean.InvModVerBean;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.SPUtils;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.db.dao.FirmwareInfo;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.HorProgressView;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.util.B4eUpgradeProtocol;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.zeninfor.operator.googleMapChint.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 固件升级界面
 */
public class B4eUpgradeFragment extends BaseSupportFragment implements Tips {

    /**
     * Hardware or module names compared against FirmwareInfo; they choose the texts in initViews
     * and the file folder and device model in sendTargetPackage.
     */
    private final String FG4E = "FG4E";
    private final String LCD = "LCD";
    private final String DSP = "DSP";

    /**
     * what codes for mHandler; the receiver posts these so that view changes and follow-up
     * commands run through the handler.
     */
    private final int UPGRADE_FILE_FRAME = 0x1001;
    private final int SHOW_ERROR_DIALOG = 0x1003;
    private final int SHOW_STATUS = 0x1004;
    private final int SHOW_END = 0x1005;
    private final int FILE_EXISTED = 0x1006;
    private final int CONTINUE_UPGRADE = 0x1007;
    /**
     * Set by CONTINUE_UPGRADE so that the first LCD/DSP status does not build one row per
     * requested device; rows are then created only as numbered devices report.
     */
    private boolean continueUpgrade = false;


    /**
     * 当前帧序号，从1开始
     */
    private int mBinPartSeek = 1;

    @BindView(R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.firmware_name_tv)
    MyTextView mFirmwareNameTv;
    @BindView(R.id.model_info_tv)
    MyTextView mModelInfoTv;
    @BindView(com.dordatia.operator.R.id.upgrade_progress)
    HorProgressView mUpgradeProgress;
    @BindView(com.dordatia.operator.R.id.step2_progress)
    HorProgressView mStep2Progress;
    @BindView(com.dordatia.operator.R.id.step3_progress)
    HorProgressView mStep3Progress;
    @BindView(R.id.release_time_tv)
    MyTextView mReleaseTimeTv;
    @BindView(com.dordatia.operator.R.id.version_from_tv)
    MyTextView mVersionFromTv;
    @BindView(com.dordatia.operator.R.id.version_to_tv)
    MyTextView mVersionToTv;
    @BindView(com.dordatia.operator.R.id.toolbar_top_layout)
    LinearLayout mToolbarTopLayout;


    /**
     * Current LCD and DSP versions of the single target device, used only for the "from" text when
     * exactly one device is listed.
     */
    private InvModVerBean invModVerBean;
    /**
     * Target device ids for LCD/DSP upgrades, sorted numerically by newInstance; stays null for
     * the FG4E constructors, so no id list is sent then.
     */
    private List<String> deviceList;
    /**
     * One progress row per device id as it appears at the start of a status or result line; rows
     * are added to mProgressContent and never removed.
     */
    private Map<String, HorProgressView> progressViewMap = new HashMap<>();
    @BindView(com.dordatia.operator.R.id.shadow_view)
    View mShadowView;
    @BindView(com.dordatia.operator.R.id.status_progress_content)
    LinearLayout mProgressContent;
    @BindView(com.dordatia.operator.R.id.progress_layout)
    LinearLayout mProgressLayout;
    @BindView(com.dordatia.operator.R.id.status_view)
    StatusViewKitkat mStatusView;

    private Unbinder unbinder;
    /**
     * Must be set by a newInstance variant before the view is created, as initViews and
     * sendTargetPackage read it without a null check.
     */
    private FirmwareInfo mFirmwareModel = null;
    /**
     * When true, leaving the page drops the LinkIt connection instead of popping the fragment.
     */
    private boolean isAutoUpgrade;
    /**
     * Overwritten in sendTargetPackage from the module; "CPS-FG4E-US" selects the single two-step
     * display, and any other value selects the per-device rows.
     */
    private String deviceModelStr = "CPS-FG4E-US";


    /**
     * Transfer phase: BEFORE waits for the reply to the target package, DOING exchanges frames,
     * and END means the file is on the host and only pushed text is expected.
     */
    private enum TransferFileSatus {
        BEFORE,
        DOING,
        END
    }

    /**
     * Read on the receiver path and written both there and in the handler; receiveAgent checks it
     * before anything else.
     */
    private TransferFileSatus mTransferFileStatus = TransferFileSatus.BEFORE;

    /**
     * Once true, Back and the toolbar's quit go straight to handleBack instead of asking through
     * showExitDialog.
     */
    private boolean mUpgradeEnd = false;

    public B4eUpgradeFragment() {

    }

    /**
     * FG4E upgrade without auto-upgrade, so leaving the page pops it.
     */
    public static B4eUpgradeFragment newInstance(FirmwareInfo mFirmwareModel) {
        B4eUpgradeFragment fragment = new B4eUpgradeFragment();
        fragment.mFirmwareModel = mFirmwareModel;
        return fragment;
    }

    /**
     * FG4E upgrade where isAutoUpgrade decides whether leaving disconnects.
     */
    public static B4eUpgradeFragment newInstance(FirmwareInfo mFirmwareModel, boolean isAutoUpgrade) {
        B4eUpgradeFragment fragment = new B4eUpgradeFragment();
        fragment.mFirmwareModel = mFirmwareModel;
        fragment.isAutoUpgrade = isAutoUpgrade;
        return fragment;
    }


    /**
     * 升级lcd
     *
     * @param firmwareModel 固件信息
     * @param deviceId      设备ID，以逗号分隔
     */
    public static B4eUpgradeFragment newInstance(FirmwareInfo firmwareModel, String deviceId, InvModVerBean invModVerBean) {
        B4eUpgradeFragment fragment = new B4eUpgradeFragment();
        fragment.mFirmwareModel = firmwareModel;
        // Arrays.asList gives a fixed-size list backed by the split array; sorting it in place is
        // allowed, but adding or removing ids is not.
        List<String> asList = Arrays.asList(deviceId.split(","));
        fragment.deviceList = asList;
        // Sorts ids by numeric value, so "10" comes after "9"; if either id is not a number the
        // pair counts as equal and keeps no defined order.
        Collections.sort(fragment.deviceList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                int o1Num;
                int o2Num;

                try {
                    o1Num = Integer.parseInt(o1);
                    o2Num = Integer.parseInt(o2);
                } catch (Exception e) {
                    return 0;
                }

                return o1Num - o2Num;
            }
        });
        fragment.invModVerBean = invModVerBean;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.dordatia.operator.R.layout.fragment_b4e_upgrade, container, false);
        // The Unbinder is kept so that onDestroyView can release the bound views.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViews runs before any command goes out, so the version texts are in place when
        // progress starts to arrive.
        super.onViewCreated(view, savedInstanceState);
        initViews();
        if (!needDisEthernetCable()) {
            // When the cable check shows a dialog, the target package is sent only from that
            // dialog's OK button, or not at all.
            sendTargetPackage();
        }
    }

    /**
     * 校验是否需要断开linkit设备接的网线
     */
    private boolean needDisEthernetCable() {
        // 以太网联网时, 且固件在联网升级的版本, 断开
        String firmwareVer = Analysis.getInstance().getInfoList().get("Firmware Ver");
        // With no firmware version known, no check is made and the upgrade starts at once.
        if (!TextUtils.isEmpty(firmwareVer)) {
            // Starts at the maximum so that a version that fails to parse never triggers the
            // dialog.
            int currentVersion = Integer.MAX_VALUE;
            try {
                // Removes dots and the letter V before parsing; for example "V01.5251" becomes
                // "015251", which parses to 15251 and falls below the 16160 threshold.
                currentVersion = Integer.parseInt(firmwareVer.replaceAll("\\.", "").replaceAll("V", ""));
            } catch (Exception e) {

            }
            if (currentVersion < 16160) {
                LinkitDialog dialog = new LinkitDialog(getActivity());
                // This one exact version can't be upgraded from the app, so both buttons only
                // leave the page.
                if ("V01.5251".equals(firmwareVer)) {
                    dialog.setContent(getString(com.dordatia.operator.R.string.not_app_support_upgrade));
                    dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                        @Override
                        public void onClick() {
                            // 直接返回
                            handleBack();
                        }

                        @Override
                        public void onCancel() {
                            // 直接返回
                            handleBack();
                        }
                    });
                } else {
                    // On these older versions only the FG4E firmware itself can be sent; for an
                    // LCD or DSP file the user is told to update first and is sent back.
                    if (!FG4E.equals(mFirmwareModel.getHardwareModel())) {
                        dialog.setContent(getString(com.dordatia.operator.R.string.need_last_firmware));
                        // 直接返回
                        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                            @Override
                            public void onClick() {
                                // 直接返回
                                handleBack();

                            }

                            @Override
                            public void onCancel() {
                                // 直接返回
                                handleBack();
                            }
                        });
                    } else {
                        // FG4E file on an older version: the user is asked to unplug the network
                        // cable, and OK starts the transfer.
                        dialog.setContent(getString(com.dordatia.operator.R.string.disconnect_ethernet_cable));
                        // 网线断开,  发送数据
                        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                            @Override
                            public void onClick() {
                                sendTargetPackage();
                            }

                            @Override
                            public void onCancel() {
                                // 直接返回
                                handleBack();
                            }
                        });
                        dialog.setOnCancelListener();
                    }
                }


                dialog.showMyDialog();
                // True tells onViewCreated not to send the target package itself.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (getMainActivity() != null) {
            // mReceiver only gets replies while this page is visible; the listener is removed
            // again in onSupportInvisible.
            getMainActivity().addReceiveListener(mReceiver);
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        if (getMainActivity() != null) {
            getMainActivity().removeReceiveListener(mReceiver);
        }
    }

    private void handleBack() {
        // Auto-upgrade marks the disconnect as user-made before dropping the link; otherwise only
        // this fragment is popped.
        if (isAutoUpgrade) {
            // 断开连接
            getMainActivity().setDisconnectByUser(true);
            getMainActivity().disconnect();
        } else {
            pop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public boolean onBackPressedSupport() {
        // Until the upgrade is marked finished, Back is consumed and a confirmation dialog is
        // shown instead.
        if (!mUpgradeEnd) {
            showExitDialog();
            return true;
        }
        return false;
    }

    //初始化页面
    private void initViews() {

        mToolbar.setTvCenter(getString(com.dordatia.operator.R.string.common_upgrade_firware));
        mToolbar.setLeftText(getString(com.dordatia.operator.R.string.string_quit));
        mToolbar.setRightText("");
        // The left toolbar button follows the same rule as the Back key.
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mUpgradeEnd) {
                    showExitDialog();
                } else {
                    handleBack();
                }
            }
        });


        // FG4E takes the model and current version from the host info list, while LCD and DSP take
        // them from invModVerBean; the current versions are colored through HTML font tags.
        if (FG4E.equals(mFirmwareModel.getHardwareModel())) {
            Map<String, String> infoList = Analysis.getInstance().getInfoList();
            String firmwareVer = infoList.get("Firmware Ver");
            String model = infoList.get("Model");
            mModelInfoTv.setText(model);

            String from = getString(com.dordatia.operator.R.string.lcd_upgrade_from) + " <font color='#ff5a22'>%s</font>";
            String to = getString(com.dordatia.operator.R.string.lcd_upgrade_to) + " : <font color='#ff5a22'>%s</font>";

            String fromContent = String.format(from, firmwareVer);
            String toContent = String.format(to, mFirmwareModel.getFirmwareVersion());

            mVersionFromTv.setText(Html.fromHtml(fromContent));
            mVersionToTv.setText(Html.fromHtml(toContent));

        } else if (LCD.equals(mFirmwareModel.getHardwareModel())) {
            // The current version is shown only for a single target; with several devices a
            // broadcast notice replaces the "from" line.
            if (deviceList.size() == 1) {
                String from = getString(com.dordatia.operator.R.string.lcd_upgrade_from) + " <font color='#ff5a22'>%s</font>";
                String to = getString(com.dordatia.operator.R.string.lcd_upgrade_to) + " : <font color='#ff5a22'>%s</font>";

                String fromContent = String.format(from, invModVerBean.getLcdver());
                String toContent = String.format(to, mFirmwareModel.getFirmwareVersion());

                mVersionFromTv.setText(Html.fromHtml(fromContent));
                mVersionToTv.setText(Html.fromHtml(toContent));

            } else {
                mVersionFromTv.setText(getString(com.dordatia.operator.R.string.firmware_broadcast_upgrade));
                String to = getString(com.dordatia.operator.R.string.lcd_upgrade_to) + " : <font color='#ff5a22'>%s</font>";
                String toContent = String.format(to, mFirmwareModel.getFirmwareVersion());
                mVersionToTv.setText(Html.fromHtml(toContent));
            }
            // The model line reads as the hardware model, a colon, and the part name, e.g.
            // "LCD:LCD".
            mModelInfoTv.setText(mFirmwareModel.getHardwareModel() + ":" + LCD);
        } else if (DSP.equals(mFirmwareModel.getHardwareModel())) {
            if (deviceList.size() == 1) {
                String from = getString(com.dordatia.operator.R.string.lcd_upgrade_from) + " <font color='#ff5a22'>%s</font>";
                String to = getString(com.dordatia.operator.R.string.lcd_upgrade_to) + " : <font color='#ff5a22'>%s</font>";

                String fromContent = String.format(from, invModVerBean.getDspver());
                String toContent = String.format(to, mFirmwareModel.getFirmwareVersion());

                mVersionFromTv.setText(Html.fromHtml(fromContent));
                mVersionToTv.setText(Html.fromHtml(toContent));
            } else {
                mVersionFromTv.setText(getString(com.dordatia.operator.R.string.firmware_broadcast_upgrade));
                String to = getString(com.dordatia.operator.R.string.lcd_upgrade_to) + " : <font color='#ff5a22'>%s</font>";
                String toContent = String.format(to, mFirmwareModel.getFirmwareVersion());
                mVersionToTv.setText(Html.fromHtml(toContent));
            }
            mModelInfoTv.setText(mFirmwareModel.getHardwareModel() + ":" + DSP);
        }

        String uploadAt = mFirmwareModel.getUploadAt();
        // The upload time is parsed with the ISO-like pattern and reformatted for display.
        uploadAt = CommonUtil.getYearMonthDayTime(StringUtil.Companion.formatData(uploadAt, "yyyy-MM-dd'T'HH:mm:ss"));
        mReleaseTimeTv.setText(uploadAt + " " + getString(com.dordatia.operator.R.string.fgmain_upload_back));
        mFirmwareNameTv.setText(mFirmwareModel.getFileName());
        mUpgradeProgress.showBottomLine(true);
        mStep2Progress.showBottomLine(true);
        mStep3Progress.showBottomLine(true);

    }

    /**
     * @return 获取主页面
     */
    private Connecter getMainActivity() {
        // Returns null when the host activity is not a Connecter; the send methods call it without
        // a check.
        return _mActivity instanceof Connecter ? (Connecter) _mActivity : null;
    }


    /**
     * 发送固件升级信息给LinkIt Server
     */
    private void sendTargetPackage() {
        // The target package carries file name, MD5, device ids, the file path on this device and
        // a device-model tag, all serialized by B4eUpgradeProtocol.getTargetByte.
        B4eUpgradeProtocol.UpgradeTarget target = new B4eUpgradeProtocol.UpgradeTarget();
        target.setFileName(mFirmwareModel.getFileName());
        target.setMd5(mFirmwareModel.getMd5());
        String module = mFirmwareModel.getModule();

        // The file is looked up under the app's files directory in a folder per module (B4E, LCD
        // or DSP), named by the firmware record's id.
        String firmwareLinkitSavePath = getActivity().getFilesDir().getAbsolutePath();
        // Only LCD/DSP upgrades carry an id list, since only that newInstance sets deviceList.
        if (deviceList != null) {
            target.setIdList(deviceList);
        }

        // Selection here uses getModule, while initViews uses getHardwareModel; deviceModelStr
        // keeps its FG4E default when the module matches none of the three.
        if (FG4E.equals(module)) {
            // 设置文件路径
            File savePathFile = new File(firmwareLinkitSavePath, "B4E");
            String fileName = mFirmwareModel.get_id();
            File saveFile = new File(savePathFile.getAbsoluteFile() + "/" + fileName);
            target.setFilePath(saveFile.getAbsolutePath());
            deviceModelStr = "CPS-FG4E-US";
            target.setDeviceModel("CPS-FG4E-US");
        } else if (LCD.equals(module)) {
            File savePathFile = new File(firmwareLinkitSavePath, "LCD");
            String fileName = mFirmwareModel.get_id();
            File saveFile = new File(savePathFile.getAbsoluteFile() + "/" + fileName);
            target.setFilePath(saveFile.getAbsolutePath());
            deviceModelStr = "InvLCD";
            target.setDeviceModel("InvLCD");
        } else if (DSP.equals(module)) {
            File savePathFile = new File(firmwareLinkitSavePath, "DSP");
            String fileName = mFirmwareModel.get_id();
            File saveFile = new File(savePathFile.getAbsoluteFile() + "/" + fileName);
            target.setFilePath(saveFile.getAbsolutePath());
            deviceModelStr = "InvDSP";
            target.setDeviceModel("InvDSP");
        }

        byte[] targetByte = B4eUpgradeProtocol.getTargetByte(target);
        LinkitCommand linkitCommand = new LinkitCommand();
        // Four seconds per try with two retries; the reply is expected as command type 11 while
        // the state is still BEFORE.
        linkitCommand.setTimeOut(4000);
        linkitCommand.setRetryTimes(2);
        linkitCommand.setBody(targetByte);
        getMainActivity().sendCommand(linkitCommand);
    }

    /**
     * First half of each frame exchange: announces frame mBinPartSeek, and an OK reply of type 12
     * triggers sendFramePackage for the same frame.
     */
    private void sendFrameBrief() {
        byte[] binPartDataBrief = B4eUpgradeProtocol.getBinPartDataBrief(mBinPartSeek);
        LinkitCommand linkitCommand = new LinkitCommand();
        linkitCommand.setTimeOut(3000);
        linkitCommand.setRetryTimes(2);
        linkitCommand.setBody(binPartDataBrief);
        getMainActivity().sendCommand(linkitCommand);
    }

    /**
     * Sends the data of frame mBinPartSeek without retries; a timeout of this exact request makes
     * commandTimeOut start the frame again from its brief.
     */
    private void sendFramePackage() {
        byte[] binPartData = B4eUpgradeProtocol.getBinPartData(mBinPartSeek);
        LinkitCommand linkitCommand = new LinkitCommand();
        linkitCommand.setTimeOut(3000);
        linkitCommand.setBody(binPartData);
        getMainActivity().sendCommand(linkitCommand);
    }

    /*------------------------------ start handler------------------------------------------*/
    Handler mHandler = new Handler() {
        // Runs on the thread whose looper the Handler was created with; each case works on shared
        // fields also written by the receiver.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Reached after an OK reply to a data frame, i.e. frame mBinPartSeek has been
                // stored.
                case UPGRADE_FILE_FRAME:
                    float length = B4eUpgradeProtocol.getPackageSize();
                    // Percentage rounds up; for example frame 3 of 200 gives 1.5, shown as 2%, and
                    // the last frame gives exactly 100.
                    int currentSize = (int) Math.ceil((mBinPartSeek / length) * 100);
                    mUpgradeProgress.setProgress(currentSize);
                    String show = "Transmiting firmware file " + currentSize + "%";
                    mUpgradeProgress.setShowInfo(show);
                    // The float package size is compared against the int frame number, so the end
                    // command goes out only after the frame equal to getPackageSize is
                    // acknowledged.
                    if (mBinPartSeek == length) {
                        mTransferFileStatus = TransferFileSatus.END;
                        Message message = Message.obtain();
                        message.what = SHOW_STATUS;
                        // The END state is set first so that receiveAgent treats later host frames
                        // as status text; this message opens the step-two display.
                        message.obj = "Check image executing";
                        mHandler.sendMessage(message);
                        byte[] endByte = B4eUpgradeProtocol.sendEndCommand();
                        LinkitCommand linkitCommand = new LinkitCommand();
                        // The end command gets five seconds and no retries.
                        linkitCommand.setTimeOut(5000);
                        linkitCommand.setBody(endByte);
                        getMainActivity().sendCommand(linkitCommand);
                    } else {
                        // Moves to the next frame before sending its brief, so mBinPartSeek always
                        // names the frame currently being exchanged.
                        mBinPartSeek++;
                        sendFrameBrief();
                    }
                    break;
                // Resets the transfer bar before showing the host's error text.
                case SHOW_ERROR_DIALOG:
                    String errorShow = (String) msg.obj;
                    mUpgradeProgress.setProgress(0);
                    showErrorDialog(errorShow);
                    break;
                // Status text arrives with the "ugStatus" prefix removed and underscores already
                // turned into spaces.
                case SHOW_STATUS:
                    String s = (String) msg.obj;
                    if ("CPS-FG4E-US".equals(deviceModelStr)) {
                        // On the first status the transfer bar is forced to 100% and the second
                        // step is shown.
                        if (mStep2Progress.getVisibility() != View.VISIBLE) {
                            mUpgradeProgress.setProgress(100F);
                            mStep2Progress.setVisibility(View.VISIBLE);
                        }
                        // The percentage is read from the last word; e.g. "Writing 45%" gives
                        // "45%", trimmed to 45, while "Check image executing" only updates the
                        // text.
                        String[] split = s.split(" ");
                        String progressStr = split[split.length - 1];
                        if (CommApi.isContainPercentStr(progressStr)) {
                            progressStr = progressStr.substring(0, progressStr.length() - 1);
                            int result = Integer.valueOf(progressStr);
                            mStep2Progress.setShowInfo(s.trim());
                            mStep2Progress.setProgress(result);
                        } else {
                            mStep2Progress.setShowInfo(s.trim());
                        }

                    } else {
                        // The first LCD/DSP status builds one row per requested device, all
                        // showing that same text; later lines update single rows.
                        if (progressViewMap.size() == 0 && !continueUpgrade) {
                            for (int i = 0; i < deviceList.size(); i++) {

                                HorProgressView child = new HorProgressView(getContext());
                                LinearLayout.LayoutParams layoutParams =
                                        new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(com.dordatia.operator.R.dimen.dimen_100));
                                layoutParams.setMargins(0, 5, 0, 0);
                                child.setBackgroundColor(getResources().getColor(com.dordatia.operator.R.color.white));
                                child.showBottomLine(true);
                                child.setShowInfo(s.trim());
                                mProgressContent.addView(child, layoutParams);
                                progressViewMap.put(deviceList.get(i), child);
                            }
                        } else {
                            // Later lines start with a device id and carry the percentage in the
                            // second-to-last word; e.g. "5 writing 30% now" updates row "5" to 30.
                            int progress = 0;
                            String[] split = s.split(" ");
                            String progressStr = split[split.length - 2];
                            String deviceId = split[0];

                            HorProgressView horProgressView = progressViewMap.get(deviceId);
                            // A device that reports without a row gets one only if its first word
                            // parses as a number; any other line is dropped.
                            if (horProgressView == null) {
                                try {
                                    Integer.valueOf(deviceId);
                                    horProgressView = new HorProgressView(getContext());
                                    LinearLayout.LayoutParams horProgressViewParams =
                                            new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(com.dordatia.operator.R.dimen.dimen_100));
                                    horProgressViewParams.setMargins(0, 5, 0, 0);
                                    horProgressView.setBackgroundColor(getResources().getColor(com.dordatia.operator.R.color.white));
                                    horProgressView.showBottomLine(true);
                                    horProgressView.setShowInfo(s.trim());
                                    mProgressContent.addView(horProgressView, horProgressViewParams);
                                    progressViewMap.put(deviceId, horProgressView);
                                } catch (Exception e) {
                                    // 表示非数字，直接忽略, 不处理
                                    return;
                                }

                            }

                            // The check runs on the whole line; if the chosen word does not parse
                            // after its last character is cut, progress stays 0.
                            if (CommApi.isContainPercentStr(s)) {
                                progressStr = progressStr.substring(0, progressStr.length() - 1);
                                try {
                                    progress = Integer.valueOf(progressStr);
                                } catch (Exception e) {

                                }
                                horProgressView.setShowInfo(s.trim());
                                horProgressView.setProgress(progress);
                            } else {
                                if (horProgressView != null) {
                                    horProgressView.setShowInfo(s.trim());
                                }
                            }
                        }
                    }
                    break;
                // Result text arrives with the "ugRes" prefix removed.
                case SHOW_END:
                    String result = (String) msg.obj;
                    // For FG4E any result completes step two and shows step three, then falls
                    // through to the delayed success dialog.
                    if ("CPS-FG4E-US".equals(deviceModelStr)) {
                        mStep2Progress.setProgress(100F);
                        mStep3Progress.setVisibility(View.VISIBLE);
                        mStep3Progress.setShowInfo("Execute Finished");
                    }

                    String[] split = result.split(" ");

                    if (!"CPS-FG4E-US".equals(deviceModelStr)) {
                        // This summary line ends the LCD/DSP upgrade: it shows the completion
                        // dialog and allows leaving without confirmation.
                        if (result.contains("All device upgrade finished")) {
                            mStep3Progress.setVisibility(View.VISIBLE);
                            mStep3Progress.setShowInfo("Execute Finished");
                            showUpgradeCompleteDialog();
                            mUpgradeEnd = true;
                            return;
                        }
                        // Other result lines are read as "<device id> <status> ...", creating a
                        // row if this device had none yet.
                        String deviceId = split[0];
                        String progressStatus = split[1];
                        HorProgressView horProgressView = progressViewMap.get(deviceId);
                        // Both conditions are the same test, so a row is made whenever the id is
                        // missing from the map.
                        if (horProgressView == null && horProgressView == null) {
                            horProgressView = new HorProgressView(getContext());
                            LinearLayout.LayoutParams horProgressViewParams =
                                    new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(com.dordatia.operator.R.dimen.dimen_100));
                            horProgressViewParams.setMargins(0, 5, 0, 0);
                            horProgressView.setBackgroundColor(getResources().getColor(com.dordatia.operator.R.color.white));
                            horProgressView.showBottomLine(true);
                            horProgressView.setShowInfo(progressStatus.trim());
                            mProgressContent.addView(horProgressView, horProgressViewParams);
                            progressViewMap.put(deviceId, horProgressView);
                        }

                        // A failed device shows a full red bar; a success shows a full bar in the
                        // normal color; other statuses leave the row unchanged.
                        if (progressStatus.contains("Failed")) {
                            // The first space is doubled to widen the gap between the device id
                            // and the status text.
                            horProgressView.setShowInfo(result.replaceFirst(" ", "  "));
                            horProgressView.setProgress(100);
                            horProgressView.setProgressColor(getResources().getColor(com.dordatia.operator.R.color.red));
                        } else if ("Succeed".equals(progressStatus)) {
                            horProgressView.setProgress(100);
                            horProgressView.setShowInfo(result.replaceFirst(" ", "  "));
                        }
                        // LCD/DSP results per device never reach the success dialog below; only
                        // the summary line ends those upgrades.
                        return;
                    }
                    // Only the FG4E path gets here.
                    showSucceedDialog();
                    break;
                // The host already has the file: frames are skipped, and the state jumps to END so
                // that host status text is read.
                case FILE_EXISTED:
                    mTransferFileStatus = TransferFileSatus.END;
                    mUpgradeProgress.setProgress(100);
                    mUpgradeProgress.setShowInfo("File Already Existed");
                    Message message = Message.obtain();
                    message.what = SHOW_STATUS;
                    message.obj = "Check image executing";
                    mHandler.sendMessage(message);
                    break;
                // The host reports an upgrade already running; like FILE_EXISTED, but
                // continueUpgrade keeps device rows from being prebuilt.
                case CONTINUE_UPGRADE:
                    mTransferFileStatus = TransferFileSatus.END;
                    mUpgradeProgress.setProgress(100);
                    mUpgradeProgress.setShowInfo("Upgrading running");
                    Message message0 = Message.obtain();
                    message0.what = SHOW_STATUS;
                    continueUpgrade = true;
                    message0.obj = "Check image executing";
                    mHandler.sendMessage(message0);
                    break;
            }
        }
    };
    /*------------------------------ end handler------------------------------------------*/

    private TcpReceiveInterface mReceiver = new TcpReceiveInterface() {
        @Override
        public void receiveAgent(byte[] header, byte[] content) {
            // Once the file is on the device (END), the agent's frames are its pushed text (the
            // host hands a push on with the end command it follows). These messages are ignored
            // while the state is BEFORE or DOING.
            // Underscores become spaces, so the handler splits the text on single spaces.
            if (mTransferFileStatus == TransferFileSatus.END) {
                // Only the agent payload is read; a frame without one is ignored.
                byte[] agentData = LinKitProtocol.getAgentData(content);
                if (agentData != null) {
                    try {
                        // The payload is decoded as UTF-8 and trimmed before the prefix checks.
                        String str = new String(agentData, "UTF-8").trim();
                        str = str.replace("_", " ");
                        // An error push shows only the text before the first CRLF.
                        if (str.startsWith("Error")) {
                            if (mHandler != null) {
                                // For example "Error x\r\ny" shows only "Error x".
                                String[] split = str.split("\r\n");
                                str = split[0];
                                Message message = Message.obtain();
                                message.what = SHOW_ERROR_DIALOG;
                                message.obj = str;
                                mHandler.sendMessage(message);
                            }
                        } else if (mTransferFileStatus == TransferFileSatus.END && str.startsWith("ugStatus")) {
                            if (mHandler != null) {
                                Message message = Message.obtain();
                                message.what = SHOW_STATUS;
                                str = str.replace("ugStatus", "").trim();
                                message.obj = str;
                                mHandler.sendMessage(message);
                            }

                        } else if (mTransferFileStatus == TransferFileSatus.END && str.startsWith("ugRes")) {
                            if (mHandler != null) {
                                Message message = Message.obtain();
                                message.what = SHOW_END;
                                str = str.replace("ugRes", "").trim();
                                message.obj = str;
                                mHandler.sendMessage(message);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

            } else {
                // Before END the reply is read as a command response, and its type in the header
                // tells which request it answers.
                int commandType = LinKitProtocol.getAgentCommandType(header);
                // Type 11 answers the target package, and only while BEFORE; a late or repeated
                // type-11 reply after that is ignored.
                if (commandType == 11 && mTransferFileStatus == TransferFileSatus.BEFORE) {
                    // OK starts the frame exchange at frame 1 (mBinPartSeek's start value).
                    if (LinKitProtocol.isOkResponse(content)) {
                        mTransferFileStatus = TransferFileSatus.DOING;
                        sendFrameBrief();
                    } else if (LinKitProtocol.isFileExistedResponse(content)) {
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(FILE_EXISTED);
                        }
                    } else if (LinKitProtocol.isNoteResponse(content)) {
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(CONTINUE_UPGRADE);
                        }
                    } else if (LinKitProtocol.isErrorResponse(content)) {
                        byte[] dataBytes = LinKitProtocol.getDataContent(content);
                        try {
                            if (mHandler != null) {
                                String s = new String(dataBytes, "UTF-8");
                                String[] split = s.split("\r\n");
                                s = split[0];
                                Message message = Message.obtain();
                                message.obj = s;
                                message.what = SHOW_ERROR_DIALOG;
                                mHandler.sendMessage(message);
                                // The flag is only set when a handler exists to show the error.
                                mUpgradeEnd = true;
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                } else if (mTransferFileStatus == TransferFileSatus.DOING) {
                    // During DOING, OK replies are told apart by type; any non-OK reply shows its
                    // data as an error text.
                    if (LinKitProtocol.isOkResponse(content)) {
                        // An OK to a brief (type 12, short header) is answered with the data of
                        // the same frame.
                        if (12 == commandType && header.length < 100) {
                            sendFramePackage();
                        } else if (18 != commandType &&
                                19 != commandType) {
                            // Other OK replies, apart from types 18 and 19, count as the stored
                            // frame and advance through UPGRADE_FILE_FRAME.
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(UPGRADE_FILE_FRAME);
                            }
                        }
                    } else {
                        // Unlike the BEFORE branch, the whole text is shown, CRLFs included, and
                        // the dialog is built here rather than through mHandler.
                        byte[] dataContent = LinKitProtocol.getDataContent(content);
                        try {
                            String error = new String(dataContent, "UTF-8");
                            showErrorDialog(error);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

        // Modbus replies play no part in this upgrade.
        @Override
        public void receiveModbus(byte[] header, byte[] content) {

        }


        @Override
        public void commandTimeOut(byte[] request, String timeOutMsg) {
            // The timed-out command is removed from the activity's queue before anything is
            // resent.
            getMainActivity().popCommand();
            // A timed-out data frame is matched by rebuilding that frame's bytes and comparing
            // them; it is retried from its brief, without limit.
            if (Arrays.equals(request, B4eUpgradeProtocol.getBinPartData(mBinPartSeek))) {
                sendFrameBrief();
            } else {
                // Any other timeout ends with a dialog: the generic failure text when no message
                // came with it, otherwise the given message.
                if (TextUtils.isEmpty(timeOutMsg)) {
                    showUpgradeFailedDialog();
                } else {
                    showErrorDialog(timeOutMsg);
                }

            }
        }
    };

    /**
     * The warning dialog's OK leaves the page; cancel only closes it, so the user stays on the
     * page.
     */
    private void showErrorDialog(String error) {
        LinkitDialog dialog = new LinkitDialog(getActivity());
        dialog.setContent(error);
        dialog.setTitleIcon(getString(com.dordatia.operator.R.string.fa_warn));
        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                // 直接返回
                handleBack();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.showMyDialog();
    }

    private void showExitDialog() {
        LinkitDialog dialog = new LinkitDialog(_mActivity);
        dialog.setOnCancelListener();
        // The warning names what would be interrupted: file transfer before END, the status
        // display after it.
        if (mTransferFileStatus == TransferFileSatus.END) {
            dialog.setContent(getString(com.dordatia.operator.R.string.exit_show_status));
        } else {
            dialog.setContent(getString(com.dordatia.operator.R.string.exit_in_transfer_file));
        }
        dialog.setTitleIcon(getString(com.dordatia.operator.R.string.fa_link));
        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                // 直接返回
                handleBack();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.showMyDialog();
    }

    /**
     * Shown when LCD/DSP devices finish; neither button acts beyond closing the dialog.
     */
    private void showUpgradeCompleteDialog() {
        LinkitDialog dialog = new LinkitDialog(_mActivity);
        dialog.setContent("Upgrade Finished!");
        dialog.setTitleIcon(getString(com.dordatia.operator.R.string.fa_link));
        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.showMyDialog();
    }

    private void showSucceedDialog() {
        // The time is taken when the result arrives and carried through the dialog's tag; the FG4E
        // OK button saves it, not the click time.
        long time = System.currentTimeMillis();
        // The dialog appears two seconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page may have been left within the delay; nothing is shown then.
                if (!isAdded()) return;
                LinkitDialog dialog = new LinkitDialog(_mActivity);
                dialog.setTag(time);
                // deviceModelStr can't be null here, as it starts with a value and is only set to
                // literals.
                if (deviceModelStr.equals("CPS-FG4E-US")) {
                    dialog.setContent(getString(com.dordatia.operator.R.string.connect_will_disconnect));
                    dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                        @Override
                        public void onClick() {     //当前设备断开
                            // Saves the upgrade-success flag and the result time in shared
                            // preferences, then drops the link as a user-made disconnect.
                            SPUtils.put(getActivity(), Constant.B4E_UPGRADE_SUCCESS, true);
                            long tag = (long) dialog.getTag();
                            SPUtils.put(getActivity(), Constant.LINKIT_CONNECT_INTERVAL, tag);
                            getMainActivity().setDisconnectByUser(true);
                            getMainActivity().disconnect();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else {
                    dialog.setContent(getString(com.dordatia.operator.R.string.common_firmware_upgrade_success));
                }
                dialog.setTitleIcon(getString(com.dordatia.operator.R.string.fa_warning));
                // The dialog can't be dismissed by cancelling; only its buttons close it.
                dialog.setCancelAble(false);
                dialog.showMyDialog();
            }
        }, 2000);
    }

    /**
     * Shown for a timeout that carries no message; OK leaves the page through handleBack.
     */
    private void showUpgradeFailedDialog() {
        LinkitDialog dialog = new LinkitDialog(_mActivity);
        dialog.setContent(getString(com.dordatia.operator.R.string.common_firmware_upgrade_fail));
        dialog.setTitleIcon(getString(com.dordatia.operator.R.string.fa_link));
        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                // 直接返回
                handleBack();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.showMyDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any tip still shown through the delegate is closed when the fragment is destroyed.
        if (getActivity() != null) {
            cancelTips(getActivity());
        }

    }

    // 提示相关
    private final TipsDelegate tipsDelegate = new TipsDelegate();


    /**
     * The Tips methods all forward unchanged to one TipsDelegate instance kept by this fragment.
     */
    @Override
    public void showLoading(Context ctx, String msg) {
        tipsDelegate.showLoading(ctx, msg);
    }

    @Override
    public void showTipsByDialog(Context ctx, String msg, Integer type) {
        tipsDelegate.showTipsByDialog(ctx, msg, type);
    }

    @Override
    public void showTipsByToast(Context ctx, String msg, int length, Integer type) {
        tipsDelegate.showTipsByToast(ctx, msg, length, type);
    }

    @Override
    public void cancelTips(Context ctx) {
        tipsDelegate.cancelTips(ctx);
    }

    @Override
    public void showTipsWillUserClose(Context context, String msg, int length, Integer type, Function1<? super CupertinoDialog, Unit> onConfirmClick) {
        tipsDelegate.showTipsWillUserClose(context, msg, length, type, onConfirmClick);
    }


}
