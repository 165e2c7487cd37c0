package com.dordatia.stubs.device;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the stand-in device (see DeviceServer), a stand-in for an inverter behind a gateway: the
 * Modbus registers of one slave, in memory. The registers come from the register groups of the
 * protocol the cloud stand-in's seed (stubs/cloud/seed.json) syncs to the app (start address, size,
 * rw, value, valueRange, enumValues) and from the fixed registers the app's screens read and write
 * (basic information at input 10000, versions, clock, RS485, grid code, password, on/off, ...).
 * Function 0x03 and 0x04 read the same address space (a register is listed once), but for the
 * model text at input 10 (10 words read as one block); an address that no register covers reads as 0. A write is
 * refused with a Modbus exception when a register is not writable (02) or the value lies outside
 * its range or enumeration (03). Writes are kept and read back. The vendor reads 0x42/0x49 count
 * records (charts, alarm and run-status history; see records).
 */
public final class RegisterMap {

    /** A refused request: the Modbus exception code (01 function, 02 address, 03 value). */
    public static final class ModbusException extends Exception {
        public final int code;

        public ModbusException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One 16-bit register. */
    static final class Reg {
        int value;
        boolean writable;
        Integer min;
        Integer max;
        Set<Integer> allowed;
        String name;
    }

    // Fixed registers the app's screenless-inverter and bank screens use (decimal addresses).
    static final int R_MODEL_CODE = 0;
    static final int R_BASIC_INFO = 10000;
    static final int R_SN = 6;
    static final int R_MODEL_TEXT = 10;
    static final int R_MODE = 47;
    static final int R_DSP_VERSION = 2564;
    static final int R_CURRENT_ALARM = 2600;
    static final int R_GRID_THDV = 2610;
    static final int R_GRID_THDI = 2613;
    static final int RW_LCD_VERSION = 10497;
    static final int RW_ON_OFF = 10500;
    static final int RW_DEVICE_TYPE = 10507;
    static final int RW_GRID_CODE = 10508;
    static final int RW_NEUTRAL_LINE = 10509;
    static final int RW_PV_CONNECTION = 10510;
    static final int RW_PV_CODE = 10511;
    static final int RW_CLOCK = 11010;
    static final int RW_RS485_ADDRESS = 11014;
    static final int RW_RS485_RATE = 11015;
    static final int RW_PASSWORD = 11020;
    static final int R_FIRMWARE_ISSUE = 11035;
    static final int RW_BANK_ON_OFF = 12459;
    static final int R_EXHMI_VERSION = 11047;

    /**
     * Model code read at input 0 when the protocol's register 0 gives none (ProtocolManager.autoProtocol
     * maps 16435 to protocol 19043360, 16438 to 19040909).
     */
    static final int MODEL_CODE_19043360 = 16435;

    private final TreeMap<Integer, Reg> regs = new TreeMap<>();
    /** Records of the vendor reads 0x42/0x49 (charts, alarm and run history), by address. */
    private final TreeMap<Integer, byte[]> records = new TreeMap<>();
    /** Input registers (function 0x04) that differ from the holding register at the same address. */
    private final TreeMap<Integer, Integer> inputs = new TreeMap<>();
    final int slave;
    final String model;
    final String sn;
    final String protocolNumber;
    /** Its bootloader (the 0x10 writes at 0xFD00 and above). */
    final InverterBoot boot = new InverterBoot(this);

    /**
     * A slave answering protocol (a protocol record of seed.json: protocolNumber, content.list of
     * register groups with templateList), with its model and serial number.
     */
    @SuppressWarnings("unchecked")
    RegisterMap(int slave, String model, String sn, Map<String, Object> protocol) {
        this.slave = slave;
        this.model = model;
        this.sn = sn;
        this.protocolNumber = protocol == null ? "19043360" : String.valueOf(protocol.get("protocolNumber"));
        if (protocol != null) {
            Map<String, Object> content = (Map<String, Object>) protocol.get("content");
            List<Object> groups = content == null ? List.of() : (List<Object>) content.getOrDefault("list", List.of());
            for (Object g : groups) {
                for (Object t : (List<Object>) ((Map<String, Object>) g).getOrDefault("templateList", List.of())) {
                    addTemplate((Map<String, Object>) t);
                }
            }
        }
        addFixed();
        addRecords();
    }

