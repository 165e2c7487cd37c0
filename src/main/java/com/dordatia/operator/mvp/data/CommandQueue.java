package com.dordatia.operator.mvp.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;

import java.util.LinkedList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The send queue of a Connecter host: commands go out one at a time, each after its delay; a reply
 * (answer) takes its command off the queue and goes to every TcpReceiveInterface listener; a command
 * without reply is re-sent retryTimes times and then reported as commandTimeOut (the listener pops
 * it, and the next queued command goes on). The queue belongs to the main thread; calls from other
 * threads are posted there.
 */
public class CommandQueue {

    /** The link the host sends over. */
    public interface Link {
        boolean isConnected();

        void write(byte[] body);
    }

    private static final int MSG_SEND = 1;
    private static final int MSG_TIME_OUT = 2;

    private final Queue<LinkitCommand> mCommandForSend = new LinkedList<>();
    /** Listeners may add or remove themselves while a reply is dispatched. */
    private final List<TcpReceiveInterface> mListeners = new CopyOnWriteArrayList<>();
    private final Link mLink;
    /** When set, a command is re-sent only while the link is up. */
    private final boolean mRetryOnlyConnected;
    /** The command on the wire, waiting for its reply (null when none). */
    private LinkitCommand mWaitingCommand;
    /** The command answered last, by type: a gateway pushes more after some replies ("started" after a reset). */
    private final Map<Integer, LinkitCommand> mLastAnswered = new HashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND:
                    writeWaitingCommand((LinkitCommand) msg.obj);
                    break;
                case MSG_TIME_OUT:
                    onCommandTimeOut((LinkitCommand) msg.obj);
                    break;
            }
        }
    };

    public CommandQueue(Link link, boolean retryOnlyConnected) {
        mLink = link;
        mRetryOnlyConnected = retryOnlyConnected;
    }

    /** The command waiting for its reply (null when none). */
    public LinkitCommand getWaitingCommand() {
        return mWaitingCommand;
    }

    /** The reply to the waiting command: takes it off the queue, hands the frame on, sends the next. */
    public void answer(byte[] frame, boolean modbus) {
        LinkitCommand command = mWaitingCommand;
        mWaitingCommand = null;
        mLastAnswered.put(LinKitProtocol.getAgentCommandType(command.getBody()), command);
        mHandler.removeMessages(MSG_TIME_OUT);
        if (mCommandForSend.peek() == command) {
            mCommandForSend.poll();
        }
        byte[] sent = command.getBody();
        for (TcpReceiveInterface listener : mListeners) {
            if (modbus) {
                listener.receiveModbus(sent, frame);
            } else {
                listener.receiveAgent(sent, frame);
            }
        }
        startSendCommand();
    }

    /**
     * A frame no waiting command asked for, of the type of the command answered last (a push after
     * its reply): handed on to the listeners as a further answer to it. False when it is not one.
     */
    public boolean answerPushed(byte[] frame, int type) {
        LinkitCommand last = mLastAnswered.get(type);
        if (last == null) {
            return false;
        }
        for (TcpReceiveInterface listener : mListeners) {
            listener.receiveAgent(last.getBody(), frame);
        }
        return true;
    }

    private void writeWaitingCommand(LinkitCommand command) {
        if (command != mWaitingCommand) {
            return;
        }
        mLink.write(command.getBody());
        mHandler.removeMessages(MSG_TIME_OUT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIME_OUT, command), command.getTimeOut());
    }

    private void onCommandTimeOut(LinkitCommand command) {
        if (command != mWaitingCommand) {
            return;
        }
        int retry = command.getRetryTimes();
        if (retry > 0 && (!mRetryOnlyConnected || mLink.isConnected())) {
            command.setRetryTimes(retry - 1);
            writeWaitingCommand(command);
            return;
        }
        mWaitingCommand = null;
        if (mListeners.isEmpty()) {
            popCommand();
            startSendCommand();
            return;
        }
        for (TcpReceiveInterface listener : mListeners) {
            listener.commandTimeOut(command.getBody(), command.getErrStr());
        }
        if (mCommandForSend.peek() != command) {
            // a listener popped it: the next queued command goes on
            startSendCommand();
        }
    }

    private boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void sendCommand(LinkitCommand command) {
        if (command == null || command.getBody() == null) {
            return;
        }
        if (!onMainThread()) {
            // reads asked from a coroutine are posted to the main thread
            mHandler.post(() -> sendCommand(command));
            return;
        }
        mCommandForSend.offer(command);
        if (mWaitingCommand == null) {
            startSendCommand();
        }
    }

    public void sendCommandList(List<byte[]> commands) {
        if (commands == null) {
            return;
        }
        for (byte[] body : commands) {
            sendCommand(new LinkitCommand(body));
        }
    }

    public LinkitCommand popCommand() {
        LinkitCommand command = mCommandForSend.poll();
        if (command != null && command == mWaitingCommand) {
            mWaitingCommand = null;
            mHandler.removeMessages(MSG_TIME_OUT);
            mHandler.removeMessages(MSG_SEND);
        }
        return command;
    }

    public void clearCommndQueue() {
        if (!onMainThread()) {
            mHandler.post(this::clearCommndQueue);
            return;
        }
        mCommandForSend.clear();
        mWaitingCommand = null;
        mHandler.removeMessages(MSG_TIME_OUT);
        mHandler.removeMessages(MSG_SEND);
    }

    public boolean isCommandEmpty() {
        return mCommandForSend.isEmpty();
    }

    public void startSendCommand() {
        LinkitCommand head = mCommandForSend.peek();
        if (head == null || head == mWaitingCommand) {
            // nothing queued, or already on the wire
            return;
        }
        if (!mLink.isConnected()) {
            clearCommndQueue();
            return;
        }
        mWaitingCommand = head;
        mHandler.removeMessages(MSG_TIME_OUT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SEND, head), Math.max(0, head.getDelayMillSeconds()));
    }

    public void addReceiveListener(TcpReceiveInterface listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeReceiveListener(TcpReceiveInterface listener) {
        mListeners.remove(listener);
    }

    /** The host is gone: drops the queue, the listeners and every pending send or time-out. */
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
        mCommandForSend.clear();
    }
}
