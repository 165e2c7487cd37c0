package com.dordatia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import com.dordatia.stubs.device.Gateway;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The BLE radio between the app and the stand-in device under Robolectric: Robolectric shadows
 * android.bluetooth (adapter, LE scanner, GATT); this advertises the stand-in device under its BLE
 * name (in the device name and the advertised scan record) and carries each GATT link to one TCP connection to the stand-in (stubs/device
 * DeviceServer), opened with the app's first write (a dongle gateway waits for the login): what the app writes to characteristic c303 goes to the device, what the device
 * sends comes back as notifications of c305 (service a002), at most MTU - 3 bytes each. The
 * callbacks come on the radio's own thread, as a phone's come on a binder thread. Both BLE paths
 * use it: smart_link's BleConnector and the com.inuker.bluetooth stand-in.
 */
public final class BleRadio {
    public static final UUID SERVICE = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000c303-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000c305-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** A BLE link takes a moment to come up; the app has its GATT object by then. */
    private static final long CONNECT_MILLIS = 50;

    private final int port;
    private final String mac;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ble-radio");
        t.setDaemon(true);
        return t;
    });
    private volatile Link link;

    private BleRadio(int port, String mac) {
        this.port = port;
        this.mac = mac;
    }

    /** Turns Bluetooth on and advertises the stand-in device on 127.0.0.1:port under its BLE name and address. */
    public static BleRadio advertise(int port, Gateway gateway) {
        String name = gateway.bleName();
        String mac = gateway.mac();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BleRadio radio = new BleRadio(port, mac);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(radio::open);
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);   // the advertisement: flags, complete local name
        byte[] record = new byte[5 + bytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (bytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(bytes, 0, record, 5, bytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos()));
        return radio;
    }

    /** Cuts the link that is up (the device went out of range); the app sees a disconnection. */
    public void cut() throws InterruptedException {
        Link l = link;
        if (l != null) {
            radio.submit(() -> l.drop(true));
            Thread.sleep(50);
        }
    }

    /** Whether a GATT link is up. */
    public boolean connected() {
        Link l = link;
        return l != null && l.up && l.socket != null;
    }

    public void stop() {
        radio.shutdownNow();
        Link l = link;
        if (l != null) l.drop(false);
    }

    private void open(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        Link l = new Link(gatt, shadow.getGattCallback(), notify);
        shadow.setGattCallback(l);
        link = l;
        radio.schedule(l::connect, CONNECT_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** One GATT link: the app's callback behind it, one TCP connection to the stand-in device. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private volatile boolean up;
        private volatile Socket socket;
        private volatile OutputStream out;
        private volatile int mtu = 23;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
        }

        /** The link comes up; the app is told as a phone tells it. */
        void connect() {
            up = true;
            shadowOf(gatt).notifyConnection(mac);
        }

        /**
         * The device behind the link: a dongle gateway waits for the app's login, so the TCP
         * connection to the stand-in opens with the app's first write and the stand-in sees a DG link.
         */
        private OutputStream device() throws IOException {
            if (socket == null && up) {
                Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
                s.setTcpNoDelay(true);
                socket = s;
                out = s.getOutputStream();
                Thread reader = new Thread(() -> read(s), "ble-radio-rx");
                reader.setDaemon(true);
                reader.start();
            }
            return out;
        }

        private void read(Socket s) {
            byte[] buf = new byte[4096];
            try {
                InputStream in = s.getInputStream();
                int n;
                while ((n = in.read(buf)) >= 0) {
                    byte[] bytes = Arrays.copyOf(buf, n);
                    radio.submit(() -> notifyApp(s, bytes));
                }
            } catch (IOException ignored) {
                // closed
            }
            if (!radio.isShutdown()) {
                radio.submit(() -> {
                    if (socket == s) drop(true);
                });
            }
        }

        private void notifyApp(Socket s, byte[] bytes) {
            if (socket != s) return;
            int size = Math.max(1, mtu - 3);
            for (int i = 0; i < bytes.length; i += size) {
                byte[] part = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + size));
                notify.setValue(part);
                app.onCharacteristicChanged(gatt, notify, part);
            }
        }

        /** Closes the device side; tells the app when the device dropped the link. */
        void drop(boolean tellApp) {
            if (!up) return;
            up = false;
            Socket s = socket;
            socket = null;
            out = null;
            try {
                if (s != null) s.close();
            } catch (IOException ignored) {
                // closing
            }
            if (tellApp) shadowOf(gatt).notifyDisconnection(mac);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) drop(false);
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
            app.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            if (WRITE.equals(c.getUuid()) && value != null && up) {
                byte[] bytes = value.clone();
                radio.submit(() -> {
                    try {
                        OutputStream o = device();
                        if (o != null) {
                            o.write(bytes);
                            o.flush();
                        }
                    } catch (IOException e) {
                        drop(true);   // the device is off
                    }
                });
            }
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
