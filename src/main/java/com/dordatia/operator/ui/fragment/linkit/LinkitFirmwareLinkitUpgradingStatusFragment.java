/*
 * Drives a LinKIT firmware upgrade from one screen: initViews fills the header from the
 * FirmwareInfo argument and calls doUpgrade, which loads the whole file into mContent and sends
 * the start command. Replies arrive in mReceiveDataListener, which is attached only while the
 * fragment is visible. OK replies that acknowledge a frame advance mBinSeek and call sendBinData
 * for the next 1024-byte slice; once the index passes the frame count, sendUpgradeEndCommand runs
 * instead. Each sent frame posts a message to mHandler, which turns mBinSeek into the upload
 * percentage, while status text from the device drives mStatusView. A timeout resets mBinSeek to 1
 * and the upload bar to 0.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.g3.utils.StringUtil;
import com.dordatia.operator.Event.EventGatewayRefresh;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.db.dao.FirmwareInfo;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.HorProgressView;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.hwangjr.rxbus.RxBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Streams a firmware file to the LinKIT in 1024-byte frames and shows two bars: mProgressView for
 * the file upload and mStatusView for the device's own upgrade status. mFirmware is read back
 * from the arguments that newInstance sets, as initViews starts.
 */
public class LinkitFirmwareLinkitUpgradingStatusFragment extends BaseSupportFragment {
    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.shadow_view)
    View mShadowView;
    @BindView(R.id.sn_tv)
    MyTextView mSnTv;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.from_tv)
    MyTextView mFromTv;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.to_tv)
    MyTextView mToTv;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.firmware_name_tv)
    MyTextView mFirmwareNameTv;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.release_time_tv)
    MyTextView mReleaseTimeTv;
    @BindView(R.id.progress_view)
    HorProgressView mProgressView;
    @BindView(R.id.status_view)
    HorProgressView mStatusView;
    /**
     * Looked up with findViewById in initViews rather than bound, so unbind leaves it set. It is
     * made visible by an OK reply for command type 19.
     */
    private TextView toBarTV;

    Unbinder unbinder;

    private FirmwareInfo mFirmware = null;
    /**
     * The whole firmware file, filled by doUpgrade; sendBinData slices it, and its length sets the
     * frame count. If opening the file fails, the earlier content stays.
     */
    private byte[] mContent = new byte[0];
    /**
     * One-based index of the frame to send next. It is set to 1 by an OK for type 15 and by any
     * timeout, and raised by one per acknowledged frame; a value above the frame count means the
     * file is fully sent.
     */
    private int mBinSeek = 0;
    /**
     * Length of the current frame: PACKAGE_SIZE for every frame but the last, which carries the
     * remainder.
     */
    int frameSize = 0;
    /**
     * Data of the most recent frame. The type 12 reply wraps it with onSendLinkitFirmware, and the
     * default branch compares the acknowledged command with onSendB4EFirmware built from it.
     */
    private byte[] bytes = new byte[0];
    private final int PACKAGE_SIZE = 1024;
    private static final String FIRMWARE = "firmware";

    // 接收Agent回传数据
    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void receiveAgent(byte[] command, byte[] result) {
            try {
                // Trims the reply and drops its last two characters. A trimmed reply shorter than
                // two characters becomes empty.
                String reply = new String(LinKitProtocol.getDataContent(result), "utf-8").trim().substring(0, Math.max(0, new String(LinKitProtocol.getDataContent(result), "utf-8").trim().length() - 2));
                // Command type read from the sent command; it picks the branch for a plain OK
                // reply.
                int cmd = LinKitProtocol.getAgentCommandType(command);

                // The branches are tried in order and only the first match runs. A file-existed
                // reply sets the upload bar to 100 and reveals the status bar.
                if (LinKitProtocol.isFileExistedResponse(result)) {
                    mProgressView.setProgress(100);
                    // Shows the piece between the first and second colon, or the whole reply when
                    // it has no colon; for example "a:b:c" shows "b".
                    String[] showinfo = reply.split(":");
                    if (showinfo.length > 1) {
                        mProgressView.setShowInfo(reply.split(":")[1]);
                    } else {
                        mProgressView.setShowInfo(reply.split(":")[0]);
                    }
                    mStatusView.setVisibility(View.VISIBLE);
                } else if (reply.contains("ugStatus")) {
                    String[] replys = reply.split(" ");
                    if (replys.length > 3) {
                        mStatusView.setShowInfo(replys[2].replace("_", " ") + "  " + replys[3].replace("_", " "));
                        // Reads up to three digits before "%", so "...45%" gives 45.
                        int sp = reply.indexOf("%");
                        if (sp > 0) {
                            int st = sp;
                            while (st > 0 && sp - st < 3 && Character.isDigit(reply.charAt(st - 1))) {
                                st--;
                            }
                            if (st < sp) {
                                float progress = Float.valueOf(reply.substring(st, sp));
                                mStatusView.setProgress(progress);
                            }
                        }
                    } else {
                        // Shorter status lines are joined with no separator, so "ugStatus idle"
                        // shows "ugStatusidle".
                        StringBuffer sb = new StringBuffer();
                        for (String rp : replys) {
                            sb.append(rp);
                        }
                        mStatusView.setShowInfo(sb.toString().replace("_", " "));
                    }
                } else if (reply.contains("ugRes")) {
                    // A result line: the marker is removed from the text and the status bar is set
                    // to full.
                    mStatusView.setShowInfo(reply.replace("ugRes", ""));
                    mStatusView.setProgress(100);
                } else if (LinKitProtocol.isOkResponse(result)) {
                    switch (cmd) {
                        // Resets the upload bar and points mBinSeek at the first frame; this
                        // branch sends no frame itself.
                        case 15:
                            mProgressView.setProgress(0);
                            mBinSeek = 1;

                            mStatusView.setVisibility(View.VISIBLE);

                            break;
                        case 11:
                            // An acknowledged frame moves to the next index and sends it.
                            // sendBinData sends the end command instead once the index passes the
                            // frame count.
                            mBinSeek += 1;
                            sendBinData();
                            break;
                        case 12:
                            // Wraps the data of the most recent frame with onSendLinkitFirmware
                            // and sends it with a 2000 ms timeout.
                            byte[] content2 = LinKitProtocol.onSendLinkitFirmware(bytes);
                            LinkitCommand command2 = new LinkitCommand();
                            command2.setBody(content2);
                            command2.setTimeOut(2000);
                            getMainActivity().sendCommand(command2);

                            break;
                        case 19:

                            mStatusView.setVisibility(View.VISIBLE);
                            toBarTV.setVisibility(View.VISIBLE);
                            break;
                        default:
                            // Any other OK counts as a frame acknowledgement only when the sent
                            // command equals onSendB4EFirmware built from the current frame bytes.
                            if (Arrays.equals(command, LinKitProtocol.onSendB4EFirmware(bytes))) {
                                mBinSeek += 1;
                                sendBinData();
                            }
                            break;
                    }
                }

                // Runs after the branches above and apart from them. A reply to the module version
                // query repeats the query on "toBeContinue", ends the transfer on "transEnd", and
                // otherwise restarts doUpgrade from the file.
                if (Arrays.equals(command, LinKitProtocol.getLinkitQryInvModVersCommand())) {
                    if (reply.contains("toBeContinue")) {
                        sendQryInvModVers();
                    } else if (reply.contains("transEnd")) {
                        sendUpgradeEndCommand();
                    } else {
                        doUpgrade();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void receiveModbus(byte[] command, byte[] result) {

        }

        @Override
        public void commandTimeOut(byte[] command, String error) {
            // Removes the timed-out command, then resets the transfer so that a later OK for type
            // 15 starts again from frame 1.
            getMainActivity().popCommand();
            mBinSeek = 1;
            mProgressView.setProgress(0);
            int cmd = LinKitProtocol.getAgentCommandType(command);
            // For command types 13, 14 and 15, a non-empty error is also written into the status
            // bar; other types only get the dialog below.
            switch (cmd) {
                case 13:
                    if (!TextUtils.isEmpty(error)) {
                        mStatusView.setShowInfo(error);
                    }
                    break;
                case 14:
                    if (!TextUtils.isEmpty(error)) {
                        mStatusView.setShowInfo(error);
                    }
                    break;
                case 15:
                    if (!TextUtils.isEmpty(error)) {
                        mStatusView.setShowInfo(error);
                    }
                    break;
            }

            // An empty or null error falls back to the generic timeout text.
            if (TextUtils.isEmpty(error)) {
                showTipsByDialog(getString(R.string.command_timeout_warn), null);
            } else {
                showTipsByDialog(error, null);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_linkit_firmware_upgrading, container, false);
        // Keeps the Unbinder so that onDestroyView can clear the bound views.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }


    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        if (getMainActivity() != null) {
            getMainActivity().removeReceiveListener(mReceiveDataListener);
        }
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (getMainActivity() != null) {
            getMainActivity().addReceiveListener(mReceiveDataListener);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        // Requires the firmware argument that newInstance stores; every line below that uses
        // mFirmware depends on it.
        mFirmware = (FirmwareInfo) getArguments().getSerializable(FIRMWARE);
        toBarTV = getView().findViewById(R.id.toBarTV);
        mStatusView.setShowInfo("Connecting");
        mFirmwareNameTv.setText(mFirmware.getFileName());
        // The upload time is parsed with the pattern yyyy-MM-dd'T'HH:mm:ss and reformatted for
        // display by CommonUtil.
        String releaseTime = CommonUtil.getYearMonthDayTime(StringUtil.Companion.formatData(mFirmware.getUploadAt(), "yyyy-MM-dd'T'HH:mm:ss"));
        mReleaseTimeTv.setText(releaseTime + " " + getString(R.string.fgmain_upload_back));
        mToolbar.setTvCenter(mFirmware.getFileName());
        mToolbar.setLeftText(getString(R.string.string_quit));
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });

        String SN = Analysis.getInstance().getLinkitSN();
        mSnTv.setText("SN: " + SN);

        // The current version comes from the Analysis entry keyed "Firmware Ver", not from the
        // FirmwareInfo.
        String fromversion = Analysis.getInstance().getInfoList().get("Firmware Ver");
        mFromTv.setText("From " + fromversion);
        mToTv.setText("To " + mFirmware.getFirmwareVersion());
        // Starts the upgrade as soon as the views are filled, with no user action.
        doUpgrade();
    }

    /**
     * Sends the module version query with one retry and no explicit timeout; its reply is routed
     * by the check at the end of receiveAgent.
     */
    private void sendQryInvModVers() {

        byte[] command = LinKitProtocol.getLinkitQryInvModVersCommand();
        LinkitCommand command2 = new LinkitCommand();
        command2.setRetryTimes(1);
        command2.setBody(command);
        getMainActivity().sendCommand(command2);
    }

    @Override
    public boolean onBackPressedSupport() {
        // Back is always consumed and routed to exit, which may ask for confirmation first.
        exit();
        return true;
    }

    /**
     * Returns null when the host activity does not implement Connecter; only the visibility
     * callbacks check for that.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        } else {
            return null;
        }
    }

    public static LinkitFirmwareLinkitUpgradingStatusFragment newInstance(FirmwareInfo firmware) {
        LinkitFirmwareLinkitUpgradingStatusFragment fragment = new LinkitFirmwareLinkitUpgradingStatusFragment();
        Bundle args = new Bundle();
        args.putSerializable(FIRMWARE, firmware);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private void exit() {
        // Only the upload bar decides whether to warn. A value above 0 other than 100, such as 40,
        // asks first, while 0 or 100 disconnects straight away; mStatusView is not consulted.
        final int progress = (int) mProgressView.getProgress();
        if (0 < progress && 100 != progress) {
            LinkitDialog myDialog = new LinkitDialog(getActivity());
            myDialog.setTitleIcon(getString(R.string.fa_warning));
            myDialog.setOnCancelListener();
            myDialog.setContent("LinKIT in the process of being upgraded, still exit?");
            myDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                @Override
                public void onClick() {
                    // Confirmed exit: posts EventGatewayRefresh(3), marks the disconnect as made
                    // by the user, then disconnects.
                    RxBus.get().post(new EventGatewayRefresh(3));
                    getMainActivity().setDisconnectByUser(true);
                    getMainActivity().disconnect();
                }

                @Override
                public void onCancel() {

                }
            });
            myDialog.showMyDialog();
        } else {
            RxBus.get().post(new EventGatewayRefresh(3));
            getMainActivity().setDisconnectByUser(true);
            getMainActivity().disconnect();
        }
    }

    public void doUpgrade() {

        try {
            File binFile = new File(mFirmware.getLocalPath());
            InputStream binInputStream  = new FileInputStream(binFile);
            int binLength;
            try {
                // Reads the whole file in one call, sized by available(). The header's length and
                // the frame slicing both use this same binLength.
                binLength = binInputStream.available();
                mContent = new byte[binLength];
                binInputStream.read(mContent);
            } finally {
                binInputStream.close();
            }
            // This local array is distinct from the bytes field. The start command carries module,
            // file name, CRC32, byte length, product code and parameter as one space-separated
            // string.
            byte[] bytes = LinKitProtocol.getMyLinkitUpgradeStep1cnm(mFirmware.getModule()+" "+mFirmware.getFileName() + " " + mFirmware.getCrc32() + " " + binLength + " " + mFirmware.getProductCode()+
                    " "+mFirmware.getFirmwareParameter());

            LinkitCommand command = new LinkitCommand();
            command.setBody(bytes);
            command.setTimeOut(2000);
            command.setRetryTimes(1);
            // Sent with a 2000 ms timeout and one retry; a timeout reaches commandTimeOut.
            getMainActivity().sendCommand(command);

        } catch (IOException e) {
            e.printStackTrace();
            mStatusView.setShowInfo("Firmware file unreadable");
        }
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1001) {
                float total = (float) msg.arg1;
                // The percentage is mBinSeek over the frame count, rounded up: frame 1 of 3 gives
                // 33.3, shown as 34%, and the last frame gives 100%.
                float progress = mBinSeek / total;
                int previous = (int) Math.ceil(progress * 100);
                mProgressView.setProgress(previous);
                String string = "1. Upload Firmware File " + previous + "%";
                mProgressView.setShowInfo(string);
            }
        }
    };

    private void sendBinData() {
        // The frame count is the length divided by 1024, rounded up: 2500 bytes give 3 frames of
        // 1024, 1024 and 452 bytes.
        int count = mContent.length / PACKAGE_SIZE;
        if ((mContent.length % PACKAGE_SIZE) != 0) {
            count += 1;
        }
        // Past the last frame, the end command goes out instead. An empty mContent gives a count
        // of 0, so this fires at once.
        if (mBinSeek > count) {//sent
            sendUpgradeEndCommand();
            return;
        }
        frameSize = 0;
        if (mBinSeek < count) {
            frameSize = PACKAGE_SIZE;
        } else {//last buf
            frameSize = mContent.length - (count - 1) * PACKAGE_SIZE;
        }
        bytes = new byte[frameSize];
        // Byte offset of the one-based frame; for example, frame 3 starts at byte 2048.
        int start = (mBinSeek - 1) * PACKAGE_SIZE;
        System.arraycopy(mContent, start, bytes, 0, frameSize);
        byte[] bodyContent = LinKitProtocol.getMyFileLinkitUpgradeBin(frameSize, mBinSeek, bytes);
        LinkitCommand command = new LinkitCommand();
        command.setBody(bodyContent);
        // Frames get a 5000 ms timeout and one retry.
        command.setTimeOut(5000);
        command.setRetryTimes(1);
        getMainActivity().sendCommand(command);
        // Progress is posted after the send, so the bar reflects the frame just handed to
        // sendCommand.
        Message msg = Message.obtain();
        msg.what = 1001;
        msg.arg1 = count;
        mHandler.sendMessage(msg);
    }

    private void sendUpgradeEndCommand() {
        // Sent with a 5000 ms timeout and no retry count set.
        byte[] content = LinKitProtocol.onSendLinkitEndFirmware();
        LinkitCommand command = new LinkitCommand();
        command.setBody(content);
        command.setTimeOut(5000);
        getMainActivity().sendCommand(command);
    }

}
