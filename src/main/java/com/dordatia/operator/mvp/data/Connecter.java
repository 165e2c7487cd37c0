package com.dordatia.operator.mvp.data;

import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;

import java.util.List;

/**
 * The LinKIT link as the screens see it; implemented by the host activity
 * (ui.activity.linkit.LinkitMainActivity). Commands are queued and sent one at a time; a reply
 * removes its command from the queue and goes to every TcpReceiveInterface listener.
 */
public interface Connecter {

    /** Queues a command; sending starts at once when nothing is waiting for a reply. */
    void sendCommand(LinkitCommand command);

    /** Queues each frame as a command with the default timeout and retries. */
    void sendCommandList(List<byte[]> commands);

    /** Removes and returns the head of the queue (null when empty). */
    LinkitCommand popCommand();

    void clearCommndQueue();

    boolean isCommandEmpty();

    /** Sends the head of the queue (after a timeout the listener pops and calls this). */
    void startSendCommand();

    void addReceiveListener(TcpReceiveInterface listener);

    void removeReceiveListener(TcpReceiveInterface listener);

    boolean isConnected();

    void disconnect();

    /** True when the user closes the link, so no "disconnected" warning is shown. */
    boolean getDisconnectByUser();

    void setDisconnectByUser(boolean disconnectByUser);

    /** The start type extra "type" the host was opened with (ONLY_LCDLESS_TYPE, ...). */
    String getLinkitStartType();

    /** The start extra "roleType" (0 = installer). */
    int getRoleType();

    /** Firmware id to preselect in the UPGRADE_*_TYPE modes (start extra "upgradeId"). */
    String getUpgradeId();
}
