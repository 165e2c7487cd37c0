package com.dordatia.operator.mvp.data;

import com.dordatia.operator.bean.LinkitMessage;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;

import java.util.List;

/**
 * The LinKIT link as the screens see it: a queue of commands sent one at a time to the gateway,
 * whose replies go to every registered listener. The host activity implements it.
 */
public interface Connecter {

    /** Queues one command; it is sent when the ones before it are answered or timed out. */
    void sendCommand(LinkitMessage.LinkitCommand command);

    /** Queues each frame as a command with the default time-out. */
    void sendCommandList(List<byte[]> commands);

    /** Removes and returns the command at the head of the queue (null when empty). */
    LinkitMessage.LinkitCommand popCommand();

    void clearCommndQueue();

    boolean isCommandEmpty();

    /** Sends the head of the queue now (used after the queue was paused). */
    void startSendCommand();

    void addReceiveListener(TcpReceiveInterface listener);

    void removeReceiveListener(TcpReceiveInterface listener);

    boolean isConnected();

    void disconnect();

    /** True when the user closed the link, so no reconnect or error dialog follows. */
    boolean getDisconnectByUser();

    void setDisconnectByUser(boolean disconnectByUser);

    /** How the LinKIT screens were started (see LinkitMainActivity's "type" extra). */
    String getLinkitStartType();

    /** The role the screens were started with (see the "roleType" extra). */
    int getRoleType();

    /** Id of the firmware chosen for an upgrade, if any. */
    String getUpgradeId();
}
