package com.dordatia.stubs.device;

import com.dordatia.stubs.cloud.Json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in device (see DeviceServer), a stand-in for a dongle gateway (DG): the JSON
 * commands of a DG link, answered from the Gateway's state. Command codes as the app sends them
 * (DgRepository, DgInfo, DgLinkInv(Ascii)Repository, smart_link/ui/dg/DgCommand.kt):
 * 0x00 login and 0x01 heartbeat/MTU test -> {"r":0}; 0x02 -> the gateway information (DgGwInfo
 * keys); 0x06 {"getMb":{id,s,n,f}} (id = slave, s = start address) -> {"r":0,"v":hex} or
 * {"r":1,"mbe":code}; 0x07 {"setMb":{id,s,n,f,v}} -> {"r":0} or {"r":1,"mbe":code}; 0x0A
 * setBleName, 0x0B reset the name,
 * 0x0C setAp, 0x0D setApn, 0x0E factory reset, 0x0F reboot, 0x11 setNetu, 0x12 setDmu -> {"r":0}
 * (or {"r":1} for a value the gateway does not support), and 0x02 shows the change; after the reply
 * to 0x0F, and to a switch of 0x12, the dongle restarts: the link drops (restarts()); after 0x11 it
 * goes on answering on the same link; 0x13 -> the Solar-4 inverter's requests (Solar4, when the
 * dongle is one: Gateway.solar4()); 0x20 -> the
 * protocols and ID ranges of the config table; 0x30 transparent Modbus (payload: slave, FF FF FF,
 * RTU or ASCII request) -> result byte 0, slave, FF FF FF, the reply; 0x40-0x42
 * the firmware upgrade of the inverter or of the dongle, which then restarts (DgUpgrade). A slave that is not on the bus gives {"r":2} (0x30: result byte 2).
 */
final class DgCommands {

    private final Gateway gateway;
    private boolean restart;
    private long restartMillis = DeviceServer.RESTART_MILLIS;
    /** After its own upgrade, the dongle restarts a while after reporting it done. */
    private static final long UPGRADE_RESTART_MILLIS = 3000;

    DgCommands(Gateway gateway) {
        this.gateway = gateway;
    }

    /** The reply payload to a DG command, or null for none. */
    byte[] answer(int type, byte[] payload) {
        if (type == 0x30) {
            return transparent(payload);
        }
        if (type == 0x41) {
            return new byte[] {gateway.dgUpgrade.chunk(payload)};
        }
        String text = new String(payload, StandardCharsets.UTF_8).trim();
        Map<String, Object> req = null;
        if (!text.isEmpty()) {
            try {
                Object o = Json.parse(text);
                if (o instanceof Map) {
                    req = cast(o);
                }
            } catch (RuntimeException e) {
                return json(Map.of("r", 1L, "msg", "bad json"));
            }
        }
        synchronized (gateway) {
            switch (type) {
                case 0x00:
                case 0x01:
                    return json(Map.of("r", 0L));
                case 0x02:
                    gateway.dgInfo.put("rt", System.currentTimeMillis() - gateway.startedAt);
                    return json(gateway.dgInfo);
                case 0x06:
                    return getMb(req == null ? null : cast(req.get("getMb")));
                case 0x07:
                    return setMb(req == null ? null : cast(req.get("setMb")));
                case 0x0A: {
                    Map<String, Object> m = req == null ? null : cast(req.get("setBleName"));
                    String name = m == null ? null : (String) m.get("name");
                    if (name == null || name.isEmpty() || name.length() > 29) {
                        return json(Map.of("r", 1L));
                    }
                    gateway.dgInfo.put("bleName", name);
                    return ok();
                }
                case 0x0B: {
                    String sn = String.valueOf(gateway.dgInfo.get("sn"));
                    gateway.dgInfo.put("bleName", "WFGW-" + sn.substring(Math.max(0, sn.length() - 6)));
                    return ok();
                }
                case 0x0C:
                    return setAp(req == null ? null : cast(req.get("setAp")));
                case 0x0D:
                    return setApn(req == null ? null : cast(req.get("setApn")));
                case 0x0E:
                    gateway.dgFactoryReset();
                    return ok();
                case 0x0F:
                    restart = true;
                    return ok();
                case 0x11:
                    return choose(req == null ? null : cast(req.get("setNetu")), "netu", "nets");
                case 0x12:
                    return choose(req == null ? null : cast(req.get("setDmu")), "dmu", "dms");
                case 0x13:
                    return gateway.solar4Inverter() == null ? json(Map.of("r", 1L))
                            : json(gateway.solar4Inverter().answer(req == null ? null : cast(req.get("reqShd"))));
                case 0x20:
                    return json(protocols());
                case 0x40:
                    return json(gateway.dgUpgrade.start(req));
                case 0x42: {
                    Object opt = req == null ? null : req.get("opt");
                    byte[] r = json(gateway.dgUpgrade.query(opt instanceof Number n ? n.intValue() : 0));
                    if (gateway.dgUpgrade.restarts()) {
                        restart = true;
                        restartMillis = UPGRADE_RESTART_MILLIS;
                    }
                    return r;
                }
                default:
                    return json(Map.of("r", 1L, "msg", "unknown command"));
            }
        }
    }