    // Record areas of the vendor reads: first address, records, bytes a record.
    private int[][] recordAreas() {
        return "19043360".equals(protocolNumber) ? ES_RECORD_AREAS : RECORD_AREAS;
    }

    static final int[][] ES_RECORD_AREAS = {
            {10776, 72, 16}, {10858, 31, 16}, {10898, 12, 16}, {10914, 30, 16},   // charts: hour, day, month, year
            {11138, 256, 16}, {11410, 128, 10},   // run status, alarm history
    };

    static final int[][] RECORD_AREAS = {
            {0x2B48, 24, 12}, {11114, 31, 12}, {11154, 12, 12},   // yield a day by hour, a month by day, a year by month
            {11266, 128, 10}, {11412, 128, 10}, {11558, 128, 10}, // run status, alarm history, current alarms
    };

    /**
     * The chart records from the yield registers (output power 29 an hour of daylight of the last 24 hours,
     * today's yield 24 a day, both x0.1), one run-status record (PV: the state of register 47 now) and
     * one alarm-history record (level 1, occurred, the protocol's first alarm) a day ago, still current.
     */
    private void addRecords() {
        LocalDateTime now = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0);
        if (recordAreas() == ES_RECORD_AREAS) {
            // charts: four values x0.1 (active power 12 for each), an hour of today / a day of this month / a month / a year
            long four = (long) value(12) << 48 | (long) value(12) << 32 | (long) value(13) << 16 | value(13);
            for (int h = 0; h <= now.getHour(); h++) {
                records.put(10776 + h, record(now.withHour(h), 1, four, 8));
            }
            for (int d = 1; d <= now.getDayOfMonth(); d++) {
                records.put(10858 + d - 1, record(now.withDayOfMonth(d), 1, four, 8));
            }
            for (int m = 1; m <= now.getMonthValue(); m++) {
                records.put(10898 + m - 1, record(now.withDayOfMonth(1).withMonth(m), 1, four, 8));
            }
            records.put(10914, record(now.withDayOfYear(1), 1, four, 8));
            // run status (the bank's 16-byte run record at 11138, see addFixed), alarm history (level 1, state 01,
            // PCS alarm 0 of group 0) a day ago
            byte[] run = new byte[16];
            for (int i = 0; i < run.length; i++) {
                run[i] = (byte) (value(11138 + i / 2) >>> (i % 2 == 0 ? 8 : 0));
            }
            records.put(11138, run);
            records.put(11410, record(now.minusDays(1), 0, 0x010100, 3));
            return;
        }
        int power = value(29);
        int today = value(24);
        // one record an hour of daylight, the last 24 hours (an hour not come yet today is yesterday's)
        for (int h = 7; h <= 17; h++) {
            records.put(0x2B48 + h, record(h <= now.getHour() ? now.withHour(h) : now.minusDays(1).withHour(h), 1, power, 4));
        }
        for (int d = 1; d <= now.getDayOfMonth(); d++) {
            records.put(11114 + d - 1, record(now.withDayOfMonth(d), 1, today, 4));
        }
        for (int m = 1; m <= now.getMonthValue(); m++) {
            records.put(11154 + m - 1, record(now.withDayOfMonth(1).withMonth(m), 1, today * now.getDayOfMonth(), 4));
        }
        // run status now: 0x10 running when grid-connected (mode 1), else 0x20 standby
        records.put(11266, record(now, 2, value(R_MODE) == 1 ? 0x10 : 0x20, 1));
        records.put(11412, record(now.minusDays(1), 0, 0x010F00, 3));
        records.put(11558, records.get(11412));   // not recovered: a current alarm too
    }

    private int value(int address) {
        Reg reg = regs.get(address);
        return reg == null ? 0 : reg.value;
    }

