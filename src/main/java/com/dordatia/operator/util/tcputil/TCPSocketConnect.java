package com.dordatia.operator.util.tcputil;

import android.util.Log;

import com.dordatia.operator.mvp.base.ConnectCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TCP client run on its own thread: setAddress, then new Thread(it).start(). It connects,
 * reports connected(), hands every chunk read to receive(), and reports disconnect(isError) once
 * when the link ends (error or peer close: true; disconnect(false) by the app: false). Writes go
 * out in order on a single writer thread. The gateway address is mapped by DeviceAddress.
 */
public class TCPSocketConnect implements Runnable {

    private static final String TAG = "TCPSocketConnect";
    private static final int CONNECT_TIME_OUT = 10 * 1000;
    private static final int BUFFER_SIZE = 4096;

    private final ConnectCallback mCallback;
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
    private String mHost = DeviceAddress.GATEWAY_HOST;
    private int mPort = DeviceAddress.GATEWAY_PORT;
    private volatile Socket mSocket;
    private volatile OutputStream mOut;
    private volatile boolean mConnected = false;
    private volatile boolean mClosed = false;
    private boolean mReported = false;

    public TCPSocketConnect(ConnectCallback callback) {
        mCallback = callback;
    }

    public void setAddress(String host, int port) {
        mHost = DeviceAddress.resolveHost(host);
        mPort = DeviceAddress.resolvePort(host, port);
    }

    public boolean isConnect() {
        Socket socket = mSocket;
        return mConnected && socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void run() {
        Socket socket = new Socket();
        mSocket = socket;
        try {
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIME_OUT);
            socket.setTcpNoDelay(true);
            mOut = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            if (mClosed) {
                return;
            }
            mConnected = true;
            if (mCallback != null) {
                mCallback.connected();
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while (!mClosed && (read = in.read(buffer)) != -1) {
                if (read > 0 && mCallback != null) {
                    mCallback.receive(Arrays.copyOf(buffer, read));
                }
            }
            // the peer closed the link
            close(!mClosed);
        } catch (IOException e) {
            Log.d(TAG, "link to " + mHost + ":" + mPort + " ended: " + e.getMessage());
            close(!mClosed);
        }
    }

    /** Queues bytes for sending; ignored when not connected. */
    public void write(final byte[] buffer) {
        if (buffer == null || mClosed || mWriter.isShutdown()) {
            return;
        }
        final byte[] copy = Arrays.copyOf(buffer, buffer.length);
        try {
            mWriter.execute(() -> {
                OutputStream out = mOut;
                if (out == null || !mConnected) {
                    return;
                }
                try {
                    out.write(copy);
                    out.flush();
                } catch (IOException e) {
                    close(true);
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // closed meanwhile
        }
    }

    /** Closes the link; isError is passed on to the callback. */
    public void disconnect(boolean isError) {
        mClosed = true;
        close(isError);
    }

    private void close(boolean isError) {
        boolean report;
        synchronized (this) {
            report = !mReported;
            mReported = true;
            mConnected = false;
        }
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        mWriter.shutdown();
        if (report && mCallback != null) {
            mCallback.disconnect(isError);
        }
    }
}
