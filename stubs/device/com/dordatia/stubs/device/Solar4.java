package com.dordatia.stubs.device;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * Part of the stand-in device (see DeviceServer), a stand-in for a Solar-4 hybrid inverter (device
 * type 530) behind a dongle gateway, which has no Modbus: the DG command 0x13 carries
 * {"reqShd":{"dev_type":530,"c_hdr":..,"c_red":..}} (DgNoModbusInvRepository, Solar4InvActivity).
 * c_hdr "1002" reads the status block: words numbered from 1, each low byte first. c_hdr "1005"
 * writes one setting: c_red = the setting's id (two hex digits) and its value (four hex digits, low
 * byte first). Setting 0x00 takes a password: the inverter's own (setting 0x58, 2018 from the
 * factory) or the reset code 6868 unlocks the settings; any other locks them. A setting written
 * while locked, or outside its range, is refused ({"r":1}). Each setting shows in the status word(s)
 * the screen reads it from.
 */
public final class Solar4 {

    static final int WORDS = 203;
    static final int PASSWORD = 0x58;
    static final int RESET_CODE = 6868;

    private final int[] words = new int[WORDS + 1];
    private boolean unlocked;

    Solar4() {
        LocalDateTime now = LocalDateTime.now();
        words[0x05] = 0;                 // safety: IEEE1547
        words[0x19] = now.getSecond();
        words[0x1a] = now.getMinute();
        words[0x1b] = now.getHour();
        words[0x1c] = now.getDayOfMonth();
        words[0x1d] = now.getMonthValue();
        words[0x1e] = now.getYear() - 2000;
        words[0x1f] = 1;                 // work mode: force time use
        int[] periods = {1, 0, 5, 30, 13, 0, 15, 0};   // charge periods 1 and 2: start and end hour, minute
        for (int i = 0; i < 4; i++) {
            words[0x26 + i] = periods[i];
            words[0x2e + i] = periods[4 + i];
        }
        words[0x3e] = 1;                 // grid charge: period 1
        words[0x85] = 1;                 // system switch: on
        words[PASSWORD] = 2018;
    }

    /** The status word id (1..203). */
    public synchronized int word(int id) {
        return words[id];
    }

    /** Changes the inverter's password as its own panel would. */
    public synchronized void setPassword(int password) {
        words[PASSWORD] = password;
    }

    /** The reply to a 0x13 request. */
    synchronized Map<String, Object> answer(Map<String, Object> req) {
        if (req == null || !"530".equals(String.valueOf(req.get("dev_type")))) {
            return Map.of("r", 1L);
        }
        String hdr = String.valueOf(req.get("c_hdr"));
        if (hdr.equals("1002")) {
            StringBuilder v = new StringBuilder();
            for (int i = 1; i <= WORDS; i++) {
                v.append(String.format("%02X%02X", words[i] & 0xFF, words[i] >>> 8 & 0xFF));
            }
            return Map.of("r", 0L, "v", v.toString());
        }
        String red = String.valueOf(req.get("c_red"));
        if (!hdr.equals("1005") || !red.matches("[0-9a-fA-F]{6}")) {
            return Map.of("r", 1L);
        }
        int id = Integer.parseInt(red.substring(0, 2), 16);
        int value = Integer.parseInt(red.substring(4, 6) + red.substring(2, 4), 16);
        return Map.of("r", write(id, value) ? 0L : 1L);
    }

    private boolean write(int id, int value) {
        if (id == 0x00) {
            unlocked = value == words[PASSWORD] || value == RESET_CODE;
            return unlocked;
        }
        if (!unlocked) {
            return false;
        }
        int h = value >>> 8;
        int m = value & 0xFF;
        switch (id) {
            case 0x09: return set(0x05, value, 3);                       // safety
            case 0x1f: return set(0x1f, value, 4);                       // work mode
            case 0x19: case 0x1a: return set(id, value, 59);             // RTC second, minute
            case 0x1b: return set(id, value, 23);                        // hour
            case 0x1c: return value >= 1 && set(id, value, 31);          // day
            case 0x1d: return value >= 1 && set(id, value, 12);          // month
            case 0x1e: return set(id, value, 99);                        // year from 2000
            case 0x40: return set(0x3e, value, 3);                       // grid charge
            case 0x85: return set(0x85, value, 1);                       // system switch
            case 0x7d: return set(0x88, value, 1);                       // backup grid charge
            case PASSWORD: words[PASSWORD] = value; return true;
            case 0x26: case 0x27: case 0x2a: case 0x2b: {                // a charge period's time: hour and minute
                int word = id < 0x2a ? 0x26 + 2 * (id - 0x26) : 0x2e + 2 * (id - 0x2a);
                if (h > 23 || m > 59) return false;
                words[word] = h;
                words[word + 1] = m;
                return true;
            }
            default:
                if (id >= 0x7e && id <= 0x81) {                          // backup period: hour, minute
                    return set(id + 0x0b, value, (id & 1) == 0 ? 23 : 59);
                }
                if (id >= 0xa9 && id <= 0xb0) {                          // discharge periods: hour, minute
                    return set(id + 0x0a, value, (id & 1) == 1 ? 23 : 59);
                }
                return false;
        }
    }

    private boolean set(int word, int value, int max) {
        if (value > max) {
            return false;
        }
        words[word] = value;
        return true;
    }
}