    /** Whether the last command restarts the dongle (asked once). */
    boolean restarts() {
        boolean r = restart;
        restart = false;
        return r;
    }

    /** How long after its reply the last restart drops the link. */
    long restartMillis() {
        long r = restartMillis;
        restartMillis = DeviceServer.RESTART_MILLIS;
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    private static byte[] json(Object o) {
        return Json.write(o).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] ok() {
        return json(Map.of("r", 0L));
    }

    private static int num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (!(v instanceof Number n)) {
            throw new IllegalArgumentException(key);
        }
        return n.intValue();
    }

    private byte[] getMb(Map<String, Object> m) {
        if (m == null) {
            return json(Map.of("r", 1L));
        }
        try {
            RegisterMap map = gateway.slave(num(m, "id"));
            if (map == null) {
                return json(Map.of("r", 2L));
            }
            int[] values = map.read(num(m, "f"), num(m, "s"), num(m, "n"));
            return json(Map.of("r", 0L, "v", ModbusWire.wordsHex(values)));
        } catch (IllegalArgumentException e) {
            return json(Map.of("r", 1L));
        } catch (RegisterMap.ModbusException e) {
            return json(Map.of("r", 1L, "mbe", (long) e.code));
        }
    }

    private byte[] setMb(Map<String, Object> m) {
        if (m == null || !(m.get("v") instanceof String v)) {
            return json(Map.of("r", 1L));
        }
        try {
            RegisterMap map = gateway.slave(num(m, "id"));
            if (map == null) {
                return json(Map.of("r", 2L));
            }
            int f = num(m, "f");
            int n = num(m, "n");
            int[] values = ModbusWire.hexToWords(v);
            if (values == null || values.length != n || (f == 0x06 && n != 1)) {
                return json(Map.of("r", 1L, "mbe", 3L));
            }
            if (f != 0x06 && f != 0x10) {
                return json(Map.of("r", 1L, "mbe", 1L));
            }
            map.write(num(m, "s"), values);
            return ok();
        } catch (IllegalArgumentException e) {
            return json(Map.of("r", 1L));
        } catch (RegisterMap.ModbusException e) {
            return json(Map.of("r", 1L, "mbe", (long) e.code));
        }
    }

    private byte[] setAp(Map<String, Object> m) {
        if (m == null || !(m.get("ssid") instanceof String ssid) || ssid.isEmpty()) {
            return json(Map.of("r", 1L));
        }
        Map<String, Object> info = gateway.dgInfo;
        info.put("ssid", ssid);
        info.put("pwd", m.getOrDefault("pwd", ""));
        copy(m, "enDHCP", info, "enDHCP");
        copy(m, "enDNS", info, "autoDNS");
        copy(m, "sIP", info, "sIp");
        copy(m, "sGw", info, "sGw");
        copy(m, "sMask", info, "sMask");
        copy(m, "sDns", info, "sDns");
        return ok();
    }

    private byte[] setApn(Map<String, Object> m) {
        if (m == null) {
            return json(Map.of("r", 1L));
        }
        for (String k : List.of("autoApn", "sApna", "sApnn", "sApnp", "sApnu")) {
            copy(m, k, gateway.dgInfo, k);
        }
        return ok();
    }

    private static void copy(Map<String, Object> from, String key, Map<String, Object> to, String toKey) {
        if (from.get(key) != null) {
            to.put(toKey, from.get(key));
        }
    }

    /** netu within nets (bits: 1 Wi-Fi, 2 cellular); dmu 0 (platform) or within dms (bits: 1 bridge, 2 silent). */
    private byte[] choose(Map<String, Object> m, String key, String supportedKey) {
        if (m == null || !(m.get(key) instanceof Number n)) {
            return json(Map.of("r", 1L));
        }
        int v = n.intValue();
        int supported = ((Number) gateway.dgInfo.getOrDefault(supportedKey, 0L)).intValue();
        boolean platform = key.equals("dmu") && v == 0;   // the platform mode needs no support bit
        if (!platform && (v != 1 && v != 2 || (supported & v) == 0)) {
            return json(Map.of("r", 1L));
        }
        gateway.dgInfo.put(key, (long) v);
        restart = key.equals("dmu");
        return ok();
    }

    private List<Object> protocols() {
        List<Object> ret = new ArrayList<>();
        Object table = Json.parse(gateway.configTable());
        if (table instanceof List<?> l) {
            for (Object o : l) {
                Map<String, Object> e = cast(o);
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("pId", e.get("pId"));
                p.put("type", e.getOrDefault("type", 517L));
                p.put("idL", e.get("idL"));
                ret.add(p);
            }
        }
        return ret;
    }

    /** 0x30: [slave, FF, FF, FF] + Modbus request -> [result, slave, FF, FF, FF] + Modbus reply. */
    private byte[] transparent(byte[] payload) {
        if (payload.length < 5) {
            return new byte[]{1};
        }
        byte[] request = java.util.Arrays.copyOfRange(payload, 4, payload.length);
        byte[] reply = ModbusWire.answer(request, gateway::slave);
        byte[] head = {(byte) (reply == null ? 2 : 0), payload[0], (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        if (reply == null) {
            return head;
        }
        byte[] ret = java.util.Arrays.copyOf(head, head.length + reply.length);
        System.arraycopy(reply, 0, ret, head.length, reply.length);
        return ret;
    }
}
