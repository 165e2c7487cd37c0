/*
 * Stand-in for the library BluetoothKit (com.inuker.bluetooth:library:1.4.0), written for this project
 * because no registry serves it. Only the members the app calls.
 */
package com.inuker.bluetooth.library;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.utils.BluetoothUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A BLE client on android.bluetooth: connects to devices by MAC address (with retries and timeouts),
 * discovers their services, requests an MTU, turns notifications on and off and writes characteristics.
 * It may be called from any thread; the work runs on the main thread and every response and listener is
 * called there.
 */
@SuppressLint("MissingPermission")
public class BluetoothClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, BleConnection> connections = new ConcurrentHashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new ConcurrentHashMap<>();
    private final List<BluetoothStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private BroadcastReceiver stateReceiver;

    private final BleConnection.Owner owner = (mac, connected) -> {
        if (!connected) {
            connections.remove(mac);
        }
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            return;
        }
        int status = connected ? Constants.STATUS_CONNECTED : Constants.STATUS_DISCONNECTED;
        for (BleConnectStatusListener l : list) {
            main.post(() -> l.onConnectStatusChanged(mac, status));
        }
    };

    public BluetoothClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        if (BluetoothContext.get() == null) {
            BluetoothContext.set(this.context);
        }
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }

    /** Map key and reported address: the address as the caller wrote it. */
    private static String norm(String mac) {
        return mac;
    }

    // ---- connection ----

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        String m = norm(mac);
        onMain(() -> {
            BleConnection c = m != null ? connections.get(m) : null;
            if (c == null) {
                BluetoothDevice device = BluetoothUtils.getRemoteDevice(m);
                if (device == null) {
                    if (response != null) {
                        main.post(() -> response.onResponse(Constants.REQUEST_FAILED, null));
                    }
                    return;
                }
                c = new BleConnection(context, main, device, m, owner);
                connections.put(m, c);
            }
            BleConnection conn = c;
            conn.connect(options, (code, profile) -> {
                if (code != Constants.REQUEST_SUCCESS && conn.getState() == BleConnection.STATE_IDLE) {
                    connections.remove(m, conn);
                }
                if (response != null) {
                    response.onResponse(code, profile);
                }
            });
        });
    }

    public void connect(String mac, BleConnectResponse response) {
        connect(mac, null, response);
    }

    public void disconnect(String mac) {
        String m = norm(mac);
        onMain(() -> {
            BleConnection c = m != null ? connections.remove(m) : null;
            if (c != null) {
                c.disconnect();
            }
        });
    }

    /** {@link Constants#STATUS_DEVICE_CONNECTED}, {@link Constants#STATUS_DEVICE_CONNECTING} or
     *  {@link Constants#STATUS_DEVICE_DISCONNECTED}. */
    public int getConnectStatus(String mac) {
        BleConnection c = mac != null ? connections.get(norm(mac)) : null;
        if (c == null) {
            return Constants.STATUS_DEVICE_DISCONNECTED;
        }
        switch (c.getState()) {
            case BleConnection.STATE_CONNECTED:
                return Constants.STATUS_DEVICE_CONNECTED;
            case BleConnection.STATE_CONNECTING:
            case BleConnection.STATE_DISCOVERING:
                return Constants.STATUS_DEVICE_CONNECTING;
            default:
                return Constants.STATUS_DEVICE_DISCONNECTED;
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        if (mac == null || listener == null) {
            return;
        }
        List<BleConnectStatusListener> list =
                statusListeners.computeIfAbsent(norm(mac), k -> new CopyOnWriteArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = mac != null ? statusListeners.get(norm(mac)) : null;
        if (list != null && listener != null) {
            list.remove(listener);
        }
    }

    // ---- requests on a connected device; without a link they answer REQUEST_FAILED ----

    public void requestMtu(String mac, int mtu, BleMtuResponse response) {
        String m = norm(mac);
        onMain(() -> {
            BleConnection c = m != null ? connections.get(m) : null;
            if (c != null) {
                c.requestMtu(mtu, response);
            } else if (response != null) {
                main.post(() -> response.onResponse(Constants.REQUEST_FAILED, 23));
            }
        });
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        String m = norm(mac);
        onMain(() -> {
            BleConnection c = m != null ? connections.get(m) : null;
            if (c != null) {
                c.notify(service, character, response);
            } else if (response != null) {
                main.post(() -> response.onResponse(Constants.REQUEST_FAILED));
            }
        });
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        String m = norm(mac);
        onMain(() -> {
            BleConnection c = m != null ? connections.get(m) : null;
            if (c != null) {
                c.unnotify(service, character, response);
            } else if (response != null) {
                main.post(() -> response.onResponse(Constants.REQUEST_FAILED));
            }
        });
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        String m = norm(mac);
        onMain(() -> {
            BleConnection c = m != null ? connections.get(m) : null;
            if (c != null) {
                c.write(service, character, value, response);
            } else if (response != null) {
                main.post(() -> response.onResponse(Constants.REQUEST_FAILED));
            }
        });
    }

    // ---- the adapter ----

    public boolean isBluetoothOpened() {
        return BluetoothUtils.isBluetoothEnabled();
    }

    /**
     * Turns Bluetooth on. Where apps may no longer do that themselves (Android 13 and later) it asks the
     * user with the system dialog. Returns whether a request was made.
     */
    @SuppressWarnings("deprecation")
    public boolean openBluetooth() {
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter();
        if (adapter == null) {
            return false;
        }
        if (adapter.isEnabled()) {
            return true;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT < 33 && adapter.enable()) {
                return true;
            }
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) { // SecurityException, ActivityNotFoundException
            return false;
        }
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        if (listener == null) {
            return;
        }
        onMain(() -> {
            if (!stateListeners.contains(listener)) {
                stateListeners.add(listener);
            }
            if (stateReceiver == null) {
                stateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        if (state == BluetoothAdapter.STATE_ON) {
                            dispatchState(true);
                        } else if (state == BluetoothAdapter.STATE_OFF) {
                            dropAllLinks();
                            dispatchState(false);
                        }
                    }
                };
                context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
        });
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        onMain(() -> {
            stateListeners.remove(listener);
            if (stateListeners.isEmpty() && stateReceiver != null) {
                try {
                    context.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException ignored) {
                    // already gone
                }
                stateReceiver = null;
            }
        });
    }

    private void dispatchState(boolean on) {
        for (BluetoothStateListener l : stateListeners) {
            l.onBluetoothStateChanged(on);
        }
    }

    private void dropAllLinks() {
        for (BleConnection c : connections.values()) {
            c.disconnect();
        }
        connections.clear();
    }
}
