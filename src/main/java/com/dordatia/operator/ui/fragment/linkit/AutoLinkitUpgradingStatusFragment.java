/*
 * Uploads a firmware file to a LinKIT device in 256-byte chunks and shows the progress. initViews
 * reads the bean passed through newInstance, fills the labels and calls doUpgrade, which loads the
 * file into mContent and sends a first command with its length. From then on, mReceiveDataListener
 * drives the upload: each OK reply calls sendBinData for the next chunk, counted by the shared
 * mBinSeek, until the end command goes out. sendBinData posts progress to mHandler, and exit asks
 * for confirmation while an upload is part way through.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.bean.LinkitFirmwareBean;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.HorProgressView;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.zeninfor.operator.googleMapChint.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AutoLinkitUpgradingStatusFragment extends BaseSupportFragment {

    /**
     * Chunk size in bytes that sendBinData uses to split mContent; only the last chunk can be
     * shorter.
     */
    private final int PACKAGE_SIZE = 256;
    private static final String FIRMWARE = "firmware";
    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(com.dordatia.operator.R.id.shadow_view)
    View mShadowView;
    @BindView(com.dordatia.operator.R.id.sn_tv)
    MyTextView mSnTv;
    @BindView(R.id.from_tv)
    MyTextView mFromTv;
    @BindView(R.id.to_tv)
    MyTextView mToTv;
    @BindView(R.id.firmware_name_tv)
    MyTextView mFirmwareNameTv;
    @BindView(R.id.release_time_tv)
    MyTextView mReleaseTimeTv;
    @BindView(com.dordatia.operator.R.id.progress_view)
    HorProgressView mProgressView;
    @BindView(com.dordatia.operator.R.id.status_view)
    HorProgressView mStatusView;
    Unbinder unbinder;
    private LinkitFirmwareBean mFirmware = null;
    private byte[] mContent;
    /**
     * 1-based number of the chunk being sent, shared by the reply listener, the timeout path,
     * sendBinData and mHandler; it goes back to 1 on start, on timeout and at the end.
     */
    private int mBinSeek = 1;

    public AutoLinkitUpgradingStatusFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.dordatia.operator.R.layout.fragment_linkit_upgrading_status, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        // Replies are only listened for while this fragment is visible, so replies that arrive
        // while it is hidden do not move the upload forward.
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * 初始化界面
     */
    private void initViews() {

        // mFirmware is read back from the arguments that newInstance sets; the upload starts as soon
        // as the views are ready.
        mFirmware = (LinkitFirmwareBean) getArguments().getSerializable(FIRMWARE);
        // The success text is set up front; the listener makes mStatusView visible only after an
        // OK end reply, and a timeout replaces the text.
        mStatusView.setShowInfo("2. Execute succeed");
        mFirmwareNameTv.setText(mFirmware.getFileName());
        mReleaseTimeTv.setText(getString(com.dordatia.operator.R.string.fgmain_upload_back));

        mToolbar.setTvCenter("Upgrade linKIT");
        mToolbar.setLeftText(getString(com.dordatia.operator.R.string.string_quit));
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
        String linkitSN = Analysis.getInstance().getLinkitSN();
        mSnTv.setText("SN: " + linkitSN);
        String linkitVersion = Analysis.getInstance().getLinkitVersion();
        mFromTv.setText("From " + linkitVersion);
        mToTv.setText("To " + mFirmware.getFirmwareVersion());
        doUpgrade();
    }


    @Override
    public boolean onBackPressedSupport() {
        exit();
        return true;
    }

    /**
     * Returns null when the host activity does not implement Connecter; the visibility callbacks
     * and doUpgrade check for that before using it.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter)
            return (Connecter) _mActivity;
        return null;
    }


    /**
     * 创建该Fragment
     */
    public static AutoLinkitUpgradingStatusFragment newInstance(LinkitFirmwareBean bean) {
        // The bean travels in the arguments Bundle under FIRMWARE and is read back in initViews.
        AutoLinkitUpgradingStatusFragment fragment = new AutoLinkitUpgradingStatusFragment();
        Bundle args = new Bundle();
        args.putSerializable(FIRMWARE, bean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private void exit() {
        // Progress is 0 before any chunk, after the end reply and after a timeout, and 100 once
        // the last chunk is out; only values in between count as an upload in progress.
        int progress = (int) mProgressView.getProgress();
        if (progress > 0 && 100 != progress) {
            // 弹窗提示正在升级LinKit
            LinkitDialog mLinkitDialog = new LinkitDialog(getActivity());
            mLinkitDialog.setTitleIcon(getString(com.dordatia.operator.R.string.fa_warning));
            mLinkitDialog.setOnCancelListener();
            mLinkitDialog.setContent("LinKIT in the process of being upgraded, still exit?");
            // 点击确认按钮监听事件
            mLinkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {

                @Override
                public void onCancel() {

                }

                @Override
                public void onClick() {
                    // Confirming calls clearCommndQueue and pops the fragment; cancelling does
                    // nothing, so the upload goes on.
                    getMainActivity().clearCommndQueue();
                    pop();
                }
            });
            mLinkitDialog.showMyDialog();
        } else {
            // 马上退出
            getMainActivity().clearCommndQueue();
            pop();
        }
    }

    /**
     * 接收数据的回调
     */
    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void receiveModbus(byte[] request, byte[] response) {

        }

        // Only OK replies move the upload forward; a reply that is not OK leaves mBinSeek as it is
        // and sends nothing more.
        @Override
        public void receiveAgent(byte[] request, byte[] response) {
            //查看Agent命令返回是否正确
            if (LinKitProtocol.isOkResponse(response)) {
                //获取Agent命令类型
                int commandType = LinKitProtocol.getAgentCommandType(request);
                // An OK reply to a type 13 request starts the chunk loop at chunk 1; this is a
                // separate if, so the checks below still run but do not match.
                if (commandType == 13) {
                    mBinSeek = 1;
                    sendBinData();
                }
                // Each OK reply to a chunk moves on to the next one; sendBinData decides whether
                // that is another chunk or the end command.
                if (commandType == 14) {
                    //bin data
                    mBinSeek++;
                    sendBinData();
                } else if (commandType == 15) {
                    //end of upgrade
                    mProgressView.setProgress(0);
                    // With progress back at 0, exit leaves at once without the confirmation
                    // dialog.
                    mBinSeek = 1;
                    mStatusView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void commandTimeOut(byte[] request, String info) {
            // A timeout stops the transfer: no further command is sent, the counter and progress
            // go back to the start, and for types 13 to 15 any info text is shown.
            getMainActivity().popCommand();
            mBinSeek = 1;
            mProgressView.setProgress(0);
            int commandType = LinKitProtocol.getAgentCommandType(request);
            if (commandType == 13) {
                if (!TextUtils.isEmpty(info)) {
                    mStatusView.setShowInfo(info);
                }
            } else if (commandType == 14) {
                //bin data
                if (!TextUtils.isEmpty(info)) {
                    mStatusView.setShowInfo(info);
                }
            } else if (commandType == 15) {
                //end of upgrade
                if (!TextUtils.isEmpty(info)) {
                    mStatusView.setShowInfo(info);
                }
            }
        }

    };

    /**
     * 更新LinKit升级状态
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Posted by sendBinData after each chunk, with arg1 holding the packet count.
            if (msg.what == 1001) {
                float size = msg.arg1;
                // size is a float, so the division is not integer; with 4 packets, chunk 1 gives
                // ceil(25.0) = 25 and chunk 4 gives 100.
                int percentage = (int) Math.ceil((mBinSeek / size) * 100F);

                // 更新升级进度条
                mProgressView.setProgress(percentage);
                String showInfo = "1. Upload Firmware File " + percentage + "%";
                mProgressView.setShowInfo(showInfo);
            }
        }
    };


    /**
     * 发送升级命令
     */
    public void doUpgrade() {
        // The firmware is read from the app files directory under LINKIT/ plus the firmware id; a
        // missing or unreadable file ends in the catch and shows an error instead of sending
        // anything.
        try {
            if (getActivity() != null) {
                String name = getActivity().getFilesDir().getAbsolutePath();
                File file = new File(name + "/LINKIT/" + mFirmware.getId());
                InputStream input = new FileInputStream(file);
                try {
                    //getting size of file
                    int size = input.available();
                    //read buffer writing bytes into it
                    mContent = new byte[size];
                    // The buffer is sized by available() and filled by a single read call, and the
                    // stream is closed in finally even if that read fails.
                    input.read(mContent);
                } finally {
                    input.close();
                }
                // The first command carries only the byte count of mContent; the chunks are sent
                // from the reply listener, not from here.
                byte[] frontSize = LinKitProtocol.getLinkitUpgradeStep1(mContent.length);
                CommApi.byteToHexString(frontSize);
                if (getMainActivity() != null) {
                    getMainActivity().sendCommand(new LinkitCommand(frontSize));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            mStatusView.setShowInfo("Firmware file unavailable");
            mStatusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 发送升级文件
     */
    private void sendBinData() {

        //Retrieve Quantity currently sent
        int packetCount = mContent.length / PACKAGE_SIZE;
        // The packet count rounds up, so 1000 bytes give 1000 / 256 = 3 full packets plus one for
        // the remaining 232.
        if (mContent.length % PACKAGE_SIZE != 0)
            ++packetCount;
        // Once mBinSeek passes the last packet, the end command goes out instead of data, and no
        // progress message is posted.
        if (mBinSeek > packetCount) {
            //end of command
            sendUpgradeEndCommand();
            return;
        }
        //Retrieve bin command, last bin data size may less than package size
        int size = mBinSeek < packetCount ? PACKAGE_SIZE : mContent.length - (packetCount - 1) * PACKAGE_SIZE;
        byte[] linkitBinArray = new byte[size];
        int startIndex = (mBinSeek - 1) * PACKAGE_SIZE;
        if (mContent != null) {
            System.arraycopy(mContent, startIndex, linkitBinArray, 0, size);
            byte[] binCommand = LinKitProtocol.getLinkitUpgradeBin(size, mBinSeek, linkitBinArray);
            //send command
            LinkitCommand command = new LinkitCommand();
            command.setBody(binCommand);
            // Chunk commands get their timeout set here, while the step-1 and end commands are
            // built with the constructor alone.
            command.setTimeOut(5000);
            getMainActivity().sendCommand(command);
        }
        //sending update progress information.
        Message msg = Message.obtain();
        msg.what = 1001;
        msg.arg1 = packetCount;
        mHandler.sendMessage(msg);
    }


    /**
     * 发送END OF UPGRADE COMMAND命令
     */
    private void sendUpgradeEndCommand() {
        byte[] linkitUpgradeEnd = LinKitProtocol.getLinkitUpgradeEnd();
        getMainActivity().sendCommand(new LinkitCommand(linkitUpgradeEnd));
    }


}
