/*
 * Finishes setting up a gateway over the LinKit link. active checks that a site, time zone,
 * gateway name and serial number are chosen. It then builds set commands for each enabled module
 * plus an MQTT server command and sends them through the main activity. saveInstalled stores the
 * parsed configuration as an install record keyed by agent id, updating a matching record or
 * inserting a new one, and then saves an AgentModel for that agent. Its data comes from the view,
 * the shared Analysis instance and stored preferences.
 */
package com.dordatia.operator.mvp;

import android.text.TextUtils;

import com.dordatia.operator.R;
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.SPUtils;
import com.dordatia.operator.httpservice.resultbean.ServerConfig;
import com.dordatia.operator.model.AgentModel;
import com.dordatia.operator.model.ToInstallModel;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.MyUserLiteOrm;
import com.dordatia.operator.util.linkitanalysis.Analysis;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class NewGatewayPresenter implements NewGatewayContract.Presenter {
    private NewGatewayContract.View mView;

    public NewGatewayPresenter(NewGatewayContract.View view) {
        mView = view;
    }

    @Override
    public void start() {

    }

    /**
     * 下发已启用模块及 mqtt 服务器命令
     */
    @Override
    public void active() {
        String siteName = mView.getSiteName();
        String timeZone = mView.getTimeZone();
        String gatewayName = mView.getGatewayName();
        String sn = Analysis.getInstance().getInfoList().get("SN");
        // A site or gateway name of "None" and a time zone of "*" count as not chosen.
        if (CommApi.isEmpty(siteName)
                || siteName.equals("None")
                || CommApi.isEmpty(timeZone)
                || timeZone.equals("*")
                || CommApi.isEmpty(sn)
                || CommApi.isEmpty(gatewayName)
                || gatewayName.equals("None")) {
            mView.showMessage(mView.getContext().getString(R.string.input_complete_tip));
            return;
        }

        //启用已生效的模块
        List<byte[]> commands = new ArrayList<>();
        // With no scheduler, this chain runs synchronously on the calling thread, so commands is
        // filled before the next line appends to it. The module commands come first, in
        // getAllEnabled order, and the MQTT command comes last.
        Observable.fromIterable(Analysis.getInstance().getAllEnabled())
                .map(s -> LinKitProtocol.getSetCommand(s))
                .toList()
                .subscribe(list -> commands.addAll(list));
        // Only the host is used from getServerConfig, which builds a new ServerConfig from stored
        // preferences on each call.
        commands.add(LinKitProtocol.getSetCommand(String.format("mqtt0.server %s", getServerConfig().getHost())));//mqtt0.server

        mView.showLoading();

        //下发命令
        mView.getMainActivity().clearCommndQueue();
        mView.getMainActivity().sendCommandList(commands);
    }

    /**
     * Each setting is read from preferences with a default of an empty string, false or 0.
     */
    private ServerConfig getServerConfig() {
        ServerConfig serverConfig = new ServerConfig();
        serverConfig.setHost((String) SPUtils.get(mView.getContext(), Constant.MQTT_SERVER, ""));
        serverConfig.setSunsEn((Boolean) SPUtils.get(mView.getContext(), Constant.SUNS_ENA, false));
        serverConfig.setSunsIntv((Integer) SPUtils.get(mView.getContext(), Constant.SUNS_INTV, 0));
        serverConfig.setSunsPwd((String) SPUtils.get(mView.getContext(), Constant.SUNS_PSD, ""));
        serverConfig.setSunsUser((String) SPUtils.get(mView.getContext(), Constant.SUNS_USER, ""));
        serverConfig.setSunsURL((String) SPUtils.get(mView.getContext(), Constant.SUNS_URL, ""));
        return serverConfig;
    }

    /**
     * 保存已安装过的系统
     */
    @Override
    public void saveInstalled() {

        //检测是否有已有生效例项
        String installConfig = Analysis.getInstance().getConfigString();
        // With no configuration the install is refused and nothing is saved. A dialog that cannot
        // be cancelled shows the failure, and OK marks the disconnect as the user's choice and
        // then disconnects.
        if (TextUtils.isEmpty(installConfig)) {
            LinkitDialog dialog = new LinkitDialog(mView.getContext());
            dialog.setContent(mView.getContext().getString(R.string.install_failed));
            dialog.setCancelAble(false);
            dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                @Override
                public void onClick() {
                    mView.getMainActivity().setDisconnectByUser(true);
                    mView.getMainActivity().disconnect();
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.showMyDialog();
            return;
        }

        //站点名称
        String siteName = mView.getSiteName();
        //站点时区
        String timeZone = mView.getTimeZone();
        //网关名称
        String gatewayName = mView.getGatewayName();
        //SN
        String sn = Analysis.getInstance().getInfoList().get("SN");
        //所选网关生效实例
        String agentId = Analysis.getInstance().getAgentId();
        boolean haveAgent = false;
        ToInstallModel installRecord = null;

        //检测数据库是否已有记录
        List<ToInstallModel> list = MyUserLiteOrm.getInstance(mView.getContext()).getToInstallList();
        // Only the first stored record with the same agent id is reused; any later duplicate is
        // left as it is.
        for (int i = 0; i < list.size(); i++) {
            ToInstallModel model = list.get(i);
            if (!model.getAgentId().equals(agentId)) continue;
            installRecord = model;
            haveAgent = true;
            break;
        }
        if (installRecord == null)
            installRecord = new ToInstallModel();

        // The fields set below are overwritten whether the record is new or reused. createdAt is
        // set to the current time in epoch milliseconds, as a string.
        installRecord.setInstallType(1);
        installRecord.setSiteName(siteName);
        installRecord.setTimeZone(timeZone);
        installRecord.setAgentId(agentId);
        installRecord.setAgentName(gatewayName);
        installRecord.setAgentSn(sn);
        installRecord.setConfigString(installConfig);
        installRecord.setCreatedAt(String.valueOf(System.currentTimeMillis()));
        installRecord.setLinkitSN(Analysis.getInstance().getLinkitSN());
        installRecord.setModbusRange(Analysis.getModbusRange());

        // A reused record is updated in place, and a new one is inserted.
        if (haveAgent) {
            MyUserLiteOrm.getInstance(mView.getContext()).getLiteOrm().update(installRecord);
        } else {
            MyUserLiteOrm.getInstance(mView.getContext()).getLiteOrm().insert(installRecord);
        }

        // The agent row uses the install record's agent id both as its id and as its gateway id,
        // with an empty last argument. It is written with save instead of the update-or-insert
        // choice above.
        AgentModel agent = new AgentModel(installRecord.getAgentId(), gatewayName, siteName, "");
        agent.setGatewayId(installRecord.getAgentId());
        MyUserLiteOrm.getInstance(mView.getContext()).getLiteOrm().save(agent);
    }
}
