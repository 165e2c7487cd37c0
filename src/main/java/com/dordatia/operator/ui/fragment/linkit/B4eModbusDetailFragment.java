/*
 * Shows a scrolling log for one Modbus device behind a gateway, and sends read and write register
 * commands to it. The read and write buttons open a child fragment in the control area. Command
 * bytes come back through onFragmentResult, readAddress or writeRegister, are kept in
 * mCurrentBytes and are sent through the host activity when it is a Connecter. Replies reach
 * mReceiveDataListener only while the fragment is visible. Recognised replies are appended as HTML
 * entries to the log, and getDesByCommand turns each one into a summary line saved as an action
 * log row. Timeouts show a dialog, or are logged as a failure when they match the last command
 * sent from here.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.Event.EventModString;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.model.ActionLogModel;
import com.dordatia.operator.model.AgentModel;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.MyUserLiteOrm;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.hwangjr.rxbus.annotation.Subscribe;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * modbus设备page类
 */


public class B4eModbusDetailFragment extends BaseSupportFragment implements Tips {

    /**
     * Request codes checked in onFragmentResult; BYTES is the bundle key under which the child
     * fragments return the command bytes to send.
     */
    public static final int REQUEST_READ_SEND = 2;
    private static final int REQUEST_WRITE_SEND = 3;
    public static final String BYTES = "BYTES";

    /**
     * Assigned by ButterKnife in onCreateView and set back to null by unbinder in onDestroyView,
     * so these views must not be touched after the view is destroyed.
     */
    @BindView(R.id.view_status)
    StatusViewKitkat mViewStatus;
    @BindView(R.id.tv_inv_mode)
    MyTextView mTvInvMode;
    @BindView(R.id.tv_content)
    MyTextView mTvContent;
    @BindView(R.id.scrollView)
    ScrollView mScrollView;
    @BindView(R.id.tv_copy)
    MyTextView mTvCopy;
    @BindView(R.id.tv_clear)
    MyTextView mTvClear;
    @BindView(R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.shadow_view)
    View mShadowView;
    @BindView(R.id.read_tag_tv)
    MyTextView mReadTagTv;
    @BindView(R.id.control_layout)
    RelativeLayout mControlLayout;
    @BindView(R.id.write_tag_tv)
    MyTextView mWriteTagTv;
    Unbinder unbinder;
    /**
     * Argument keys written by instance() and read back in onViewCreated.
     */
    private static final String MODBUS_ID = "MODBUS_ID";
    private static final String RESULT_STRING = "RESULT_STRING";
    private String mModbusId;
    private String mResultString;
    /**
     * HTML of every log entry so far; the whole string is parsed again on each append, and the
     * clear button resets it to empty.
     */
    private String mContentString = "";
    /**
     * Last command sent from this fragment; commandTimeOut compares against it by content to
     * decide between logging inline and showing a dialog.
     */
    private byte[] mCurrentBytes;

    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void receiveAgent(byte[] command, byte[] result) {
            // Stays null when a reply matches no branch, for example an OK reply to a command type
            // other than 10, and then nothing is logged.
            EventModString eventModString = null;
            if (LinKitProtocol.isOkResponse(result)) {
                if (LinKitProtocol.getAgentCommandType(command) == 10) {
                    eventModString = new EventModString("ok", false, false);
                    getDesByCommand(command, result, false);
                }
            } else if (LinKitProtocol.isErrorResponse(result)) {

                // Error replies are logged in red with their data content, but only for command
                // types 9 and 10.
                if (9 == LinKitProtocol.getAgentCommandType(command) || 10 == LinKitProtocol.getAgentCommandType(command)) {
                    String dataStrReturn = LinKitProtocol.getDataContentString(result);
                    eventModString = new EventModString(dataStrReturn, false, true);
                    getDesByCommand(command, result, true);

                }
            } else if (LinKitProtocol.isGetmodih(result)) {
                // A data-carrying reply is logged as a normal incoming entry whatever the command
                // type.
                String dataString = LinKitProtocol.getDataContentString(result);
                eventModString = new EventModString(dataString, false, false);
                getDesByCommand(command, result, false);
            }
            if (eventModString != null) {
                handleEventModString(eventModString);
            }

        }

        @Override
        public void commandTimeOut(byte[] command, String errorInfo) {
            // The activity's command is popped first on every timeout path, before anything is
            // reported.
            getMainActivity().popCommand();
            // A null or empty error text gets a generic dialog instead of a log entry.
            if (TextUtils.isEmpty(errorInfo)) {
                if (getActivity() != null) {
                    showTipsByDialog(getActivity(), "Command time out!", null);
                }
            } else {
                // Passing a null result makes getDesByCommand record the command as failed, and
                // the error text is appended in red.
                if (mCurrentBytes != null && Arrays.equals(command, mCurrentBytes)) {
                    getDesByCommand(command, null, true);
                    handleEventModString(new EventModString(errorInfo, false, true));
                } else {
                    if (getActivity() != null) {
                        showTipsByDialog(getActivity(), errorInfo, null);
                    }
                }
            }
        }

