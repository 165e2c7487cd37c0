package com.dordatia.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in device: a stand-in for the solar gateway (LinKIT / FlexGateway), the dongle gateway
 * (DG) and the inverters behind them, which cannot be had here. A plain TCP server on 127.0.0.1 in
 * plain Java (JDK only) that answers the frames the app sends from in-memory state (Gateway:
 * settings, site information, config table; RegisterMap: the Modbus registers of each slave).
 * Point the app at it with the system properties device.host=127.0.0.1 and device.port=PORT.
 *
 * Each connection speaks one of two framings, chosen by who speaks first:
 * - LinKIT (0x50, type, length of content big-endian, content, 0x00 0x00): the stand-in sends a
 *   report (type 0x00, 8 bytes) unasked; the app logs in with type 0x01 echoing report bytes 4..7
 *   and gets type 0x02 with the hello "MODEL FW VERSION". Then: 0x21 heartbeat -> empty 0x21;
 *   agent commands 0..30 and 0x81 (text) -> a frame of the same type (Gateway.agent); 0x40 Modbus
 *   ASCII or RTU for the slave it names -> 0x40; 0x41 Modbus ASCII for the inverter the dongle is
 *   plugged into -> 0x41; 0x31 FlexGateway text -> 0x31.
 * - DG (0x50, type, length of payload + 2 big-endian, payload, CRC16 high byte first): the app
 *   sends first (login 0x00); see DgCommands; 0x31 FlexGateway text and 0x81 agent text (the LinKIT
 *   firmware upload) as over LinKIT.
 * Start in a test with new DeviceServer(Gateway.seeded()).start(0) (returns the port), or from a
 * shell: mvn -q -B test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.dordatia.stubs.device.DeviceServer -Dexec.args=7378
 */
public final class DeviceServer {

    /** How long a new connection is given to speak first (DG) before the LinKIT report is sent. */
    static final int FIRST_WORD_MILLIS = 300;

    /** How long after its reply a dongle that restarts drops the link. */
    static final int RESTART_MILLIS = 200;

    static final int TYPE_REPORT = 0x00;
    static final int TYPE_LOGIN = 0x01;
    static final int TYPE_LOGIN_REPLY = 0x02;
    static final int TYPE_HEARTBEAT = 0x21;
    static final int TYPE_FG_TEXT = 0x31;
    static final int TYPE_MODBUS = 0x40;
    static final int TYPE_MODBUS_DIRECT = 0x41;
    static final int TYPE_AGENT_TEXT = 0x81;

