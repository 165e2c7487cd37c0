/*
 * Drives the confirmation step after a gateway connection. Once the view is created, a
 * non-cancelable dialog appears if an installation is already recorded: OK disconnects and opens
 * the activation activity, Cancel sends a factory reset command. A receive listener registered
 * only while the fragment is visible follows the gateway through its restart. On restart it shows
 * loading and, for command type 0x04, rewrites the local records. When the restart completes it
 * requests all data, then parses the type 0x00 reply and pops back. Every dialog and loading tip
 * goes through a shared TipsDelegate.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.model.AgentModel;
import com.dordatia.operator.model.ResetFactoryModel;
import com.dordatia.operator.model.ToInstallModel;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.activity.ActivateSiteDialogActivity;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.MyUserLiteOrm;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;
import com.dordatia.operator.util.linkitanalysis.Analysis;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ConfirmNewInstallationFragment extends BaseSupportFragment implements Tips {
    Unbinder unbinder;
    /**
     * The branches are tested in order, so a frame matching isStartRestart never reaches the
     * isStarted check, and the command-type 0x00 branch runs only for frames that are neither
     * restart state.
     */
    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void receiveAgent(byte[] head, byte[] data) {
            if (LinKitProtocol.isStartRestart(data)) {
                if (getActivity() != null) {
                    showLoading(getActivity(), "");
                }
                if (LinKitProtocol.getAgentCommandType(head) == 0x04) {
                    // The serial number and agent id are read from Analysis as they are when the
                    // restart frame arrives, before the later get-all reply is parsed.
                    saveResetFactoryModel();
                }
            } else if (LinKitProtocol.isStarted(data)) {
                if (getActivity() != null) {
                    showTipsByDialog(getActivity(), "Device reboot success...", null);
                }
                // The reply to this request is expected to arrive as command type 0x00, which the
                // third branch handles by dismissing the loading tip, parsing and popping.
                sendGetAll();
            } else if (LinKitProtocol.getAgentCommandType(head) == 0x00) {
                if (getActivity() != null) {
                    cancelTips(getActivity());
                }
                // Parsing happens before pop so the full data is in Analysis by the time the
                // previous screen is shown again.
                Analysis.getInstance().analysisAll(data, true);
                pop();
            }
        }

        @Override
        public void receiveModbus(byte[] head, byte[] data) {

        }

        @Override
        public void commandTimeOut(byte[] command, String msg) {
            if (getActivity() != null) {
                showTipsByDialog(getActivity(), "Command time out!", null);
            }
            // The timed-out command is popped whatever its type; only for a type 0x00 command is
            // the connection also dropped after the loading tip is cleared.
            getMainActivity().popCommand();
            if (LinKitProtocol.getAgentCommandType(command) == 0x00) {
                if (getActivity() != null) {
                    cancelTips(getActivity());
                }
                getMainActivity().disconnect();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_activate_site_dialog, container, false);
        // The Unbinder is kept so onDestroyView can release the bindings.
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog is shown as soon as the view exists, with no user action.
        showNewSiteDialog();
    }


    /**
     * Returns null when the host activity does not implement Connecter; only the visibility hooks
     * test for that.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        } else {
            return null;
        }
    }


    public static ConfirmNewInstallationFragment newInstance() {
        return new ConfirmNewInstallationFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public boolean onBackPressedSupport() {
        return true;
    }

    private void sendGetAll() {
        // Clearing the queue first means no earlier pending command is sent ahead of the get-all
        // request, which is set to one retry.
        getMainActivity().clearCommndQueue();
        LinkitCommand command = new LinkitCommand();
        command.setRetryTimes(1);
        byte[] bytes = LinKitProtocol.getMgetAllCommand();
        command.setBody(bytes);
        getMainActivity().sendCommand(command);
        if (getActivity() != null) {
            showLoading(getActivity(), "");
        }
    }

    private void showNewSiteDialog() {
        // When no installation is recorded, nothing is shown and the fragment waits for received
        // frames.
        if (CommApi.checkHasInstalled(getActivity())) {
            LinkitDialog dialog = new LinkitDialog(getActivity());
            String str = getString(R.string.sync_action_tip);
            dialog.setContent(str);
            // A non-cancelable dialog forces a choice between the OK and Cancel paths.
            dialog.setCancelAble(false);
            dialog.setOnCancelListener();
            dialog.setTitleIcon(getString(R.string.fa_cog));
            dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                @Override
                public void onClick() {
                    startConfirmNewGatewayActivity();
                }

                @Override
                public void onCancel() {
                    // Choosing Cancel starts a factory reset, whose restart frames then drive the
                    // receive listener.
                    sendFactoryCommand();
                }
            });
            dialog.showMyDialog();
        }
    }

    private void startConfirmNewGatewayActivity() {
        String type = getMainActivity().getLinkitStartType();
        // The disconnect is flagged as user-initiated before it is performed, then the start type
        // is passed to the activity as the "type" extra.
        getMainActivity().setDisconnectByUser(true);
        getMainActivity().disconnect();
        Intent intent = new Intent();
        intent.setClass(getActivity(), ActivateSiteDialogActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void sendFactoryCommand() {
        // As with get-all, the queue is cleared so the reset command goes out without earlier
        // pending commands ahead of it.
        getMainActivity().clearCommndQueue();
        byte[] factoryCommand = LinKitProtocol.getFactoryCommand();
        LinkitCommand linkitCommand = new LinkitCommand(factoryCommand);
        getMainActivity().sendCommand(linkitCommand);

    }

    private void saveResetFactoryModel() {
        // Does nothing unless both the serial number and the gateway id are non-empty.
        String SN = "";
        SN = Analysis.getInstance().getInfoList().get("SN");
        String gateway = Analysis.getInstance().getAgentId();
        List<AgentModel> agentList = MyUserLiteOrm.getInstance(getContext()).getAgentModelList();
        if (!TextUtils.isEmpty(SN) && !TextUtils.isEmpty(gateway)) {
            List<ToInstallModel> toInstallList = MyUserLiteOrm.getInstance(getContext()).getToInstallList();
            // Example with gateway "G1": a to-install entry with install type 1 and agent id "G1"
            // is set to type 0 and updated, and no backup is written. With no such entry, the
            // first agent whose gateway id is "G1" is backed up as a ResetFactoryModel holding the
            // serial number and that agent's id.
            boolean needSave = false;
            for (ToInstallModel model : toInstallList
                    ) {
                if (model.getInstallType() == 1 && model.getAgentId().equals(gateway)) {
                    model.setInstallType(0);
                    MyUserLiteOrm.getInstance(getContext()).getLiteOrm().update(model);
                    needSave = true;
                }
            }
            if (!needSave) {
                for (AgentModel agentModel : agentList
                        ) {
                    String agent = agentModel.getGatewayId();
                    if (!TextUtils.isEmpty(agent) && agent.equals(gateway)) {
                        ResetFactoryModel model = new ResetFactoryModel(SN, agentModel.getAgentId());//找不到接管 记录备份
                        MyUserLiteOrm.getInstance(getContext()).getLiteOrm().save(model);
                        break;
                    }
                }
            }
            // Runs in both cases and deletes only the first agent whose gateway id matches;
            // calling equals on gateway avoids failing on agents with a null gateway id.
            for (AgentModel model : agentList
                    ) {
                if (gateway.equals(model.getGatewayId())) {
                    MyUserLiteOrm.getInstance(getContext()).getLiteOrm().delete(model);
                    return;
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any loading or tip dialog still open for this fragment.
        if (getActivity() != null) {
            cancelTips(getActivity());
        }
    }

    /**
     * Every Tips method below forwards to this single delegate, so show and cancel calls act on
     * the same state.
     */
    private final TipsDelegate tipsDelegate = new TipsDelegate();

    @Override
    public void showLoading(Context context, String msg) {
        tipsDelegate.showLoading(context, msg);
    }


    @Override
    public void showTipsByDialog(Context context, String content, Integer iconId) {
        tipsDelegate.showTipsByDialog(context, content, iconId);
    }


    @Override
    public void showTipsByToast(Context context, String content, int lengthShort, Integer iconId) {
        tipsDelegate.showTipsByToast(context, content, lengthShort, iconId);
    }

    @Override
    public void cancelTips(Context context) {
        tipsDelegate.cancelTips(context);
    }

    @Override
    public void showTipsWillUserClose(Context context, String msg, int length, Integer iconId, Function1<? super CupertinoDialog, Unit> onCancel) {
        // The caller's onCancel is passed through, so it runs when the user closes the tip.
        tipsDelegate.showTipsWillUserClose(context, msg, length, iconId, onCancel);
    }
}
