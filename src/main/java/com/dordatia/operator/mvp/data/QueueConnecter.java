/*
 * Supplies default bodies for the queue and listener half of Connecter by forwarding each call to
 * the CommandQueue from commandQueue(), so a host writes only that accessor and the link,
 * start-type, role and upgrade members; threading and ordering come from CommandQueue itself.
 */
package com.dordatia.operator.mvp.data;

import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;

import java.util.List;

/** A Connecter whose queue half is its CommandQueue; the host keeps the link half. */
public interface QueueConnecter extends Connecter {

    /**
     * Called again on every forwarded call, so it must return the same queue each time; a fresh
     * queue per call would scatter commands and listeners.
     */
    CommandQueue commandQueue();

    @Override
    default void sendCommand(LinkitCommand command) {
        commandQueue().sendCommand(command);
    }

    @Override
    default void sendCommandList(List<byte[]> commands) {
        commandQueue().sendCommandList(commands);
    }

    @Override
    default LinkitCommand popCommand() {
        return commandQueue().popCommand();
    }

    @Override
    default void clearCommndQueue() {
        commandQueue().clearCommndQueue();
    }

    @Override
    default boolean isCommandEmpty() {
        return commandQueue().isCommandEmpty();
    }

    @Override
    default void startSendCommand() {
        commandQueue().startSendCommand();
    }

    @Override
    default void addReceiveListener(TcpReceiveInterface listener) {
        commandQueue().addReceiveListener(listener);
    }

    @Override
    default void removeReceiveListener(TcpReceiveInterface listener) {
        commandQueue().removeReceiveListener(listener);
    }
}