    private final Gateway gateway;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "device-stand-in-timer");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private volatile boolean verbose = Boolean.getBoolean("device.verbose");

    public DeviceServer(Gateway gateway) {
        this.gateway = gateway;
    }

    public Gateway gateway() {
        return gateway;
    }

    /** Logs every frame in and out to stdout. */
    public DeviceServer verbose(boolean on) {
        verbose = on;
        return this;
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptLoop, "device-stand-in-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** Closes the server and every open connection. */
    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
            // closing
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing
            }
        }
        timer.shutdownNow();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "device-stand-in-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ------------------------------------------------------------------ one connection

    private void serve(Socket socket) {
        try (socket) {
            socket.setTcpNoDelay(true);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            socket.setSoTimeout(FIRST_WORD_MILLIS);
            long until = System.currentTimeMillis() + FIRST_WORD_MILLIS;
            boolean dg = false;
            try {
                while (System.currentTimeMillis() < until && buf.size() < 4) {
                    int n = in.read(chunk);
                    if (n < 0) {
                        return;
                    }
                    buf.write(chunk, 0, n);
                }
            } catch (SocketTimeoutException ignored) {
                // the app waits for the LinKIT report
            }
            socket.setSoTimeout(0);
            byte[] first = buf.toByteArray();
            dg = first.length >= 4 && first[0] == 0x50;
            Link link = dg ? new DgLink(socket, out) : new LinKitLink(out);
            log((dg ? "DG" : "LinKIT") + " link from " + socket.getRemoteSocketAddress());
            link.opened();
            link.feed(first);
            boolean spoken = first.length > 0;
            int n;
            while ((n = in.read(chunk)) >= 0) {
                if (!spoken && n >= 2 && chunk[0] == 0x50 && chunk[1] == 0x00) {
                    // a DG login (type 0, which a LinKIT app never sends) after the LinKIT report: a slow DG app
                    link = new DgLink(socket, out);
                    log("DG link (late login) from " + socket.getRemoteSocketAddress());
                    link.opened();
                }
                spoken = true;
                link.feed(Arrays.copyOf(chunk, n));
            }
        } catch (IOException e) {
            // the app closed the link
        } finally {
            sockets.remove(socket);
        }
    }

    private void log(String text) {
        if (verbose) {
            System.out.println("[device] " + text);
        }
    }

    /** One connection's framing. */
    private abstract class Link {
        private final OutputStream out;
        protected final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Link(OutputStream out) {
            this.out = out;
        }

        void opened() throws IOException {
        }

        /** Bytes from the app: every whole frame is answered; the rest waits for more. */
        void feed(byte[] bytes) throws IOException {
            pending.write(bytes, 0, bytes.length);
            byte[] data = pending.toByteArray();
            int start = 0;
            while (start < data.length) {
                if (data[start] != 0x50) {
                    start++;
                    continue;
                }
                if (data.length - start < 4) {
                    break;
                }
                int length = ((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF);
                int total = frameLength(length);
                if (total < 4) {
                    start++;
                    continue;
                }
                if (data.length - start < total) {
                    break;
                }
                byte[] frame = Arrays.copyOfRange(data, start, start + total);
                start += total;
                handle(frame);
            }
            pending.reset();
            pending.write(data, start, data.length - start);
        }

        abstract int frameLength(int lengthField);

        abstract void handle(byte[] frame) throws IOException;

        abstract byte[] frame(int type, byte[] payload);

        void send(int type, byte[] payload) throws IOException {
            byte[] f = frame(type, payload);
            log(String.format("-> type 0x%02X %s", type, show(payload)));
            synchronized (out) {
                out.write(f);
                out.flush();
            }
        }

        void send(int type, String text) throws IOException {
            send(type, text.getBytes(StandardCharsets.UTF_8));
        }

        /** The reply now and the pushes later, all of this type. */
        void sendAll(int type, List<Gateway.Out> outs) throws IOException {
            for (Gateway.Out o : outs) {
                if (o.delayMillis() <= 0) {
                    send(type, o.text());
                } else {
                    try {
                        timer.schedule(() -> {
                            try {
                                send(type, o.text());
                            } catch (IOException ignored) {
                                // the link is gone
                            }
                        }, o.delayMillis(), TimeUnit.MILLISECONDS);
                    } catch (java.util.concurrent.RejectedExecutionException ignored) {
                        // stopped
                    }
                }
            }
        }
    }

    private static String show(byte[] payload) {
        boolean text = true;
        for (byte b : payload) {
            if ((b < 0x20 || b > 0x7E) && b != '\r' && b != '\n') {
                text = false;
                break;
            }
        }
        String s = text ? new String(payload, StandardCharsets.US_ASCII).replace("\r\n", "\\r\\n") : ModbusWire.toHex(payload);
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    /** LinKIT framing: content length, two zero bytes at the end; the report and login come first. */
    private final class LinKitLink extends Link {
        private final byte[] stamp = new byte[4];
        private boolean loggedIn;

        LinKitLink(OutputStream out) {
            super(out);
        }

        @Override
        void opened() throws IOException {
            int now = (int) (System.currentTimeMillis() / 1000);
            stamp[0] = (byte) (now >>> 24);
            stamp[1] = (byte) (now >>> 16);
            stamp[2] = (byte) (now >>> 8);
            stamp[3] = (byte) now;
            byte[] report = new byte[8];
            System.arraycopy("LK01".getBytes(StandardCharsets.US_ASCII), 0, report, 0, 4);
            System.arraycopy(stamp, 0, report, 4, 4);
            send(TYPE_REPORT, report);
        }

        @Override
        int frameLength(int lengthField) {
            return lengthField + 6;
        }

        @Override
        byte[] frame(int type, byte[] payload) {
            byte[] f = new byte[payload.length + 6];
            f[0] = 0x50;
            f[1] = (byte) type;
            f[2] = (byte) (payload.length >>> 8);
            f[3] = (byte) payload.length;
            System.arraycopy(payload, 0, f, 4, payload.length);
            return f;
        }

        @Override
        void handle(byte[] frame) throws IOException {
            int type = frame[1] & 0xFF;
            byte[] content = Arrays.copyOfRange(frame, 4, frame.length - 2);
            log(String.format("<- type 0x%02X %s", type, show(content)));
            if (frame[frame.length - 2] != 0 || frame[frame.length - 1] != 0) {
                log("dropped: trailer is not 00 00");
                return;
            }
            if (type == TYPE_LOGIN) {
                if (content.length == 4 && Arrays.equals(content, stamp)) {
                    loggedIn = true;
                    send(TYPE_LOGIN_REPLY, gateway.hello());
                } else {
                    log("login refused: bytes 4..7 of the report were not echoed");
                }
                return;
            }
            if (!loggedIn) {
                log("ignored: not logged in");
                return;
            }
            if (type == TYPE_HEARTBEAT) {
                send(TYPE_HEARTBEAT, new byte[0]);
            } else if (type == TYPE_MODBUS) {
                byte[] reply = ModbusWire.answer(content, gateway::slave);
                if (reply != null) {
                    send(TYPE_MODBUS, reply);
                }
            } else if (type == TYPE_MODBUS_DIRECT) {
                // The dongle is plugged into one inverter: it answers whatever slave address is asked.
                byte[] reply = ModbusWire.answer(content, id -> gateway.directInverter());
                if (reply != null) {
                    send(TYPE_MODBUS_DIRECT, reply);
                }
            } else if (type == TYPE_FG_TEXT) {
                sendAll(type, gateway.flexGateway(content));
            } else if (type <= 30 || type == TYPE_AGENT_TEXT) {
                sendAll(type, gateway.agent(type, content));
            } else {
                log("no answer to type " + type);
            }
        }
    }

    /** DG framing: payload length + 2, CRC16 (Modbus) of header and payload, high byte first. */
    private final class DgLink extends Link {
        private final DgCommands commands = new DgCommands(gateway);
        private final Socket socket;

        DgLink(Socket socket, OutputStream out) {
            super(out);
            this.socket = socket;
        }

        @Override
        int frameLength(int lengthField) {
            return lengthField < 2 ? -1 : lengthField + 4;
        }

        @Override
        byte[] frame(int type, byte[] payload) {
            byte[] f = new byte[payload.length + 6];
            f[0] = 0x50;
            f[1] = (byte) type;
            f[2] = (byte) ((payload.length + 2) >>> 8);
            f[3] = (byte) (payload.length + 2);
            System.arraycopy(payload, 0, f, 4, payload.length);
            int crc = ModbusWire.crc16(f, 0, f.length - 2);
            f[f.length - 2] = (byte) (crc >>> 8);
            f[f.length - 1] = (byte) crc;
            return f;
        }

        @Override
        void handle(byte[] frame) throws IOException {
            int type = frame[1] & 0xFF;
            byte[] payload = Arrays.copyOfRange(frame, 4, frame.length - 2);
            log(String.format("<- DG type 0x%02X %s", type, show(payload)));
            int crc = ModbusWire.crc16(frame, 0, frame.length - 2);
            if ((frame[frame.length - 2] & 0xFF) != (crc >>> 8) || (frame[frame.length - 1] & 0xFF) != (crc & 0xFF)) {
                log("dropped: bad CRC");
                return;
            }
            if (type == TYPE_FG_TEXT) {
                sendAll(type, gateway.flexGateway(payload));
                return;
            }
            if (type == TYPE_AGENT_TEXT) {
                // the LinKIT firmware upload (ugE, bin, ugD) as over a LinKIT link
                sendAll(type, gateway.agent(type, payload));
                return;
            }
            byte[] reply = commands.answer(type, payload);
            if (reply != null) {
                send(type, reply);
            }
            if (commands.restarts()) {
                log("restarting: the link drops");
                timer.schedule(() -> {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        // closed
                    }
                }, commands.restartMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }

    /** java DeviceServer [port]: serves until stopped (Ctrl-C). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 7378;
        DeviceServer server = new DeviceServer(Gateway.seeded()).verbose(true);
        int bound = server.start(port);
        System.out.println("device stand-in listening on 127.0.0.1:" + bound
                + " (run the app with -Ddevice.host=127.0.0.1 -Ddevice.port=" + bound + ")");
        Thread.currentThread().join();
    }
}
