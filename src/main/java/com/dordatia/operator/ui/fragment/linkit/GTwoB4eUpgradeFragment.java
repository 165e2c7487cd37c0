/*
 * Runs a firmware upgrade as a screen, either for the gateway itself (FG4E or Flex Gateway) or for
 * inverter LCD/DSP boards, by trading framed commands with the device through the hosting
 * activity's Connecter. onViewCreated fills the labels and, unless needDisEthernetCable shows a
 * blocking dialog first, sends the target frame. mReceiver then drives the file transfer by answer
 * and by timeout, moving mTransferFileStatus from BEFORE through DOING to END and stepping the
 * 1-based mBinPartSeek one part at a time. After END, text pushed by the device is turned into
 * messages that mHandler renders as per-step or per-device progress bars and final dialogs.
 * mUpgradeEnd decides whether leaving the screen asks for confirmation.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.os.Environment;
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
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.SPUtils;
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
import com.dordatia.operator.util.Constants;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.SharedPrefUtil;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.zeninfor.operator.googleMapChint.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 逆变器/B4E固件升级fragment
 */

public class GTwoB4eUpgradeFragment extends BaseSupportFragment {

    /**
     * Prefixes matched against the firmware record's display name to pick the target kind: gateway
     * firmware, inverter LCD or inverter DSP.
     */
    private final String FG4E = "FG4E";
    private final String LCD = "LCD";
    private final String DSP = "DSP";

    /**
     * Message codes handled by mHandler's switch; the receiver and the handler itself post them so
     * that view updates run in handleMessage.
     */
    private final int UPGRADE_FILE_FRAME = 4097;

    /**
     * Posted with the error text as obj; the handler resets the main bar to 0 before showing the
     * dialog.
     */
    private final int SHOW_ERROR_DIALOG = 4099;
    private final int SHOW_STATUS = 4100;

    /**
     * Posted with an upgrade result line as obj, after the leading "ugRes" has been stripped.
     */
    private final int SHOW_END = 4101;

    /**
     * Posted when the device answers the target frame saying the file is already present, so no
     * parts are sent.
     */
    private final int FILE_EXISTED = 4102;

    /**
     * Posted when the device answers the target frame with a note response; the handler treats
     * this as an upgrade already running.
     */
    private final int CONTINUE_UPGRADE = 4103;

    /**
     * Set only by CONTINUE_UPGRADE; while true, the first status message no longer builds one bar
     * per entry in deviceList.
     */
    private boolean continueUpgrade = false;

    @BindView(R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.release_time_tv)
    MyTextView mReleaseTimeTv;
    @BindView(R.id.firmware_name_tv)
    MyTextView mFirmwareNameTv;
    @BindView(com.dordatia.operator.R.id.upgrade_progress)
    HorProgressView mUpgradeProgress;
    @BindView(com.dordatia.operator.R.id.step2_progress)
    HorProgressView mStep2Progress;
    @BindView(com.dordatia.operator.R.id.step3_progress)
    HorProgressView mStep3Progress;
    @BindView(com.dordatia.operator.R.id.version_from_tv)
    MyTextView mVersionFromTv;
    @BindView(com.dordatia.operator.R.id.version_to_tv)
    MyTextView mVersionToTv;
    @BindView(R.id.model_info_tv)
    MyTextView mModelInfoTv;
    @BindView(com.dordatia.operator.R.id.status_view)
    StatusViewKitkat mStatusView;
    @BindView(com.dordatia.operator.R.id.toolbar_top_layout)
    LinearLayout mToolbarTopLayout;
    @BindView(com.dordatia.operator.R.id.shadow_view)
    View mShadowView;
    @BindView(com.dordatia.operator.R.id.status_progress_content)
    LinearLayout mProgressContent;
    @BindView(com.dordatia.operator.R.id.progress_layout)
    LinearLayout mProgressLayout;

    /**
     * The firmware record is set as a field, not passed as arguments; it must be non-null, since
     * initViews, needDisEthernetCable and sendTargetPackage read its display name with no null
     * check.
     */
    public static GTwoB4eUpgradeFragment newInstance(FirmwareInfo firmwareModel) {
        GTwoB4eUpgradeFragment fragment = new GTwoB4eUpgradeFragment();
        fragment.mFirmwareModel = firmwareModel;
        return fragment;
    }

    /**
     * 1-based index of the firmware part in flight; the brief and the data frame for a part both
     * use this value, and it moves forward only after the part's data frame is acknowledged.
     */
    private int mBinPartSeek = 1;

    /**
     * 传输文件状态枚举
     */
    private enum TransferFileSatus {
        /**
         * BEFORE until the target frame is accepted, DOING while parts are sent, END once the file
         * is on the device; the shown code never moves the status backwards.
         */
        BEFORE, DOING, END;
    }

