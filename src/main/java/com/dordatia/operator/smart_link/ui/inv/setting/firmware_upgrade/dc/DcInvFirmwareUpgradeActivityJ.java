/*
 * Hosts the firmware choice page and gives it, and the pages after it, a Connecter that is a thin
 * front for one SmartLinkConnecter. The connecter is built from the launch intent before the
 * layout and first fragment are set. Every Connecter call is forwarded to it, and it is released
 * when the activity is destroyed.
 */
package com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dc;

import android.os.Bundle;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.activity.linkit.LinkitMainActivity;
import com.dordatia.operator.ui.fragment.linkit.LcdlessFirmChooseFragment;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;

import java.util.List;

/**
 * Firmware upgrade of an inverter on a direct link (DcInvRepository): hosts the firmware choice
 * page, which goes on to the LCD/DSP upgrade pages. Their LinKIT commands go over the open
 * smart-link session (SmartLinkConnecter).
 */
public class DcInvFirmwareUpgradeActivityJ extends BaseActivity implements Connecter {

    /**
     * Owns the command queue, its listeners and its coroutine scope for the life of this activity.
     */
    private SmartLinkConnecter connecter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type extra falls back to ONLY_LCDLESS_TYPE, a missing role extra gives 0, and
        // a missing upgrade id stays null.
        String type = getIntent().getStringExtra(LinkitMainActivity.EXTRA_TYPE);
        connecter = new SmartLinkConnecter(
                type != null ? type : LinkitMainActivity.ONLY_LCDLESS_TYPE,
                getIntent().getIntExtra(LinkitMainActivity.EXTRA_ROLE_TYPE, 0),
                getIntent().getStringExtra(LinkitMainActivity.EXTRA_UPGRADE_ID));
        setContentView(R.layout.activity_linkit_main);
        // On recreation the fragment manager restores the existing page, so the root fragment is
        // added only on first creation.
        if (savedInstanceState == null) {
            loadRootFragment(R.id.fl_container, LcdlessFirmChooseFragment.newInstance());
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the queue and listeners and cancels the scope, so no pending send delivers its
        // reply after the activity is gone.
        connecter.release();
        super.onDestroy();
    }

    /**
     * Every Connecter method below forwards to connecter without adding behaviour.
     */
    @Override
    public void sendCommand(LinkitMessage.LinkitCommand command) {
        connecter.sendCommand(command);
    }

    @Override
    public void sendCommandList(List<byte[]> commands) {
        connecter.sendCommandList(commands);
    }

    @Override
    public LinkitMessage.LinkitCommand popCommand() {
        return connecter.popCommand();
    }

    @Override
    public void clearCommndQueue() {
        connecter.clearCommndQueue();
    }

    @Override
    public boolean isCommandEmpty() {
        return connecter.isCommandEmpty();
    }

    @Override
    public void startSendCommand() {
        connecter.startSendCommand();
    }

    @Override
    public void addReceiveListener(TcpReceiveInterface listener) {
        connecter.addReceiveListener(listener);
    }

    @Override
    public void removeReceiveListener(TcpReceiveInterface listener) {
        connecter.removeReceiveListener(listener);
    }

    @Override
    public boolean isConnected() {
        return connecter.isConnected();
    }

    @Override
    public void disconnect() {
        // Empties the queue and closes the smart-link session through LinkRepository.
        connecter.disconnect();
    }

    @Override
    public boolean getDisconnectByUser() {
        // Only a stored flag, which the connecter does not act on itself.
        return connecter.getDisconnectByUser();
    }

    @Override
    public void setDisconnectByUser(boolean disconnectByUser) {
        connecter.setDisconnectByUser(disconnectByUser);
    }

    @Override
    public String getLinkitStartType() {
        // Returns the type fixed in onCreate, including the fallback.
        return connecter.getLinkitStartType();
    }

    @Override
    public int getRoleType() {
        return connecter.getRoleType();
    }

    @Override
    public String getUpgradeId() {
        return connecter.getUpgradeId();
    }
}