    /** BCD time (yyyyMMddHHmmss), pad bytes of 0, then value as valueBytes big-endian bytes. */
    private static byte[] record(LocalDateTime t, int pad, long value, int valueBytes) {
        String digits = String.format("%04d%02d%02d%02d%02d%02d", t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
                t.getHour(), t.getMinute(), t.getSecond());
        byte[] r = new byte[7 + pad + valueBytes];
        for (int i = 0; i < 7; i++) {
            r[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        for (int i = 0; i < valueBytes; i++) {
            r[r.length - 1 - i] = (byte) (value >>> (8 * i));
        }
        return r;
    }

    /** count records from address (function 0x42/0x49); an empty one is all zeros; outside the areas, words. */
    public synchronized byte[] records(int address, int count) throws ModbusException {
        for (int[] area : recordAreas()) {
            if (address >= area[0] && address + count <= area[0] + area[1] && count >= 1) {
                byte[] ret = new byte[count * area[2]];
                for (int i = 0; i < count; i++) {
                    byte[] r = records.get(address + i);
                    if (r != null) {
                        System.arraycopy(r, 0, ret, i * area[2], Math.min(r.length, area[2]));
                    }
                }
                return ret;
            }
        }
        // elsewhere a record is the register itself (the energy-storage BMS/PCS alarm words)
        int[] words = read(0x03, address, count);
        byte[] ret = new byte[2 * count];
        for (int i = 0; i < count; i++) {
            ret[2 * i] = (byte) (words[i] >>> 8);
            ret[2 * i + 1] = (byte) words[i];
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    private void addTemplate(Map<String, Object> t) {
        int start = ((Number) t.get("startAddr")).intValue();
        // size counts bytes, as the app's RegisterBean does (2 a register; a size of 1 is one register too)
        int size = t.get("size") == null ? 1 : Math.max(1, (((Number) t.get("size")).intValue() + 1) / 2);
        String rw = String.valueOf(t.getOrDefault("rw", "R")).toUpperCase();
        Integer min = null;
        Integer max = null;
        List<Object> ranges = (List<Object>) t.get("valueRange");
        if (ranges != null && !ranges.isEmpty()) {
            Map<String, Object> r = (Map<String, Object>) ranges.get(0);
            min = ((Number) r.get("minValue")).intValue();
            max = ((Number) r.get("maxValue")).intValue();
        }
        Set<Integer> allowed = null;
        List<Object> enums = (List<Object>) t.get("enumValues");
        if (enums != null && !enums.isEmpty()) {
            allowed = new HashSet<>();
            for (Object e : enums) {
                allowed.add(Integer.decode(String.valueOf(((Map<String, Object>) e).get("value"))));
            }
        }
        int value = rawValue(String.valueOf(t.getOrDefault("value", "0")));
        // a value of two registers is 32 bits, high word first
        int at = size == 2 ? 1 : 0;
        for (int i = 0; i < size; i++) {
            Reg reg = put(start + i, i == at ? value : 0, rw.contains("W"));
            reg.min = min;
            reg.max = max;
            reg.allowed = allowed;
            reg.name = String.valueOf(t.get("name"));
        }
    }

    /** A template's sample value as a register: integers as they are, decimals with one place (x10), text 0. */
    private static int rawValue(String v) {
        try {
            return Integer.parseInt(v.trim()) & 0xFFFF;
        } catch (NumberFormatException e) {
            try {
                return (int) Math.round(Double.parseDouble(v.trim()) * 10) & 0xFFFF;
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    private void addFixed() {
        // Input 0: the model code the app maps to a protocol (the protocol's sample value of register 0).
        Reg code = regs.get(R_MODEL_CODE);
        put(R_MODEL_CODE, code != null && code.value != 0 ? code.value : MODEL_CODE_19043360, false);
        // Input 10000, 22 words: device type, device number (the model code of input 0, which the
        // screenless first screen looks its grid codes up by), model (8 words ASCII), SN (10 words ASCII), protocol (2 words).
        put(R_BASIC_INFO, 530, false);
        put(R_BASIC_INFO + 1, regs.get(R_MODEL_CODE).value, false);
        putAscii(R_BASIC_INFO + 2, 8, model);
        putAscii(R_BASIC_INFO + 10, 10, sn);
        long protocol = Long.parseLong(protocolNumber);
        put(R_BASIC_INFO + 20, (int) (protocol >>> 16) & 0xFFFF, false);
        put(R_BASIC_INFO + 21, (int) protocol & 0xFFFF, false);
        if (!regs.containsKey(R_MODE)) {
            put(R_MODE, 1, false);
        }
        // Holding 6, 2 words: the serial number's digits as a number (read by the inverter session).
        long snNumber = Long.parseLong("0" + (sn == null ? "" : sn.replaceAll("\\D", "")));
        put(R_SN, (int) (snNumber >>> 16), false);
        put(R_SN + 1, (int) snNumber, false);
        // Input 10, 10 words read as one block: the model text (the inverter session's model, which picks the protocol's groups).
        byte[] m = (model == null ? "" : model).getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 10; i++) {
            int hi = 2 * i < m.length ? m[2 * i] & 0xFF : 0;
            int lo = 2 * i + 1 < m.length ? m[2 * i + 1] & 0xFF : 0;
            inputs.put(R_MODEL_TEXT + i, (hi << 8) | lo);
        }
        put(R_DSP_VERSION, 0x0105, false);
        for (int i = 0; i < 8; i++) {
            put(R_CURRENT_ALARM + i, 0, false);
        }
        if (!regs.containsKey(R_GRID_THDI)) {
            // (the energy-storage protocol keeps its state word at 2613)
            put(R_GRID_THDV, 21, false);
            put(R_GRID_THDV + 1, 23, false);
            put(R_GRID_THDV + 2, 22, false);
            put(R_GRID_THDI, 31, false);
            put(R_GRID_THDI + 1, 29, false);
            put(R_GRID_THDI + 2, 30, false);
        }
        put(RW_LCD_VERSION, 0x0203, false);
        range(put(RW_ON_OFF, 0x5555, true), null, null, Set.of(0x5555, 0x7777));
        put(RW_DEVICE_TYPE, 1, false);
        range(put(RW_GRID_CODE, 1, true), 0, 4, null);
        // neutral line and PV connection: 0x5A5A (connected / independent) or 0xA5A5
        range(put(RW_NEUTRAL_LINE, 0x5A5A, true), null, null, Set.of(0x5A5A, 0xA5A5));
        range(put(RW_PV_CONNECTION, 0x5A5A, true), null, null, Set.of(0x5A5A, 0xA5A5));
        range(put(RW_PV_CODE, 1, true), 0, 3, null);
        LocalDateTime now = LocalDateTime.now();
        range(put(RW_CLOCK, now.getYear(), true), 2000, 2099, null);
        // The clock's other three registers hold month/day, hour/minute and second/0 a byte each.
        put(RW_CLOCK + 1, now.getMonthValue() << 8 | now.getDayOfMonth(), true);
        put(RW_CLOCK + 2, now.getHour() << 8 | now.getMinute(), true);
        put(RW_CLOCK + 3, now.getSecond() << 8, true);
        range(put(RW_RS485_ADDRESS, slave, true), 1, 247, null);
        range(put(RW_RS485_RATE, 2, true), 1, 4, null);
        // The screens read the password as 4 hex characters holding decimal digits ("1111").
        put(RW_PASSWORD, 0x1111, true);
        put(R_FIRMWARE_ISSUE, 0x0102, false);
        put(R_EXHMI_VERSION, 0x0101, false);
        // Record registers of the screenless (PV) screens, 10 bytes a record (time as BCD digits
        // yyyyMMddHHmmss, then three bytes): run status (last byte: 0x10 running, 0x20 standby) from
        // 0x2C02, alarm history (type, status 0x0F occurred / 0xF0 recovered, alarm group and bit
        // nibbles) from 0x2C94, current alarms from 0x2D26 (the bank's history areas hold its own records).
        if (!"19043360".equals(protocolNumber)) {
            putRecord(0x2C02, now.minusHours(1), 0, 0, 0x20);
            putRecord(0x2C07, now, 0, 0, 0x10);
            putRecord(0x2C94, now.minusHours(2), 1, 0x0F, 0x01);
            putRecord(0x2C99, now.minusHours(1), 1, 0xF0, 0x01);
            putRecord(0x2D26, now, 1, 0x0F, 0x00);
        } else {
            // The bank's history: run records of 16 bytes from 11138 (state word 2613, operating
            // side 1 RS485, register type 1 holding, the on/off register's low address byte and
            // low word, 2 spare bytes) and alarm records of 10 bytes from 11410 (module 1, status 01,
            // PCS alarm group and bit nibbles).
            int state = regs.get(R_GRID_THDI).value;
            int onOff = regs.containsKey(RW_BANK_ON_OFF + 1) ? regs.get(RW_BANK_ON_OFF + 1).value : 0;
            putRecord(11138, now.minusHours(3), state >> 8, state & 0xFF, 1, 1, RW_BANK_ON_OFF & 0xFF,
                    onOff >> 8, onOff & 0xFF, 0, 0);
            putRecord(11410, now.minusHours(2), 1, 0x01, 0x00);
        }
        // Screenless-inverter bootloader window (0xFD00 data frames, 0xFE00 file info, 0xFF00 control):
        // its status registers read back as plain registers; its 0x10 writes go to InverterBoot.
        for (int a = 0xFD00; a <= 0xFF0F; a++) {
            if (a < 0xFD44 || (a >= 0xFE00 && a < 0xFE20) || a >= 0xFF00) {
                put(a, 0, true);
            }
        }
    }

    private void putRecord(int address, LocalDateTime time, int... bytes) {
        StringBuilder digits = new StringBuilder(String.format("%04d%02d%02d%02d%02d%02d", time.getYear(),
                time.getMonthValue(), time.getDayOfMonth(), time.getHour(), time.getMinute(), time.getSecond()));
        for (int b : bytes) {
            digits.append(String.format("%02X", b));
        }
        for (int i = 0; i < digits.length() / 4; i++) {
            put(address + i, Integer.parseInt(digits.substring(4 * i, 4 * i + 4), 16), false);
        }
    }

    /** A value a firmware upgrade changes (also where the app cannot write). */
    synchronized void flash(int address, int value) {
        put(address, value, regs.containsKey(address) && regs.get(address).writable);
    }

    /**
     * A new DSP firmware's version: the DSP version word (input 2564) and 10497, where the smart-link
     * screens read the DSP version (0x2901; the LinKIT screens name it the LCD version).
     */
    synchronized void flashDsp(int value) {
        flash(R_DSP_VERSION, value);
        flash(RW_LCD_VERSION, value);
    }

    private Reg put(int address, int value, boolean writable) {
        Reg reg = regs.computeIfAbsent(address, a -> new Reg());
        reg.value = value & 0xFFFF;
        reg.writable = writable;
        return reg;
    }

    private static void range(Reg reg, Integer min, Integer max, Set<Integer> allowed) {
        reg.min = min;
        reg.max = max;
        reg.allowed = allowed;
    }

    private void putAscii(int address, int words, String text) {
        byte[] b = (text == null ? "" : text).getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < words; i++) {
            int hi = 2 * i < b.length ? b[2 * i] & 0xFF : 0;
            int lo = 2 * i + 1 < b.length ? b[2 * i + 1] & 0xFF : 0;
            put(address + i, (hi << 8) | lo, false);
        }
    }

    /** count registers from address (function 0x03/0x04 and the vendor reads 0x42/0x49). */
    public synchronized int[] read(int function, int address, int count) throws ModbusException {
        if (function != 0x03 && function != 0x04 && function != 0x42 && function != 0x49) {
            throw new ModbusException(0x01, "function " + function);
        }
        if (count < 1 || count > 125 || address + count > 0x10000) {
            throw new ModbusException(0x03, "count " + count);
        }
        int[] ret = new int[count];
        for (int i = 0; i < count; i++) {
            Reg reg = regs.get(address + i);
            // the model text answers the inverter session's read of the model block (input 10, 10 words) only:
            // the screenless screens read their live data from the same input addresses
            Integer input = function == 0x04 && address == R_MODEL_TEXT && count == 10 ? inputs.get(address + i) : null;
            ret[i] = input != null ? input : reg == null ? 0 : reg.value;
        }
        return ret;
    }

    /** Writes values from address (0x06 one register, 0x10 several); all or nothing. */
    public synchronized void write(int address, int[] values) throws ModbusException {
        if (values.length < 1 || values.length > 123 || address + values.length > 0x10000) {
            throw new ModbusException(0x03, "count " + values.length);
        }
        List<Reg> targets = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            Reg reg = regs.get(address + i);
            if (reg == null || !reg.writable) {
                throw new ModbusException(0x02, "register " + (address + i) + " is not writable");
            }
            int v = values[i] & 0xFFFF;
            if ((reg.min != null && v < reg.min) || (reg.max != null && v > reg.max)
                    || (reg.allowed != null && !reg.allowed.contains(v))) {
                throw new ModbusException(0x03, "value " + v + " out of range for register " + (address + i));
            }
            targets.add(reg);
        }
        for (int i = 0; i < values.length; i++) {
            targets.get(i).value = values[i] & 0xFFFF;
        }
    }

    /** The model text with spaces as underscores ("invmodel" replies). */
    String modelToken() {
        return model.trim().replace(' ', '_');
    }
}
