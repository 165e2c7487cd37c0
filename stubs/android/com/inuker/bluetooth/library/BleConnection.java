/*
 * Stand-in for the library BluetoothKit (com.inuker.bluetooth:library:1.4.0), written for this project
 * because no registry serves it. Only the members the app calls.
 */
package com.inuker.bluetooth.library;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The GATT link to one device. Every method runs on the main thread; the GATT callbacks, which come on a
 * binder thread, are posted to it. GATT allows one request at a time, so MTU, notify and write requests
 * wait in a queue and each one finishes on its callback or after {@link #OP_TIMEOUT_MS}.
 */
@SuppressLint("MissingPermission")
final class BleConnection {
    static final int STATE_IDLE = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_DISCOVERING = 2;
    static final int STATE_CONNECTED = 3;

    private static final long OP_TIMEOUT_MS = 10_000;
    private static final long RETRY_DELAY_MS = 500;
    private static final int DEFAULT_MTU = 23;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** What the connection tells its client: link up or down. */
    interface Owner {
        void onLinkChanged(String mac, boolean connected);
    }

    private final Context context;
    private final Handler main;
    private final BluetoothDevice device;
    private final String mac;
    private final Owner owner;

    private volatile int state = STATE_IDLE;
    private BluetoothGatt gatt;
    private BleConnectOptions options;
    private int connectTriesLeft;
    private int discoverTriesLeft;
    private BleGattProfile profile;
    private int mtu = DEFAULT_MTU;
    private final List<BleConnectResponse> connectResponses = new ArrayList<>();
    private final Map<String, BleNotifyResponse> notifyResponses = new HashMap<>();
    private final ArrayDeque<Op> queue = new ArrayDeque<>();
    private Op current;

    private final Runnable connectTimeout = () -> onSetupFailed(Constants.REQUEST_TIMEDOUT);
    private final Runnable discoverTimeout = this::onDiscoverFailed;
    private final Runnable opTimeout = () -> finishCurrent(Constants.REQUEST_TIMEDOUT);

    BleConnection(Context context, Handler main, BluetoothDevice device, String mac, Owner owner) {
        this.context = context;
        this.main = main;
        this.device = device;
        this.mac = mac;
        this.owner = owner;
    }

    int getState() {
        return state;
    }

    // ---- connect / disconnect ----

    void connect(BleConnectOptions opts, BleConnectResponse response) {
        if (state == STATE_CONNECTED) {
            reply(response, Constants.REQUEST_SUCCESS, profile);
            return;
        }
        if (response != null) {
            connectResponses.add(response);
        }
        if (state != STATE_IDLE) {
            return; // the running attempt answers every waiting response
        }
        options = opts != null ? opts : new BleConnectOptions.Builder().build();
        connectTriesLeft = options.getConnectRetry() + 1;
        openGatt();
    }

    private void openGatt() {
        connectTriesLeft--;
        discoverTriesLeft = options.getServiceDiscoverRetry() + 1;
        state = STATE_CONNECTING;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context, false, callback);
            }
        } catch (SecurityException e) {
            gatt = null;
        }
        if (gatt == null) {
            main.post(() -> onSetupFailed(Constants.REQUEST_FAILED));
            return;
        }
        main.postDelayed(connectTimeout, Math.max(1, options.getConnectTimeout()));
    }

    /** The link or the discovery failed during setup: try again if retries are left, otherwise answer. */
    private void onSetupFailed(int code) {
        if (state != STATE_CONNECTING && state != STATE_DISCOVERING) {
            return;
        }
        main.removeCallbacks(connectTimeout);
        main.removeCallbacks(discoverTimeout);
        closeGatt();
        if (connectTriesLeft > 0) {
            state = STATE_CONNECTING;
            main.postDelayed(() -> {
                if (state == STATE_CONNECTING && gatt == null) {
                    openGatt();
                }
            }, RETRY_DELAY_MS);
            return;
        }
        state = STATE_IDLE;
        answerConnect(code);
    }

    private void onDiscoverFailed() {
        if (state != STATE_DISCOVERING) {
            return;
        }
        if (discoverTriesLeft > 0) {
            startDiscovery();
        } else {
            onSetupFailed(Constants.REQUEST_FAILED);
        }
    }

    private void startDiscovery() {
        discoverTriesLeft--;
        state = STATE_DISCOVERING;
        main.removeCallbacks(discoverTimeout);
        boolean started;
        try {
            started = gatt != null && gatt.discoverServices();
        } catch (SecurityException e) {
            started = false;
        }
        if (!started) {
            main.post(this::onDiscoverFailed);
            return;
        }
        main.postDelayed(discoverTimeout, Math.max(1, options.getServiceDiscoverTimeout()));
    }

    /** Drops the link at the caller's wish. Waiting requests fail; the listeners hear of it if the link was up. */
    void disconnect() {
        int was = state;
        state = STATE_IDLE;
        main.removeCallbacks(connectTimeout);
        main.removeCallbacks(discoverTimeout);
        closeGatt();
        failAllOps();
        notifyResponses.clear();
        answerConnect(Constants.REQUEST_FAILED);
        if (was == STATE_CONNECTED) {
            owner.onLinkChanged(mac, false);
        }
    }

    private void onLinkLost() {
        main.removeCallbacks(discoverTimeout);
        closeGatt();
        state = STATE_IDLE;
        failAllOps();
        notifyResponses.clear();
        owner.onLinkChanged(mac, false);
    }

    private void closeGatt() {
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException ignored) {
                // the link is gone for us either way
            }
            gatt = null;
        }
        mtu = DEFAULT_MTU;
    }

    private void answerConnect(int code) {
        List<BleConnectResponse> waiting = new ArrayList<>(connectResponses);
        connectResponses.clear();
        for (BleConnectResponse r : waiting) {
            reply(r, code, code == Constants.REQUEST_SUCCESS ? profile : null);
        }
    }

    private void reply(BleConnectResponse r, int code, BleGattProfile p) {
        if (r != null) {
            main.post(() -> r.onResponse(code, p));
        }
    }

    // ---- GATT callbacks, moved to the main thread ----

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> handleConnectionState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> handleServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            main.post(() -> {
                if (g == gatt && current instanceof MtuOp) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mtu = newMtu;
                    }
                    finishCurrent(status == BluetoothGatt.GATT_SUCCESS ? Constants.REQUEST_SUCCESS
                            : Constants.REQUEST_FAILED);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> {
                if (g == gatt && current instanceof WriteOp) {
                    finishCurrent(status == BluetoothGatt.GATT_SUCCESS ? Constants.REQUEST_SUCCESS
                            : Constants.REQUEST_FAILED);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> {
                if (g == gatt && current instanceof NotifyOp) {
                    finishCurrent(status == BluetoothGatt.GATT_SUCCESS ? Constants.REQUEST_SUCCESS
                            : Constants.REQUEST_FAILED);
                }
            });
        }

        // Android 13 and later call this one only.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            deliver(g, c, value);
        }

        // Before Android 13 only this one is called.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            deliver(g, c, c.getValue());
        }

        private void deliver(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            UUID service = c.getService() != null ? c.getService().getUuid() : null;
            UUID character = c.getUuid();
            byte[] copy = value != null ? value.clone() : null;
            main.post(() -> {
                if (g != gatt) {
                    return;
                }
                BleNotifyResponse r = notifyResponses.get(key(service, character));
                if (r != null) {
                    r.onNotify(service, character, copy);
                }
            });
        }
    };

    private void handleConnectionState(BluetoothGatt g, int status, int newState) {
        if (g != gatt) {
            return; // a link closed earlier
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (state == STATE_CONNECTING) {
                main.removeCallbacks(connectTimeout);
                startDiscovery();
            }
            return;
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            if (state == STATE_CONNECTING || state == STATE_DISCOVERING) {
                onSetupFailed(Constants.REQUEST_FAILED);
            } else if (state == STATE_CONNECTED) {
                onLinkLost();
            }
        }
    }

    private void handleServicesDiscovered(BluetoothGatt g, int status) {
        if (g != gatt || state != STATE_DISCOVERING) {
            return;
        }
        main.removeCallbacks(discoverTimeout);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onDiscoverFailed();
            return;
        }
        List<BleGattService> services = new ArrayList<>();
        for (BluetoothGattService s : g.getServices()) {
            List<BleGattCharacter> characters = new ArrayList<>();
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                characters.add(new BleGattCharacter(c.getUuid(), c.getProperties()));
            }
            services.add(new BleGattService(s.getUuid(), characters));
        }
        profile = new BleGattProfile(services);
        state = STATE_CONNECTED;
        answerConnect(Constants.REQUEST_SUCCESS);
        owner.onLinkChanged(mac, true);
    }

    // ---- requests ----

    void requestMtu(int wanted, BleMtuResponse response) {
        enqueue(new MtuOp(wanted, response));
    }

    void notify(UUID service, UUID character, BleNotifyResponse response) {
        enqueue(new NotifyOp(service, character, true, response, null));
    }

    void unnotify(UUID service, UUID character, BleUnnotifyResponse response) {
        enqueue(new NotifyOp(service, character, false, null, response));
    }

    void write(UUID service, UUID character, byte[] value, BleWriteResponse response) {
        enqueue(new WriteOp(service, character, value != null ? value.clone() : new byte[0], response));
    }

    private void enqueue(Op op) {
        if (state != STATE_CONNECTED) {
            main.post(() -> op.done(Constants.REQUEST_FAILED));
            return;
        }
        queue.add(op);
        runNext();
    }

    private void runNext() {
        while (current == null && !queue.isEmpty()) {
            Op op = queue.poll();
            boolean started;
            try {
                started = gatt != null && state == STATE_CONNECTED && op.start(gatt);
            } catch (SecurityException e) {
                started = false;
            }
            if (started) {
                current = op;
                main.postDelayed(opTimeout, OP_TIMEOUT_MS);
            } else {
                op.failedToStart();
                main.post(() -> op.done(Constants.REQUEST_FAILED));
            }
        }
    }

    private void finishCurrent(int code) {
        Op op = current;
        if (op == null) {
            return;
        }
        current = null;
        main.removeCallbacks(opTimeout);
        op.finished(code);
        main.post(() -> op.done(code));
        runNext();
    }

    private void failAllOps() {
        main.removeCallbacks(opTimeout);
        List<Op> failed = new ArrayList<>(queue);
        queue.clear();
        if (current != null) {
            failed.add(0, current);
            current = null;
        }
        for (Op op : failed) {
            main.post(() -> op.done(Constants.REQUEST_FAILED));
        }
    }

    private BluetoothGattCharacteristic find(BluetoothGatt g, UUID service, UUID character) {
        BluetoothGattService s = service != null ? g.getService(service) : null;
        return s != null && character != null ? s.getCharacteristic(character) : null;
    }

    private static String key(UUID service, UUID character) {
        return service + "/" + character;
    }

    /** One queued GATT request. {@link #done} runs on the main thread once the result is known. */
    private abstract static class Op {
        abstract boolean start(BluetoothGatt g);

        void failedToStart() {
        }

        void finished(int code) {
        }

        abstract void done(int code);
    }

    private final class MtuOp extends Op {
        private final int wanted;
        private final BleMtuResponse response;

        MtuOp(int wanted, BleMtuResponse response) {
            this.wanted = wanted;
            this.response = response;
        }

        @Override
        boolean start(BluetoothGatt g) {
            return Build.VERSION.SDK_INT >= 21 && g.requestMtu(wanted);
        }

        @Override
        void done(int code) {
            if (response != null) {
                response.onResponse(code, mtu);
            }
        }
    }

    private final class NotifyOp extends Op {
        private final UUID service;
        private final UUID character;
        private final boolean enable;
        private final BleNotifyResponse notifyResponse;
        private final BleUnnotifyResponse unnotifyResponse;

        NotifyOp(UUID service, UUID character, boolean enable, BleNotifyResponse n, BleUnnotifyResponse u) {
            this.service = service;
            this.character = character;
            this.enable = enable;
            this.notifyResponse = n;
            this.unnotifyResponse = u;
        }

        @Override
        @SuppressWarnings("deprecation")
        boolean start(BluetoothGatt g) {
            BluetoothGattCharacteristic c = find(g, service, character);
            if (c == null || !g.setCharacteristicNotification(c, enable)) {
                return false;
            }
            if (enable && notifyResponse != null) {
                notifyResponses.put(key(service, character), notifyResponse);
            } else if (!enable) {
                notifyResponses.remove(key(service, character));
            }
            BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
            if (d == null) {
                // No configuration descriptor: the local switch is all there is.
                main.post(() -> finishCurrent(Constants.REQUEST_SUCCESS));
                return true;
            }
            boolean indicate = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                    && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            byte[] value = !enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            if (Build.VERSION.SDK_INT >= 33) {
                return g.writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS;
            }
            d.setValue(value);
            return g.writeDescriptor(d);
        }

        @Override
        void failedToStart() {
            if (enable) {
                notifyResponses.remove(key(service, character));
            }
        }

        @Override
        void finished(int code) {
            if (enable && code != Constants.REQUEST_SUCCESS) {
                notifyResponses.remove(key(service, character));
            }
        }

        @Override
        void done(int code) {
            if (notifyResponse != null) {
                notifyResponse.onResponse(code);
            }
            if (unnotifyResponse != null) {
                unnotifyResponse.onResponse(code);
            }
        }
    }

    private final class WriteOp extends Op {
        private final UUID service;
        private final UUID character;
        private final byte[] value;
        private final BleWriteResponse response;

        WriteOp(UUID service, UUID character, byte[] value, BleWriteResponse response) {
            this.service = service;
            this.character = character;
            this.value = value;
            this.response = response;
        }

        @Override
        @SuppressWarnings("deprecation")
        boolean start(BluetoothGatt g) {
            BluetoothGattCharacteristic c = find(g, service, character);
            if (c == null) {
                return false;
            }
            int props = c.getProperties();
            int type = (props & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                    && (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            if (Build.VERSION.SDK_INT >= 33) {
                return g.writeCharacteristic(c, value, type) == BluetoothStatusCodes.SUCCESS;
            }
            c.setWriteType(type);
            c.setValue(value);
            return g.writeCharacteristic(c);
        }

        @Override
        void done(int code) {
            if (response != null) {
                response.onResponse(code);
            }
        }
    }
}
