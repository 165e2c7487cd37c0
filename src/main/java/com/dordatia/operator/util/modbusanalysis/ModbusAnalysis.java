package com.dordatia.operator.util.modbusanalysis;

import android.content.Context;

import com.dordatia.operator.bean.AlarmHistoryBean;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.bean.LcdLessRegisterConfig;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * What was read from the screenless inverter over Modbus: its basic information, the settings
 * the screens keep by name, the running config (the inverter's password) and the register
 * protocol that matches it.
 *
 * The basic-information block (ModbusProtocol.getBasicInfo, 22 input registers from 10000) is:
 * device type (1 register), device number (1), model (8, ASCII), SN (10, ASCII), protocol number
 * (2, as one 32-bit number, e.g. 19043360).
 */
public class ModbusAnalysis {

    private static final ModbusAnalysis INSTANCE = new ModbusAnalysis();

    private final ModbusBasicInfoBean modbusBasicInfoBean = new ModbusBasicInfoBean();
    private final ModbusOperatorInfoMaps modbusOperatorInfoBean = new ModbusOperatorInfoMaps();
    private final ModbusRunningConfig modbusRunningConfig = new ModbusRunningConfig();
    private String protocolNumber;
    /** True when the settings were opened with the super password rather than the inverter's. */
    private boolean superPasswordInput = false;

    private ModbusAnalysis() {
    }

    public static ModbusAnalysis getInstance() {
        return INSTANCE;
    }

    /** The inverter's own settings read at start (its password). */
    public static class ModbusRunningConfig {
        private String MODBUS_PASSWORD = "";

        public String getMODBUS_PASSWORD() {
            return MODBUS_PASSWORD;
        }

        public void setMODBUS_PASSWORD(String MODBUS_PASSWORD) {
            this.MODBUS_PASSWORD = MODBUS_PASSWORD;
        }
    }

    public ModbusBasicInfoBean getModbusBasicInfoBean() {
        return modbusBasicInfoBean;
    }

    public ModbusOperatorInfoMaps getModbusOperatorInfoBean() {
        return modbusOperatorInfoBean;
    }

    public ModbusRunningConfig getModbusRunningConfig() {
        return modbusRunningConfig;
    }

    /** The register protocol of the inverter read last (null before the basic information). */
    public String getProtocolNumber() {
        return protocolNumber;
    }

    public void setCurrentProtocolNumber(String protocolNumber) {
        this.protocolNumber = protocolNumber;
    }

    /** The stored register protocol for the inverter, or null when none is downloaded. */
    public LcdLessRegisterConfig getRegisterConfig() {
        if (protocolNumber == null || protocolNumber.isEmpty()) {
            return null;
        }
        return ProtocolRepository.INSTANCE.takeProtocolContent(protocolNumber);
    }

    /** No super password is built in; only the inverter's own password opens the settings. */
    public String getSuperPasswd() {
        return null;
    }

    public boolean isSuperPasswordInput() {
        return superPasswordInput;
    }

    public boolean getPasswordType() {
        return superPasswordInput;
    }

    public void setPasswordType(boolean superPassword) {
        this.superPasswordInput = superPassword;
    }

    // ---------------------------------------------------------------- parsing

    /** The data characters of the basic-information reply (after ':', slave, function and count). */
    public void analyseBaseInfo(char[] data) {
        String s = new String(data);
        modbusBasicInfoBean.setDeviceType(hexInt(s, 0, 4));
        modbusBasicInfoBean.setDeviceNumber(String.valueOf(hexInt(s, 4, 8)));
        modbusBasicInfoBean.setModel(ascii(s, 8, 40));
        modbusBasicInfoBean.setSN(ascii(s, 40, 80));
        long number = hexLong(s, 80, 88);
        if (number > 0) {
            modbusBasicInfoBean.setProtocolNumber(String.valueOf(number));
            protocolNumber = String.valueOf(number);
        }
    }

    /** The PV input mode register (4 hex characters) kept as "PV_INPUT_MODE". */
    public void analysePVInputMode(Context context, String content) {
        modbusOperatorInfoBean.setMap("PV_INPUT_MODE", String.valueOf(hexInt(content, 0, 4)));
    }

    /** The PV code register (4 hex characters) kept as "PV_CODE"; it chooses the DC pages. */
    public void analyseMenu(Context context, String content) {
        modbusOperatorInfoBean.setMap("PV_CODE", String.valueOf(hexInt(content, 0, 4)));
    }

    /**
     * The current alarm reply (":0104" + count + registers + LRC): one entry per alarm register
     * that is not zero, named by the protocol's register of that address when it has one.
     */
    public List<AlarmHistoryBean> analyseAlarmHistory(Context context, char[] reply, boolean current) {
        List<AlarmHistoryBean> ret = new ArrayList<>();
        String s = new String(reply);
        if (s.length() < 7) {
            return ret;
        }
        int bytes = hexInt(s, 5, 7);
        HashMap<Integer, RegisterBean> registers = protocolNumber == null
                ? new HashMap<>() : ProtocolRepository.INSTANCE.getRegisterMap(protocolNumber);
        for (int i = 0; i < bytes / 2; i++) {
            int value = hexInt(s, 7 + i * 4, 11 + i * 4);
            if (value == 0) {
                continue;
            }
            int address = ModbusProtocol.R_CURRENT_ALARM + i;
            RegisterBean bean = registers.get(address);
            String name = bean != null && bean.getName() != null ? bean.getName() : "Alarm " + address;
            ret.add(new AlarmHistoryBean(current ? CommApi.getCurrentTime2() : "", String.format(Locale.US, "%04X", value), name));
        }
        return ret;
    }

    /** True when the register (4 hex characters) is a writable register of the inverter's protocol. */
    public boolean isSettingCommand(Context context, char[] address) {
        int addr = ModbusProtocol.charArr2Int(address);
        if (addr < 0 || protocolNumber == null) {
            return false;
        }
        RegisterBean bean = ProtocolRepository.INSTANCE.getRegisterMap(protocolNumber).get(addr);
        return bean != null && bean.getRw() != null && bean.getRw().contains("w");
    }

    private static int hexInt(String s, int from, int to) {
        return (int) hexLong(s, from, to);
    }

    private static long hexLong(String s, int from, int to) {
        if (s == null || s.length() < to) {
            return 0;
        }
        try {
            return Long.parseLong(s.substring(from, to), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String ascii(String s, int from, int to) {
        if (s == null || s.length() < to) {
            return "";
        }
        byte[] bytes = new byte[(to - from) / 2];
        try {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(s.substring(from + i * 2, from + i * 2 + 2), 16);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(bytes, StandardCharsets.US_ASCII).replace("\u0000", "").trim();
    }
}
