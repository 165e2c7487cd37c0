package com.dordatia.stubs.device;

import com.dordatia.stubs.cloud.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Part of the stand-in device (see DeviceServer), a stand-in for a dongle gateway (DG): the firmware
 * upgrade of the inverter behind it, as DgStartUpgradeViewModel drives it. 0x40 starts one
 * ({"devices","size","crc32","backupInfo",...}); 0x41 chunks ([4-byte big-endian offset][bytes])
 * fill the file, answered by a result byte (0 = taken); once the file is whole and its CRC32 is the
 * one announced, the inverter upgrades (progress 50 % a second) and, at 100 %, its LCD or DSP
 * version register (by the module of backupInfo) takes the first and last number of the new
 * version ("V2.0.3" -> 0x0203). 0x42 {"opt":0} reports isExec / step (1 transfer, 2 upgrading,
 * 3 done) / iapStatus; {"opt":1} also gives backupInfo.
 */
final class DgUpgrade {
    private static final int IAP_MTU = 512;

    private final Gateway gateway;
    private byte[] file;
    private long received;
    private long crc;
    private String backupInfo;
    private List<Object> devices = new ArrayList<>();
    private int step;
    private long transferredAt;
    private String msg;

    DgUpgrade(Gateway gateway) {
        this.gateway = gateway;
    }

    synchronized Map<String, Object> start(Map<String, Object> req) {
        Object size = req == null ? null : req.get("size");
        Object crc32 = req == null ? null : req.get("crc32");
        if (!(size instanceof Number s) || s.intValue() <= 0 || !(crc32 instanceof Number c)) {
            return Map.of("r", 1L, "msg", "bad upgrade parameters");
        }
        file = new byte[s.intValue()];
        received = 0;
        crc = c.longValue() & 0xFFFFFFFFL;
        backupInfo = req.get("backupInfo") == null ? "" : String.valueOf(req.get("backupInfo"));
        devices = req.get("devices") instanceof List<?> l ? new ArrayList<>(l) : new ArrayList<>();
        step = 1;
        msg = "transferring";
        return Map.of("r", 0L);
    }

    /** A chunk: 0 when taken, 1 when no upgrade waits for one or it lies outside the file. */
    synchronized byte chunk(byte[] payload) {
        if (file == null || step != 1 || payload.length < 4) {
            return 1;
        }
        int offset = ((payload[0] & 0xFF) << 24) | ((payload[1] & 0xFF) << 16) | ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
        if (offset < 0 || offset >= file.length) {
            return 1;
        }
        int n = Math.min(payload.length - 4, file.length - offset);
        System.arraycopy(payload, 4, file, offset, n);
        received = Math.max(received, offset + n);
        if (received >= file.length) {
            CRC32 check = new CRC32();
            check.update(file);
            if (check.getValue() == crc) {
                step = 2;
                transferredAt = System.currentTimeMillis();
                msg = "upgrading";
            } else {
                step = 0;
                file = null;
                msg = "crc32 error";
            }
        }
        return 0;
    }

    synchronized Map<String, Object> query(int opt) {
        Map<String, Object> r = new LinkedHashMap<>();
        int progress = 0;
        if (step >= 2) {
            progress = (int) Math.min(100, (System.currentTimeMillis() - transferredAt) / 20);
            if (progress >= 100 && step == 2) {
                step = 3;
                msg = "upgrade success";
                newVersion();
            }
        }
        boolean exec = step == 1 || step == 2;
        r.put("isExec", exec);
        r.put("source", 1L);
        r.put("step", (long) step);
        r.put("iapMtu", (long) IAP_MTU);
        if (msg != null) r.put("msg", msg);
        if (step >= 2) {
            List<Object> status = new ArrayList<>();
            for (Object d : devices.isEmpty() ? List.<Object>of(1L) : devices) {
                status.add(Map.of("mbId", d, "progress", (long) progress));
            }
            r.put("iapStatus", status);
        }
        if (opt == 1 && backupInfo != null) r.put("backupInfo", backupInfo);
        return r;
    }

    private void newVersion() {
        Object info = backupInfo == null || backupInfo.isEmpty() ? null : Json.parse(backupInfo);
        if (!(info instanceof Map<?, ?> m)) return;
        Matcher nums = Pattern.compile("\\d+").matcher(String.valueOf(m.get("toVer")));
        List<Integer> n = new ArrayList<>();
        while (nums.find()) n.add(Integer.parseInt(nums.group()));
        if (n.isEmpty()) return;
        int value = (n.get(0) << 8) | (n.size() > 1 ? n.get(n.size() - 1) & 0xFF : 0);
        String module = String.valueOf(m.get("module")).toUpperCase();
        RegisterMap inverter = gateway.directInverter();
        if (module.equals("LCD")) inverter.flash(RegisterMap.RW_LCD_VERSION, value);
        else if (module.equals("DSP")) inverter.flash(RegisterMap.R_DSP_VERSION, value);
    }
}
