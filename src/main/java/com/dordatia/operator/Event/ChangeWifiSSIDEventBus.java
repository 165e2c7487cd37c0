package com.dordatia.operator.Event;

/** Posted on EventBus with the SSID chosen on the Wi-Fi setting page. */
public class ChangeWifiSSIDEventBus {
    private final String ssid;

    public ChangeWifiSSIDEventBus(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }
}
