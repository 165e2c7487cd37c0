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
 * upgrade of the inverter behind it or of the dongle itself (device 0), as DgStartUpgradeViewModel
 * and smart_link's StartUpgradeViewModel drive it. 0x40 starts one ({"devices","size","crc32",
 * "backupInfo"} or {"load_mode","length","crc","backup_info"}); a file whose hardwareModel (in the
 * backup information) is not the target's model is refused. 0x41 chunks ([4-byte big-endian
 * offset][bytes]), in order and each of iapMtu bytes (the last may be shorter), fill the file, answered by a
 * result byte (0 = taken; a chunk out of order or of another length ends the upgrade); once the
 * file is whole and its CRC32 is the one announced, the target upgrades (progress 50 % a second)
 * and, at 100 %, an inverter's LCD or DSP version register (by the module of backupInfo) takes the
 * first and last number of the new version ("V2.0.3" -> 0x0203), the dongle's firmware version
 * becomes the new version and it restarts (the link drops). 0x42 {"opt":0} reports isExec / step
 * (1 transfer, 2 upgrading, 3 done) / iapStatus; {"opt":1} also gives backupInfo.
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
    private long lastOffset = -1;
    private boolean restart;

    DgUpgrade(Gateway gateway) {
        this.gateway = gateway;
    }

    synchronized Map<String, Object> start(Map<String, Object> req) {
        Object size = first(req, "size", "length");
        Object crc32 = first(req, "crc32", "crc");
        if (!(size instanceof Number s) || s.intValue() <= 0 || !(crc32 instanceof Number c)) {
            return Map.of("r", 1L, "msg", "bad upgrade parameters");
        }
        Object info = first(req, "backupInfo", "backup_info");
        Object list = first(req, "devices", "load_mode");
        List<Object> ids = list instanceof List<?> l ? new ArrayList<>(l) : new ArrayList<>();
        String model = String.valueOf(backup(info == null ? "" : String.valueOf(info)).get("hardwareModel"));
        String target = targetModel(ids);
        if (!model.equals(target)) {
            step = 0;
            file = null;
            msg = "the firmware is for " + model + ", not " + target;
            return Map.of("r", 1L, "msg", msg);
        }
        file = new byte[s.intValue()];
        received = 0;
        lastOffset = -1;
        crc = c.longValue() & 0xFFFFFFFFL;
        backupInfo = info == null ? "" : String.valueOf(info);
        devices = ids;
        step = 1;
        msg = "transferring";
        return Map.of("r", 0L);
    }

    private static Object first(Map<String, Object> req, String key, String other) {
        return req == null ? null : req.get(key) != null ? req.get(key) : req.get(other);
    }

    /** The model of the upgrade's target: device 0 is the dongle, else the first inverter named. */
    private String targetModel(List<Object> ids) {
        if (ids.isEmpty() || dongle(ids)) {
            return ids.isEmpty() ? null : String.valueOf(gateway.dgInfo.get("mdl"));
        }
        RegisterMap inverter = inverter(ids.get(0));
        return inverter == null ? null : inverter.model;
    }

    /** Device 200 (DgStartUpgradeViewModel's for an inverter not of type 10) is the dongle's own inverter, else a Modbus ID. */
    private RegisterMap inverter(Object id) {
        return !(id instanceof Number n) ? null : n.intValue() == 200 ? gateway.directInverter() : gateway.slave(n.intValue());
    }

    private static boolean dongle(List<Object> ids) {
        return ids.stream().anyMatch(d -> d instanceof Number n && n.intValue() == 0);
    }

    private static Map<?, ?> backup(String info) {
        Object o = info.isEmpty() ? null : Json.parse(info);
        return o instanceof Map<?, ?> m ? m : Map.of();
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
        int n = Math.min(IAP_MTU, file.length - offset);
        if (offset != received && offset != lastOffset || payload.length - 4 != n && payload.length - 4 != IAP_MTU) {
            step = 0;
            file = null;
            msg = "file part at " + offset + " out of order or of a wrong length";
            return 1;
        }
        lastOffset = offset;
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

    /** Whether the dongle restarts now (its own upgrade is done; asked once). */
    synchronized boolean restarts() {
        boolean r = restart;
        restart = false;
        return r;
    }

    private void newVersion() {
        Map<?, ?> m = backup(backupInfo == null ? "" : backupInfo);
        if (dongle(devices)) {
            gateway.dgInfo.put("fwVer", String.valueOf(m.get("toVer")));
            restart = true;
            return;
        }
        Matcher nums = Pattern.compile("\\d+").matcher(String.valueOf(m.get("toVer")));
        List<Integer> n = new ArrayList<>();
        while (nums.find()) n.add(Integer.parseInt(nums.group()));
        if (n.isEmpty()) return;
        int value = (n.get(0) << 8) | (n.size() > 1 ? n.get(n.size() - 1) & 0xFF : 0);
        String module = String.valueOf(m.get("module")).toUpperCase();
        RegisterMap inverter = inverter(devices.get(0));
        if (inverter == null) return;
        if (module.equals("LCD")) inverter.flash(RegisterMap.RW_LCD_VERSION, value);
        else if (module.equals("DSP")) inverter.flashDsp(value);
    }
}