        // Modbus replies are ignored by this page.
        @Override
        public void receiveModbus(byte[] command, byte[] result) {

        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clear empties both the buffer and the view, so the next entry starts a fresh log.
            switch (v.getId()) {
                case R.id.tv_copy:
                    copyText();
                    break;
                case R.id.tv_clear:
                    mContentString = "";
                    mTvContent.setText("");
                    break;
            }
        }
    };


    public B4eModbusDetailFragment() {
    }

    /**
     * The fragment must be created here, because onViewCreated reads both values with
     * getArguments(), which would otherwise be null.
     */
    public static B4eModbusDetailFragment instance(String modbusId, String resultString) {
        B4eModbusDetailFragment fragment = new B4eModbusDetailFragment();
        Bundle args = new Bundle();
        args.putString(MODBUS_ID, modbusId);
        args.putString(RESULT_STRING, resultString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway_modbus_detail, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onSupportInvisible() {
        // The listener is removed while hidden and added again in onSupportVisible, so replies are
        // only handled while this page is showing.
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvCopy.setOnClickListener(mOnClickListener);
        mTvClear.setOnClickListener(mOnClickListener);
        mModbusId = getArguments().getString(MODBUS_ID);
        mResultString = getArguments().getString(RESULT_STRING);
        initToolbar();
        setInvMode();
        mReadTagTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one child control fragment may exist at a time; a tap is ignored while
                // either the read or the write fragment is already loaded.
                if (findFragment(B4eReadRegisterFragment.class) == null && findFragment(B4eWriteRegisterFragment.class) == null) {
                    loadRootFragment(R.id.control_layout, B4eReadRegisterFragment.newInstance(mModbusId));
                }
            }
        });

        mWriteTagTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findFragment(B4eReadRegisterFragment.class) == null && findFragment(B4eWriteRegisterFragment.class) == null) {
                    loadRootFragment(R.id.control_layout, B4eWriteRegisterFragment.newInstance(mModbusId));
                }
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // A read request is accepted with any result code, a write only with RESULT_OK, and a null
        // bundle sends nothing.
        if (requestCode == REQUEST_READ_SEND || (requestCode == REQUEST_WRITE_SEND && resultCode == RESULT_OK)) {
            if (data != null) {
                mCurrentBytes = data.getByteArray(BYTES);
                getMainActivity().sendCommand(new LinkitCommand(mCurrentBytes));
            }
        }
    }


    /**
     * 读取寄存器
     */
    public void readAddress(byte[] bytes) {
        // Null is ignored; the bytes are stored before sending so that a later timeout can be
        // matched to this command.
        if (bytes == null) {
            return;
        }
        mCurrentBytes = bytes;
        getMainActivity().sendCommand(new LinkitCommand(mCurrentBytes));
    }


    /**
     * 写寄存器
     */
    public void writeRegister(byte[] bytes) {
        // Same flow as readAddress: null is ignored, otherwise the bytes are stored and then sent.
        if (bytes == null) {
            return;
        }
        mCurrentBytes = bytes;
        getMainActivity().sendCommand(new LinkitCommand(mCurrentBytes));
    }

    private void initToolbar() {
        mToolbar.setLeftBackIcon();
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();

            }
        });
        // For a device id of "3" the title reads "Modbus 3".
        mToolbar.setTvCenter(String.format("Modbus %s", mModbusId));
    }

    private void setInvMode() {
        mTvInvMode.setText(String.format("Inv mode : %s", mResultString));
    }

    /**
     * Copies the rendered plain text rather than the HTML buffer; when the log is empty, nothing
     * is copied and no dialog appears.
     */
    private void copyText() {
        String text = mTvContent.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            CommApi.copy(text, getContext());
            if (getActivity() != null) {
                showTipsByDialog(getActivity(), "Copy to clipboard", null);
            }
        }
    }

    /**
     * Returns null when the host activity is not a Connecter; the visibility hooks check for null
     * before registering the listener.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        }
        return null;
    }


    /**
     * Receives events from the RxBus and is also called directly by the receive listener. Sent
     * entries get a white right arrow and received ones a left arrow. The error flag overrides
     * both with a red incoming line; for example "ok" received without error becomes "《--- : ok<br
     * />".
     */
    @Subscribe
    public void handleEventModString(EventModString event) {
        String eventStr;
        if (event.isSend()) {
            eventStr = String.format("<font color = #FFFFFF>---》 : %s<br /></font>", event.getEvent());
        } else {
            eventStr = String.format("《--- : %s<br />", event.getEvent());
        }
        if (event.isError()) {
            eventStr = String.format("<font color = red>《--- : %s<br /></font>", event.getEvent());
        }
        mContentString += eventStr;
        mTvContent.setText(Html.fromHtml(mContentString));
        // Posted so the scroll runs after the new text has been laid out; scrolling at once would
        // stop short of the last entry.
        mTvContent.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Builds one summary line from the command's space-separated data content. A first token
     * containing "mset" marks a write. Token 2 is a decimal register converted to hex (for example
     * "16" gives "10") and passed to CommApi.formatHexStr with 4. Token 3 is the count, and for
     * writes token 4 is the value. A write with count "2" and value "00FF" on a known gateway
     * becomes "Write <name>:<id>:<id> Reg:0x… Count:2 Value:0x00FF Success".
     */
    private void getDesByCommand(byte[] command, byte[] result, boolean isException) {
        String commandStr = LinKitProtocol.getDataContentString(command);
        String readOrWrite = "Read";
        String hostValue;
        String value;
        String regValue;
        String lengthValue;

        String[] commandArr = commandStr.split(" ");
        if (commandArr[0].contains("mset")) {
            readOrWrite = "Write";
        }
        // Falls back to "Gateway" when no stored agent's gateway id equals the current agent id;
        // the first match ends the search.
        String gatewayName = "Gateway";
        List<AgentModel> agentModelList = MyUserLiteOrm.getInstance(getActivity()).getAgentModelList();
        String mHostId = Analysis.getInstance().getAgentId();
        for (int i = 0; i < agentModelList.size(); i++) {
            AgentModel agentModel = agentModelList.get(i);
            if (agentModel.getGatewayId().equals(mHostId)) {
                gatewayName = agentModel.getAgentName();
                break;
            }
        }
        hostValue = readOrWrite + " " + gatewayName + ":" + mModbusId + ":" + mModbusId;

        regValue = " Reg:0x" + CommApi.formatHexStr(Integer.toHexString(Integer.valueOf(commandArr[2])), 4);
        lengthValue = " Count:" + commandArr[3].trim();

        String finalCommand = hostValue + regValue + lengthValue;
        if (commandArr[0].contains("mset")) {
            value = " Value:0x" + commandArr[4].trim();
            finalCommand += value;
            if (isException) {
                finalCommand += " Failed";
            } else {
                finalCommand += " Success";
            }
            saveReceiveCommand(finalCommand);
        } else {
            String resultOver;
            // A null or empty result counts as a failure; the timeout path passes null.
            if (result == null || result.length == 0) {
                resultOver = finalCommand + " Failed";
            } else {
                String resultStr = LinKitProtocol.getDataContentString(result).trim();
                if (isException) {
                    resultOver = finalCommand + " Failed";
                } else {
                    // For reads, the value is the fifth space-separated token of the reply's data
                    // content.
                    value = " Value:0x" + (resultStr.split(" "))[4].trim();
                    resultOver = finalCommand + value + " Success";
                }
            }
            saveReceiveCommand(resultOver);
        }

    }


    /**
     * Skips an empty summary. Otherwise it saves one ActionLogModel per stored agent under the
     * current gateway, leaving out the agent whose id equals the gateway id, and gives all rows
     * the same timestamp.
     */
    private void saveReceiveCommand(String comValue) {
        if (TextUtils.isEmpty(comValue)) {
            return;
        }

        long receiveTime = CommApi.getLongTimeMills();
        List<AgentModel> agentModelList = MyUserLiteOrm.getInstance(getActivity()).getAgentModelList();
        String mHostId = Analysis.getInstance().getAgentId();
        for (AgentModel agentModel : agentModelList) {
            String gatewayId = agentModel.getGatewayId();
            String agentId = agentModel.getAgentId();
            if (mHostId.equals(gatewayId)) {
                if (!agentId.equals(gatewayId)) {
                    ActionLogModel actionLogModel = new ActionLogModel(agentId, receiveTime, comValue);
                    MyUserLiteOrm.getInstance(getActivity()).getLiteOrm().save(actionLogModel);
                }

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any tip still showing so it does not outlive the fragment.
        if (getActivity() != null) {
            cancelTips(getActivity());
        }
    }

    /**
     * Every Tips method of this class forwards to this delegate.
     */
    private final TipsDelegate tipsDelegate = new TipsDelegate();

    @Override
    public void showLoading(Context context, String text) {
        tipsDelegate.showLoading(context, text);
    }


    @Override
    public void showTipsByDialog(Context context, String text, Integer textSize) {
        tipsDelegate.showTipsByDialog(context, text, textSize);
    }

    @Override
    public void showTipsByToast(Context context, String text, int imgId, Integer textSize) {
        tipsDelegate.showTipsByToast(context, text, imgId, textSize);
    }

    @Override
    public void cancelTips(Context context) {
        tipsDelegate.cancelTips(context);
    }

    @Override
    public void showTipsWillUserClose(Context context, String text, int delayMillis, Integer textSize, Function1<? super CupertinoDialog, Unit> onDismiss) {
        tipsDelegate.showTipsWillUserClose(context, text, delayMillis, textSize, onDismiss);
    }
}
