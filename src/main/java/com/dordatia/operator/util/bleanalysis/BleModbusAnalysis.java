package com.dordatia.operator.util.bleanalysis;

import android.text.TextUtils;

import com.dordatia.operator.bean.ble.BleProtocolBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Cache of the protocols of the inverters behind the dongle gateway, as its protocol reply gives
 * them: [{"pId":"...","idL":[{"s":first id,"e":last id}]}]. Null until a reply came (or after
 * clearCacheDate); a reply with no inverter gives an empty list.
 */
public class BleModbusAnalysis {

    private static volatile BleModbusAnalysis instance;

    private final Gson gson = new Gson();
    private List<BleProtocolBean> protocolNumber;

    private BleModbusAnalysis() {
    }

    public static BleModbusAnalysis getInstance() {
        if (instance == null) {
            synchronized (BleModbusAnalysis.class) {
                if (instance == null) {
                    instance = new BleModbusAnalysis();
                }
            }
        }
        return instance;
    }

    /** Takes a protocol reply (JSON array); one that does not parse leaves the cache as it was. */
    public synchronized void analysisProtocolNumber(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            List<BleProtocolBean> list = gson.fromJson(json.trim(), new TypeToken<List<BleProtocolBean>>() {
            }.getType());
            if (list != null) {
                protocolNumber = list;
            }
        } catch (RuntimeException e) {
            // not a protocol list: keep the last one
        }
    }

    public synchronized List<BleProtocolBean> getProtocolNumber() {
        return protocolNumber;
    }

    /** Forgets the inverters (on disconnect). */
    public synchronized void clearCacheDate() {
        protocolNumber = null;
    }
}
