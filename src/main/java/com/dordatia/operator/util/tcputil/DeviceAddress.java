package com.dordatia.operator.util.tcputil;

/**
 * Where the gateway is. On site it is the gateway's own access point address
 * (192.168.80.65:7378); the system properties "device.host" and "device.port" point every link
 * to that address somewhere else (e.g. a stand-in gateway on this machine).
 */
public final class DeviceAddress {

    public static final String GATEWAY_HOST = "192.168.80.65";
    public static final int GATEWAY_PORT = 7378;

    private DeviceAddress() {
    }

    public static String host() {
        String host = System.getProperty("device.host");
        return host == null || host.trim().isEmpty() ? GATEWAY_HOST : host.trim();
    }

    public static int port() {
        return Integer.getInteger("device.port", GATEWAY_PORT);
    }

    /** True when the settings move the gateway address. */
    public static boolean isOverridden() {
        return !GATEWAY_HOST.equals(host()) || port() != GATEWAY_PORT;
    }

    /** The host to dial for host: the gateway address is replaced by the setting, others stay. */
    public static String resolveHost(String host) {
        return host == null || GATEWAY_HOST.equals(host) ? host() : host;
    }

    /** The port to dial for host:port, following resolveHost. */
    public static int resolvePort(String host, int port) {
        return (host == null || GATEWAY_HOST.equals(host)) && port == GATEWAY_PORT ? port() : port;
    }
}