    private FirmwareInfo mFirmwareModel = null;

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.dordatia.operator.R.layout.fragment_b4e_upgrade, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        // When a dialog is shown instead, the target frame is sent only from that dialog's OK
        // button, and only in the disconnect-cable case.
        if (!needDisEthernetCable()) {
            sendTargetPackage();
        }
    }

    /**
     * Returns true when the connected gateway firmware is older than the check threshold and a
     * dialog was shown; sending then waits on the user. It returns false when no "Firmware Ver" is
     * known.
     */
    private boolean needDisEthernetCable() {

        String firmwareVersion = Analysis.getInstance().getInfoList().get("Firmware Ver");
        if (!TextUtils.isEmpty(firmwareVersion)) {
            // A version that can't be parsed stays at Integer.MAX_VALUE, so it passes the
            // threshold and no dialog appears.
            int version = Integer.MAX_VALUE;
            try {
                version = Integer.parseInt(firmwareVersion.replaceAll("\\.", "").replaceAll("V", ""));
            } catch (Exception e) {
            }
            // Dots and "V" are stripped before parsing, so "V01.5251" becomes "015251", which
            // parses as 15251 and is below 16160.
            if (version < 16160) {//版本号大于v01.6160的不用处理
                LinkitDialog dialog = new LinkitDialog(getActivity());
                // This exact version can't be upgraded from the app; both buttons leave the
                // screen.
                if ("V01.5251".equals(firmwareVersion)) {
                    dialog.setContent(getString(com.dordatia.operator.R.string.not_app_support_upgrade));
                    dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                        @Override
                        public void onClick() {
                            handleBack();
                        }

                        @Override
                        public void onCancel() {
                            handleBack();
                        }
                    });
                } else if (!mFirmwareModel.getDisplayName().startsWith(FG4E)) {
                    // For an old gateway, only gateway (FG4E) firmware can be installed from here;
                    // choosing LCD or DSP firmware leads back.
                    dialog.setContent(getString(com.dordatia.operator.R.string.need_last_firmware));
                    dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                        @Override
                        public void onClick() {
                            handleBack();
                        }

                        @Override
                        public void onCancel() {
                            handleBack();
                        }
                    });
                } else {
                    // The FG4E case on an old gateway asks for the ethernet cable to be unplugged;
                    // OK goes on with the target frame and cancel leads back.
                    dialog.setContent(getString(com.dordatia.operator.R.string.disconnect_ethernet_cable));
                    dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                        @Override
                        public void onClick() {
                            sendTargetPackage();
                        }

                        @Override
                        public void onCancel() {
                            handleBack();
                        }
                    });
                    // Set only in this branch, so only the disconnect-cable dialog is wired for
                    // cancel handling.
                    dialog.setOnCancelListener();
                }
                dialog.showMyDialog();
                // Returning true keeps onViewCreated from sending the target frame right away.
                return true;
            }
        }
        return false;
    }

    /**
     * 该Fragmnet可见时注册消息接收器
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // The receiver hears device replies only while this screen is visible; frames that arrive
        // while hidden never reach the state machine.
        if ((getMainActivity() != null)) {
            getMainActivity().addReceiveListener(mReceiver);
        }
    }

    /**
     * 该Fragmnet不可见时取消消息接收器注册
     */
    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        if ((getMainActivity() != null)) {
            getMainActivity().removeReceiveListener(mReceiver);
        }
    }

    /**
     * isAutoUpgrade is false in every shown path, so this pops the fragment; the other branch
     * marks the disconnect as user-made and drops the link.
     */
    private void handleBack() {
        if (isAutoUpgrade) {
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
        // While mUpgradeEnd is false, back is consumed and an exit confirmation appears instead of
        // leaving.
        if (!mUpgradeEnd) {
            showExitDialog();
            return true;
        }
        return false;
    }

    /**
     * 初始化UI界面
     */
    private void initViews() {
        mToolbar.setTvCenter(getString(com.dordatia.operator.R.string.common_upgrade_firware));
        mToolbar.setLeftText(getString(com.dordatia.operator.R.string.string_quit));
        mToolbar.setRightText("");

        // The left toolbar icon follows the same rule as the back key: confirm while the upgrade
        // is running, leave directly once it has ended.
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mUpgradeEnd) {
                    showExitDialog();
                }else{
                    handleBack();
                }
            }
        });


        // Inverter firmware (LCD or DSP) shows versions from invModVerBean; gateway firmware reads
        // them from the analysis info map in the else branch.
        if (!mFirmwareModel.getDisplayName().startsWith(FG4E) && !mFirmwareModel.getDisplayName().equals("Flex Gateway")) {
            if (mFirmwareModel.getDisplayName().startsWith(LCD)) {
                // With exactly one target device its current version can be shown; with none or
                // several, a broadcast-upgrade text replaces the "from" line.
                if (deviceList != null && deviceList.size() == 1){
                    String versionFrom = String.format(getString(com.dordatia.operator.R.string.lcd_upgrade_from)
                            + " <font color='#ff5a22'>%s</font>", invModVerBean.getLcdver());
                    String versionTo = String.format(getString(com.dordatia.operator.R.string.lcd_upgrade_to)
                            + " : <font color='#ff5a22'>%s</font>", mFirmwareModel.getFirmwareVersion());
                    mVersionFromTv.setText(Html.fromHtml(versionFrom));
                    mVersionToTv.setText(Html.fromHtml(versionTo));
                }else{
                    mVersionFromTv.setText(getString(com.dordatia.operator.R.string.firmware_broadcast_upgrade));
                    String versionTo = String.format(getString(com.dordatia.operator.R.string.lcd_upgrade_to)
                            + " : <font color='#ff5a22'>%s</font>", mFirmwareModel.getFirmwareVersion());
                    mVersionToTv.setText(Html.fromHtml(versionTo));
                }
                mModelInfoTv.setText(mFirmwareModel.getHardwareModel() + ":" + LCD);
            } else if (mFirmwareModel.getDisplayName().startsWith(DSP)) {
                if (deviceList != null && deviceList.size() == 1){
                    String versionFrom = String.format(getString(com.dordatia.operator.R.string.lcd_upgrade_from)
                            + " <font color='#ff5a22'>%s</font>", invModVerBean.getDspver());
                    String versionTo = String.format(getString(com.dordatia.operator.R.string.lcd_upgrade_to)
                            + " : <font color='#ff5a22'>%s</font>", mFirmwareModel.getFirmwareVersion());
                    mVersionFromTv.setText(Html.fromHtml(versionFrom));
                    mVersionToTv.setText(Html.fromHtml(versionTo));
                }else{
                    mVersionFromTv.setText(getString(com.dordatia.operator.R.string.firmware_broadcast_upgrade));
                    String versionTo = String.format(getString(com.dordatia.operator.R.string.lcd_upgrade_to)
                            + " : <font color='#ff5a22'>%s</font>", mFirmwareModel.getFirmwareVersion());
                    mVersionToTv.setText(Html.fromHtml(versionTo));
                }

                mModelInfoTv.setText(mFirmwareModel.getHardwareModel() + ":" + DSP);
            }
        } else {
            // For gateway firmware the "from" version and model come from the same "Firmware Ver"
            // and "Model" entries that needDisEthernetCable reads.
            Map<String, String> infoMap = Analysis.getInstance().getInfoList();
            String version = infoMap.get("Firmware Ver");
            String model = infoMap.get("Model");
            mModelInfoTv.setText(model);
            String versionFrom = String.format(getString(com.dordatia.operator.R.string.lcd_upgrade_from)
                    + " <font color='#ff5a22'>%s</font>", version);
            String versionTo = String.format(getString(com.dordatia.operator.R.string.lcd_upgrade_to)
                    + " : <font color='#ff5a22'>%s</font>", mFirmwareModel.getFirmwareVersion());
            mVersionFromTv.setText(Html.fromHtml(versionFrom));
            mVersionToTv.setText(Html.fromHtml(versionTo));
        }


        // The upload time is formatted in two steps by StringUtil before the "uploaded" suffix is
        // added.
        mReleaseTimeTv.setText(StringUtil.Companion.formatStringDataV2(StringUtil.Companion.formatData(mFirmwareModel.getUploadAt())) + " " + getString(com.dordatia.operator.R.string.fgmain_upload_back));

        mFirmwareNameTv.setText(mFirmwareModel.getFileName());
        mUpgradeProgress.showBottomLine(true);
        mStep2Progress.showBottomLine(true);
        mStep3Progress.showBottomLine(true);
    }

    /**
     * 获取MainActivity实例
     *
     * @return MainActivity实例
     */
    private Connecter getMainActivity() {
        // Returns null when the host activity is not a Connecter; the callers that send commands
        // dereference the result without checking.
        if ((_mActivity instanceof Connecter)) {
            return (Connecter) _mActivity;
        } else {
            return null;
        }
    }

    /**
     * Keeps one progress row per device id string so that later status and result lines for the
     * same id update that row instead of adding another.
     */
    private Map<String, HorProgressView> progressViewMap = new HashMap<>();
    /**
     * Created with no Looper argument, so it handles messages on the thread that built the
     * fragment; view changes are made here, not in the receiver.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HorProgressView view;
            switch (msg.what) {
                case UPGRADE_FILE_FRAME:         //正在传输固件文件
                    // getPackageSize is read as a float, so the division below is done in floating
                    // point before rounding up.
                    float totalPackage = B4eUpgradeProtocol.getPackageSize();
                    // Rounds up, so the bar never shows 0% once part 1 is acknowledged; with 40
                    // parts, part 1 gives ceil(1/40*100) = ceil(2.5) = 3%.
                    int progress = (int) (Math.ceil(mBinPartSeek / totalPackage * 100));
                    mUpgradeProgress.setProgress(progress);
                    String prefix = "Transmiting firmware file ";
                    mUpgradeProgress.setShowInfo(prefix + progress + "%");
                    // The last part is reached when the index equals the part count; only then
                    // does the file step finish.
                    if (mBinPartSeek == totalPackage) {
                        mTransferFileStatus = TransferFileSatus.END;
                        Message message = Message.obtain();
                        message.what = SHOW_STATUS;
                        message.obj = "Check image executing";
                        mHandler.sendMessage(message);
                        // The end command has a 5 s timeout and no retry count set;
                        // mTransferFileStatus is already END, so later frames are read as device
                        // pushes.
                        byte[] endCommand = B4eUpgradeProtocol.sendEndCommand();
                        LinkitCommand command = new LinkitCommand();
                        command.setTimeOut(5000);
                        command.setBody(endCommand);
                        getMainActivity().sendCommand(command);
                    } else {
                        // Goes on to the next part; its brief is sent here and its data frame
                        // follows once the brief is acknowledged.
                        mBinPartSeek++;
                        sendFrameBrief();
                    }
                    break;

                case SHOW_ERROR_DIALOG://弹出错误信息Msg
                    String message = (String) msg.obj;
                    // Any error resets the main transfer bar to zero before the dialog is shown.
                    mUpgradeProgress.setProgress(0);
                    showErrorDialog(message);
                    break;
                case SHOW_STATUS:           //升级状态通知
                    String description = (String) msg.obj;
                    // Gateway upgrades use the fixed three-step layout; inverter upgrades build
                    // dynamic rows in mProgressContent instead.
                    if ("CPS-FG4E-US".equals(deviceModelStr)) {
                        if (mStep2Progress.getVisibility() != View.VISIBLE) {
                            mUpgradeProgress.setProgress(100);
                            mStep2Progress.setVisibility(View.VISIBLE);
                        }

                        // Only the last word is taken as a percentage, so "Writing flash 45%" sets
                        // step 2 to 45 while the full text is shown as its label.
                        String[] desArray = description.split(" ");
                        String str = desArray[desArray.length - 1];   //如果为百分比,则取得倒数第一位
                        if (CommApi.isContainPercentStrTwo(str)) {
                            int p = Integer.valueOf(str.substring(0, str.length() - 1));
                            mStep2Progress.setShowInfo(description.trim());
                            mStep2Progress.setProgress(p);
                        } else {
                            mStep2Progress.setShowInfo(description.trim());
                        }
                    } else {
                        // On the first status with no rows yet, every device in deviceList gets a
                        // row showing the same text; this is skipped after CONTINUE_UPGRADE and
                        // when deviceList is null.
                        if (progressViewMap.size() == 0 && !continueUpgrade && deviceList != null) {
                            for (int i = 0; i < deviceList.size(); i++) {
                                view = new HorProgressView(getContext());
                                LinearLayout.LayoutParams layoutParams
                                        = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        (int) getResources().getDimension(com.dordatia.operator.R.dimen.dimen_100)
                                );
                                layoutParams.setMargins(0, 5, 0, 0);
                                view.setBackgroundColor(getResources().getColor(com.dordatia.operator.R.color.white));
                                view.showBottomLine(true);
                                view.setShowInfo(description.trim());
                                mProgressContent.addView(view, layoutParams);
                                progressViewMap.put(deviceList.get(i), view);
                            }
                        } else {
                            // Status lines are read as "id ... percent last-word": for "5 Writing
                            // 60% done", id is "5" and the progress word is "60%".
                            String[] ss = description.split(" ");
                            String progressStr = ss[ss.length - 2];
                            String id = ss[0];
                            view = progressViewMap.get(id);

                            if (view == null) {
                                try {
                                    // 只为数字编号的设备新建进度条
                                    Integer.valueOf(id);
                                    view = new HorProgressView(getContext());
                                    LinearLayout.LayoutParams layoutParams
                                            = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            (int) getResources().getDimension(com.dordatia.operator.R.dimen.dimen_100));
                                    layoutParams.setMargins(0, 5, 0, 0);
                                    view.setBackgroundColor(getResources().getColor(com.dordatia.operator.R.color.white));
                                    view.showBottomLine(true);
                                    view.setShowInfo(description.trim());
                                    mProgressContent.addView(view, layoutParams);
                                    progressViewMap.put(id, view);
                                } catch (Exception e) {
                                    // A non-numeric first word makes Integer.valueOf throw and the
                                    // whole message is dropped, so gateway-wide lines never create
                                    // a row.
                                    return;
                                }
                            }
                            // A percent that fails to parse leaves the row at 0 while its label is
                            // still updated.
                            if (CommApi.isContainPercentStr(description)) {
                                String p = progressStr.substring(0, progressStr.length() - 1);
                                int percent = 0;
                                try {
                                    percent = Integer.valueOf(p);
                                } catch (Exception e) {
                                }
                                view.setShowInfo(description.trim());
                                view.setProgress(percent);
                            } else {
                                if (view != null) {
                                    view.setShowInfo(description.trim());
                                }
                            }
                        }
                    }
                    break;

                case SHOW_END://升级结果通知
                    // Result lines are read as "id result", e.g. "7 Succeed" gives id "7" and
                    // result "Succeed".
                    String s = (String) msg.obj;
                    if ("CPS-FG4E-US".equals(deviceModelStr)) {
                        mStep2Progress.setProgress(100);
                        mStep3Progress.setVisibility(View.VISIBLE);
                        mStep3Progress.setShowInfo("Execute Finished");
                    }
                    String[] ss = s.split(" ");
                    if (!"CPS-FG4E-US".equals(deviceModelStr)) {
                        // This summary line ends the inverter upgrade: step 3 is shown, the
                        // completion dialog opens and leaving no longer asks for confirmation.
                        if (s.contains("All device upgrade finished")) {
                            mStep3Progress.setVisibility(View.VISIBLE);
                            mStep3Progress.setShowInfo("Execute Finished");
                            showUpgradeCompleteDialog();
                            mUpgradeEnd = true;
                            return;
                        }
                        // A result for an id with no row yet gets a new row, so devices not in
                        // deviceList still show their result.
                        String id = ss[0];
                        String info = ss[1];
                        view = progressViewMap.get(id);

                        if (view == null && view == null) {
                            view = new HorProgressView(getContext());
                            LinearLayout.LayoutParams layoutParams
                                    = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    (int)getResources().getDimension(com.dordatia.operator.R.dimen.dimen_100));
                            layoutParams.setMargins(0, 5, 0, 0);
                            view.setBackgroundColor(getResources().getColor(com.dordatia.operator.R.color.white));
                            view.showBottomLine(true);
                            view.setShowInfo(info.trim());
                            mProgressContent.addView(view, layoutParams);
                            progressViewMap.put(id, view);
                        }
                        // "Failed" is matched as a substring but "Succeed" must match exactly; any
                        // other result word changes nothing.
                        if (info.contains("Failed")) {
                            // The first space is doubled for display, so "7 Succeed" is shown as
                            // "7  Succeed".
                            view.setShowInfo(s.replaceFirst(" ", "  "));
                            view.setProgress(100);
                            view.setProgressColor(getResources().getColor(com.dordatia.operator.R.color.red));
                        } else if ("Succeed".equals(info)) {
                            view.setProgress(100);
                            view.setShowInfo(s.replaceFirst(" ", "  "));
                        }
                    } else {
                        //通知结束升级成功对话框
                        showSucceedDialog();
                    }
                    break;
                case FILE_EXISTED: //文件已存在，直接去执行升级
                    // Skips the part transfer: status goes straight to END and the check step
                    // starts as if the last part had been sent.
                    mTransferFileStatus = TransferFileSatus.END;
                    mUpgradeProgress.setProgress(100);
                    mUpgradeProgress.setShowInfo("File Already Existed");
                    Message message2 = Message.obtain();
                    message2.what = SHOW_STATUS;
                    message2.obj = "Check image executing";
                    mHandler.sendMessage(message2);
                    break;
                case CONTINUE_UPGRADE:
                    mTransferFileStatus = TransferFileSatus.END;
                    mUpgradeProgress.setProgress(100);
                    mUpgradeProgress.setShowInfo("Upgrading running");
                    Message message3 = Message.obtain();
                    message3.what = SHOW_STATUS;
                    // Set before the status message is handled, so the first SHOW_STATUS takes the
                    // per-id path and doesn't pre-build rows.
                    continueUpgrade = true;
                    message3.obj = "Check image executing";
                    mHandler.sendMessage(message3);
                    break;
            }
        }
    };

    /**
     * Defaults to the gateway model and is overwritten by sendTargetPackage, which runs before any
     * status or result can arrive; both handler branches key on it.
     */
    private String deviceModelStr = "CPS-FG4E-US";
    /**
     * Device ids sent with the target frame and used to pre-build progress rows; null means no id
     * list is sent.
     */
    private List<String> deviceList;
    private InvModVerBean invModVerBean;
    /**
     * 传输文件状态 默认初始化值为BEFORE
     */
    private TransferFileSatus mTransferFileStatus = TransferFileSatus.BEFORE;

    /**
     * Drives the upgrade from device answers: in BEFORE it waits for the target-frame answer, in
     * DOING it paces brief/data pairs, and in END it reads text pushes.
     */
    private TcpReceiveInterface mReceiver = new TcpReceiveInterface() {

        @Override
        public void receiveAgent(byte[] command, byte[] response) {
            // Once the file transfer has reached END, the frames are the device's pushes (the host
            // hands a push on with the end command it follows); before that they are ignored.
            if (mTransferFileStatus == TransferFileSatus.END) {
                byte[] data = LinKitProtocol.getAgentData(response);
                if (data != null) {
                    try {
                        // Underscores become spaces before matching, so a push "ugRes_7_Succeed"
                        // turns into "ugRes 7 Succeed", then "7 Succeed" after the prefix is
                        // stripped.
                        String resultMsg = new String(data, "UTF-8").trim().replace("_", " ");
                        if (resultMsg.startsWith("Error")) {                                 //有错误信息:弹出错误对话框显示
                            if (mHandler != null) {
                                // Only the first line of a multi-line error is shown.
                                String errorStr = resultMsg.split("\r\n")[0];
                                Message errorMessage = Message.obtain();
                                errorMessage.what = SHOW_ERROR_DIALOG;
                                errorMessage.obj = errorStr;
                                mHandler.sendMessage(errorMessage);
                            }
                        } else if ((mTransferFileStatus == TransferFileSatus.END) && resultMsg.startsWith("ugStatus")) {    //升级状态
                            if (mHandler != null) {
                                Message message = Message.obtain();
                                message.what = SHOW_STATUS;
                                String showMsg = resultMsg.replace("ugStatus", "");
                                message.obj = showMsg.trim();
                                mHandler.sendMessage(message);
                            }
                        } else if ((mTransferFileStatus == TransferFileSatus.END) && resultMsg.startsWith("ugRes")) {    //结果信息
                            if (mHandler != null) {
                                Message message = Message.obtain();
                                message.what = SHOW_END;
                                String showMsg = resultMsg.replace("ugRes", "");
                                message.obj = showMsg.trim();
                                mHandler.sendMessage(message);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The command type is read from the sent command, not from the response, to match
                // the answer to the frame that caused it.
                int cmdCode = LinKitProtocol.getAgentCommandType(command);
                // An OK answer starts the transfer with part mBinPartSeek (1 at this point);
                // answers that match none of the four checks leave the status at BEFORE.
                if ((cmdCode == 0x0b) && (mTransferFileStatus == TransferFileSatus.BEFORE)) {
                    if (LinKitProtocol.isOkResponse(response)) {                 //0b中有OK响应
                        mTransferFileStatus = TransferFileSatus.DOING;
                        sendFrameBrief();
                    } else if (LinKitProtocol.isFileExistedResponse(response)) { //0b中有FILE EXISTED回复
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(FILE_EXISTED);
                        }
                    } else if (LinKitProtocol.isNoteResponse(response)) {
                        if (mHandler != null) {
                            // A note response skips the transfer and marks the upgrade as already
                            // running.
                            mHandler.sendEmptyMessage(CONTINUE_UPGRADE);
                        }
                    } else if (LinKitProtocol.isErrorResponse(response)) {       //0b中有ERROR响应
                        byte[] content = LinKitProtocol.getDataContent(response);
                        try {
                            if (mHandler != null) {
                                String errContent = new String(content, "UTF-8");
                                String errStr = errContent.split("\r\n")[0];     //只取第一行

                                Message errorMessage = Message.obtain();
                                errorMessage.obj = errStr;
                                errorMessage.what = SHOW_ERROR_DIALOG;
                                mHandler.sendMessage(errorMessage);
                                // A rejected target frame ends the session, so later back presses
                                // leave without confirmation.
                                mUpgradeEnd = true;
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (mTransferFileStatus == TransferFileSatus.DOING) {
                    if (LinKitProtocol.isOkResponse(response)) {    //固件包/包描述回复中有OK响应
                        // A short 0x0c command is taken as a part brief; its OK is followed by the
                        // data frame for the same mBinPartSeek.
                        if ((0x0c == cmdCode) && (command.length < 100)) {       //固件包简介回复，直接发发送固件包
                            sendFramePackage();
                        } else if ((0x12 != cmdCode) && (0x13 != cmdCode)) { //固件包回复OK:继续发送下一个固件包简介
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(UPGRADE_FILE_FRAME);
                            }
                        }
                    } else {
                        //错误响应：显示错误信息
                        byte[] content = LinKitProtocol.getDataContent(response);
                        // During DOING any non-OK answer shows its data content as an error dialog
                        // right here, without going through mHandler.
                        try {
                            String errStr = new String(content, "UTF-8");
                            showErrorDialog(errStr);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void receiveModbus(byte[] command, byte[] response) {

        }

        @Override
        public void commandTimeOut(byte[] command, String reason) {
            // The timed-out command is popped from the activity's queue before any resend, so the
            // resend is not queued behind it.
            int cmdType = LinKitProtocol.getAgentCommandType(command);
            getMainActivity().popCommand();
            // A data frame is found by comparing bytes with the current part's data; on timeout
            // the pair restarts with that part's brief.
            if (Arrays.equals(command, B4eUpgradeProtocol.getBinPartData(mBinPartSeek))) //固件包，设备无响应时，重发
                sendFrameBrief();
            else if ((0x0c == cmdType) && (command.length < 100)) {         //固件包简介
                // A brief that times out is followed by its data frame anyway, with the index
                // unchanged.
                sendFramePackage();
            } else{
                // Any other timeout ends in a dialog: the generic failure text when no reason is
                // given, otherwise the reason itself.
                if(TextUtils.isEmpty(reason)) {
                    showUpgradeFailedDialog();
                }else{
                    showErrorDialog(reason);
                }
            }
        }
    };

    /**
     * 发送当前固件包简介
     */
    private void sendFrameBrief() {
        // Builds the brief for part mBinPartSeek; its OK answer is what triggers sendFramePackage
        // for the same part.
        byte[] framePackageBrief = B4eUpgradeProtocol.getBinPartDataBrief(mBinPartSeek);
        LinkitCommand command = new LinkitCommand();
        command.setTimeOut(3000);
        // The brief is given 2 retries at 3 s each; the data frame below sets no retry count and
        // relies on commandTimeOut to restart the pair.
        command.setRetryTimes(2);
        command.setBody(framePackageBrief);
        getMainActivity().sendCommand(command);
    }

    /**
     * '0c'固件包简介回复OK, 发送固件包
     */
    private void sendFramePackage() {
        byte[] framePackage = B4eUpgradeProtocol.getBinPartData(mBinPartSeek);
        LinkitCommand command = new LinkitCommand();
        command.setTimeOut(3000);
        // The data frame's OK reaches mReceiver as a non-0x0c command and moves the transfer on
        // through UPGRADE_FILE_FRAME.
        command.setBody(framePackage);
        getMainActivity().sendCommand(command);
    }

    /**
     * 发送升级目标信息帧
     */
    private void sendTargetPackage() {
        // The target frame carries file name, MD5, file path, device model and optional device
        // ids; the device's answer to it decides between transferring, skipping or continuing.
        B4eUpgradeProtocol.UpgradeTarget upgradeTarget = new B4eUpgradeProtocol.UpgradeTarget();
        upgradeTarget.setFileName(mFirmwareModel.getFileName());
        upgradeTarget.setMd5(mFirmwareModel.getMd5());
        String model = mFirmwareModel.getDisplayName();
        File filesDir = getActivity().getFilesDir();
        String path = filesDir.getAbsolutePath();

        // Without a device list no ids are set on the target.
        if (deviceList != null) {
            upgradeTarget.setIdList(deviceList);
        }

        // Gateway firmware is read from a path saved in preferences when the record is checked,
        // otherwise from the app's folder on external storage, named by the record id.
        if (model.startsWith(FG4E) || mFirmwareModel.getDisplayName().startsWith("Flex Gateway")) {
            File pathDir = new File(path, "B4E");
            String fileId = mFirmwareModel.get_id();
            File fileFromSdcard = new File(Environment.getExternalStorageDirectory(),
                    Constants.Companion.getAPP_PIC_LINKIT_PATH() + "/" + mFirmwareModel.get_id());

            upgradeTarget.setFilePath(mFirmwareModel.isCheck() ? SharedPrefUtil.Companion.with(onContext()).getStringEntity
                    (Constants.Companion.getNEW_APP_FIRMWARE_G2_PATH()) : fileFromSdcard.getAbsolutePath());

            // deviceModelStr must be set here, before any reply, since SHOW_STATUS and SHOW_END
            // branch on it; a display name matching no prefix leaves the gateway default.
            deviceModelStr = "CPS-FG4E-US";
            upgradeTarget.setDeviceModel("CPS-FG4E-US");
        } else if (model.startsWith(LCD)) {
            File pathDir = new File(path, LCD);
            String fileId = mFirmwareModel.get_id();
            // Inverter firmware is read from filesDir/LCD/<id> or filesDir/DSP/<id>, using the
            // same record id as the file name.
            upgradeTarget.setFilePath(new File(pathDir.getAbsoluteFile() + "/" + fileId).getAbsolutePath());
            deviceModelStr = "InvLCD";
            upgradeTarget.setDeviceModel("InvLCD");
        } else if (model.startsWith(DSP)) {
            File pathDir = new File(path, DSP);
            String fileId = mFirmwareModel.get_id();
            upgradeTarget.setFilePath(new File(pathDir.getAbsoluteFile() + "/" + fileId).getAbsolutePath());
            deviceModelStr = "InvDSP";
            upgradeTarget.setDeviceModel("InvDSP");
        }
        // Sent with a 4 s timeout and 2 retries; its answer is handled in the BEFORE branch of
        // mReceiver.
        byte[] targetByte = B4eUpgradeProtocol.getG2TargetByte(upgradeTarget);
        LinkitCommand command = new LinkitCommand();
        command.setTimeOut(4 * 1000);
        command.setRetryTimes(2);
        command.setBody(targetByte);
        getMainActivity().sendCommand(command);
    }

    /**
     * The error dialog's OK leaves the screen; cancel leaves the user on the page.
     */
    private void showErrorDialog(String message) {
        LinkitDialog dialog = new LinkitDialog(getActivity());
        dialog.setContent(message);
        dialog.setTitleIcon(getString(com.dordatia.operator.R.string.fa_warn));
        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                handleBack();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.showMyDialog();
    }

    /**
     * Set once the session is over (completion summary or rejected target); while false, back and
     * the quit icon ask for confirmation.
     */
    private boolean mUpgradeEnd = false;

    private void showExitDialog() {
        LinkitDialog dialog = new LinkitDialog(_mActivity);
        dialog.setOnCancelListener();
        // Once the file is on the device the warning is about leaving status monitoring; before
        // that it warns that the file transfer will stop.
        if (mTransferFileStatus == TransferFileSatus.END) {
            dialog.setContent(getString(com.dordatia.operator.R.string.exit_show_status));
        } else {
            dialog.setContent(getString(com.dordatia.operator.R.string.exit_in_transfer_file));
        }
        dialog.setTitleIcon(getString(com.dordatia.operator.R.string.fa_link));
        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                handleBack();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.showMyDialog();
    }

    /**
     * Chooses how handleBack leaves: drop the device connection when true, pop the fragment when
     * false.
     */
    private boolean isAutoUpgrade=false;

    /**
     * 通知结束升级成功对话框
     */
    private void showSucceedDialog() {
        // The timestamp is taken when success is reported, not when the dialog appears 2 s later,
        // and is kept as the dialog's tag.
        final long val = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The page may have been left within the delay; nothing is shown then.
                if (!isAdded()) return;
                LinkitDialog dialog = new LinkitDialog(_mActivity);
                dialog.setTag(val);
                if (deviceModelStr.equals("CPS-FG4E-US")) {
                    dialog.setContent(getString(com.dordatia.operator.R.string.connect_will_disconnect));
                    dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                        @Override
                        public void onClick() {
                            // On OK for the gateway, the success flag and the stored timestamp are
                            // written to preferences before the link is dropped as a user
                            // disconnect.
                            SPUtils.put(getActivity(), Constant.B4E_UPGRADE_SUCCESS, true);
                            long t = (long) dialog.getTag();
                            SPUtils.put(getActivity(), Constant.LINKIT_CONNECT_INTERVAL, t);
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
                // The success dialog can't be dismissed by cancel; for inverter models it has no
                // OK listener, so it only informs.
                dialog.setCancelAble(false);
                dialog.showMyDialog();
            }
        }, 2000);
    }

    /**
     * 显示升级失败对话框
     */
    private void showUpgradeFailedDialog() {
        // Shown for a timeout with no reason; OK leaves the screen as handleBack decides.
        LinkitDialog dialog = new LinkitDialog(_mActivity);
        dialog.setContent(getString(com.dordatia.operator.R.string.common_firmware_upgrade_fail));
        dialog.setTitleIcon(getString(com.dordatia.operator.R.string.fa_link));
        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                handleBack();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.showMyDialog();
    }

    /**
     * Shown after the all-devices summary line; both buttons only close it, so the screen stays
     * open with each device's final row.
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
}
