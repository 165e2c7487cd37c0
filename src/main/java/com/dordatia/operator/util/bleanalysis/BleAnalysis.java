package com.dordatia.operator.util.bleanalysis;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * Cache of the dongle gateway's status for the BLE screens: the last status reply as sent
 * (JSON text) and parsed. Until a reply comes (and after clearCacheData) both are empty: the text
 * is "{}" and the status has no values.
 */
public class BleAnalysis {

    private static final String EMPTY = "{}";

    private static volatile BleAnalysis instance;

    private final Gson gson = new Gson();
    private String gatewayStatusInfoStr = EMPTY;
    private GatewayStatusInfo gatewayStatusInfo = new GatewayStatusInfo();

    private BleAnalysis() {
    }

    public static BleAnalysis getInstance() {
        if (instance == null) {
            synchronized (BleAnalysis.class) {
                if (instance == null) {
                    instance = new BleAnalysis();
                }
            }
        }
        return instance;
    }

    /** Takes a status reply (JSON); a reply that does not parse leaves the cache as it was. */
    public synchronized void analysisGatewayStatusInfo(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        String text = json.trim();
        try {
            GatewayStatusInfo info = gson.fromJson(text, GatewayStatusInfo.class);
            if (info != null) {
                gatewayStatusInfo = info;
                gatewayStatusInfoStr = text;
            }
        } catch (RuntimeException e) {
            // not a status object: keep the last one
        }
    }

    public synchronized GatewayStatusInfo getGatewayStatusInfo() {
        return gatewayStatusInfo;
    }

    public synchronized String getGatewayStatusInfoStr() {
        return gatewayStatusInfoStr;
    }

    /** Forgets the gateway (on disconnect). */
    public synchronized void clearCacheData() {
        gatewayStatusInfo = new GatewayStatusInfo();
        gatewayStatusInfoStr = EMPTY;
    }
}
