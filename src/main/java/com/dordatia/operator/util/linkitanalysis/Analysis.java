package com.dordatia.operator.util.linkitanalysis;

import com.dordatia.operator.bean.ConfigTableBean;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.linkitanalysis.system.SystemKey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The LinKIT gateway's settings as last read, for every screen of the link.
 *
 * "mget all" (and "get key") answer with text lines: "Name: value" lines are device information
 * (SN, MAC, Model, PORTAL, Firmware Ver, Agent ID, TimeZone), "key.attr value ..." lines are
 * settings (e.g. "ser0.line 9600 8 N 1", "eth0.enabled Y", "mqtt0.server host 1883",
 * "sys.dplist mqtt suns"). A setting value "Y"/"N" is read as a Boolean, the values of list
 * attributes (line, ip, dns, server, subserver, dp, rp, ids) as an ArrayList of the
 * space-separated words, anything else as the text. A protocol's Modbus IDs come as one
 * "key.List start [end] [name]" line per range: "List" is the ArrayList of those entries.
 * "show" answers with "Name: value" lines of the link status (Status, Ip Address, Mask, Gateway,
 * DNS1, DNS2, ...), then sections "[submodule]", "[cellular]", "[wifi]", "[mqtt0]" whose
 * "name: value" lines fill those maps (ichannel, state, Auto; state, apnname, imei, iccid; state,
 * ssid, ip; Status).
 * The config table ("g3getcfg") is the JSON list of ConfigTableBean.
 */
public class Analysis {

    private static final Analysis INSTANCE = new Analysis();

    /** Attributes whose value is a list of words. */
    private static final List<String> LIST_ATTRS = Arrays.asList("line", "ip", "dns", "server", "subserver", "dp", "rp", "ids", "qint");
    /** Keys of the ports; their dp/rp attributes name the report/acquisition protocols. */
    private static final List<String> PORT_KEYS = Arrays.asList("ser0", "ser1", "eth0");

    private final LinkedHashMap<String, LinkedHashMap<String, Object>> config = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> infoList = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> serverInfoList = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> submoduleList = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> cellularList = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> wifiList = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> mqtt0List = new LinkedHashMap<>();
    private List<ConfigTableBean> configTable = new ArrayList<>();
    private String configString = "";
    /** Keys whose "List" the reply being read has started. */
    private final Set<String> listsRead = new HashSet<>();

    private Analysis() {
    }

    public static Analysis getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- parsing

    /** The reply to "mget all": replaces (clear) or updates every setting and the device information. */
    public void analysisAll(byte[] data, boolean clear) {
        if (clear) {
            config.clear();
            infoList.clear();
        }
        listsRead.clear();
        StringBuilder settings = new StringBuilder();
        for (String line : lines(data)) {
            if (isInfoLine(line)) {
                int i = line.indexOf(':');
                infoList.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            } else if (parseSetting(line)) {
                settings.append(line).append("\r\n");
            }
        }
        if (settings.length() > 0) {
            configString = settings.toString();
        }
    }

    /** The reply to "get key": updates the settings it names (clear drops the others first). */
    public void analysis(byte[] data, boolean clear) {
        if (clear) {
            config.clear();
        }
        listsRead.clear();
        for (String line : lines(data)) {
            if (!isInfoLine(line)) {
                parseSetting(line);
            }
        }
    }

    /** The reply to "show": link status and the submodule, cellular, Wi-Fi and MQTT sections. */
    public void analysisServerInfo(byte[] data) {
        Map<String, String> target = serverInfoList;
        serverInfoList.clear();
        for (String line : lines(data)) {
            if (line.startsWith("[") && line.endsWith("]")) {
                target = section(line.substring(1, line.length() - 1).trim());
                target.clear();
                continue;
            }
            int i = line.indexOf(':');
            if (i > 0) {
                target.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
    }

    /** The reply to "g3getcfg": the JSON config table. */
    public void analysisConfigTable(byte[] data) {
        String json = LinKitProtocol.getDataContentString(data).trim();
        try {
            List<ConfigTableBean> table = new Gson().fromJson(json, new TypeToken<List<ConfigTableBean>>() {
            }.getType());
            configTable = table == null ? new ArrayList<>() : new ArrayList<>(table);
        } catch (RuntimeException e) {
            configTable = new ArrayList<>();
        }
    }

    private Map<String, String> section(String name) {
        switch (name) {
            case "submodule":
                return submoduleList;
            case "cellular":
                return cellularList;
            case "wifi":
                return wifiList;
            case "mqtt0":
                return mqtt0List;
            default:
                return new LinkedHashMap<>();
        }
    }

    private static List<String> lines(byte[] data) {
        String text = new String(LinKitProtocol.getDataContent(data), StandardCharsets.UTF_8);
        List<String> ret = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            String l = line.trim();
            if (!l.isEmpty()) {
                ret.add(l);
            }
        }
        return ret;
    }

    /** "Name: value" with no '.' in the name ("Firmware Ver: 1.2" is one, "eth0.ip ..." is not). */
    private static boolean isInfoLine(String line) {
        int colon = line.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        String name = line.substring(0, colon);
        return !name.contains(".") && (colon + 1 == line.length() || line.charAt(colon + 1) == ' ');
    }

    private boolean parseSetting(String line) {
        int space = line.indexOf(' ');
        String keyAttr = space < 0 ? line : line.substring(0, space);
        int dot = keyAttr.indexOf('.');
        if (dot <= 0 || dot == keyAttr.length() - 1) {
            return false;
        }
        String value = space < 0 ? "" : line.substring(space + 1).trim();
        String key = keyAttr.substring(0, dot);
        if ("List".equals(keyAttr.substring(dot + 1))) {
            List<String> entries = listsRead.add(key) ? new ArrayList<>() : (List<String>) getKeyValues(key, "List");
            if (!value.isEmpty()) {
                entries.add(value);
            }
            setKeyValues(key, "List", entries);
            return true;
        }
        saveKeyInfos(keyAttr.substring(0, dot), keyAttr.substring(dot + 1), value);
        return true;
    }

    /** Stores a setting from its text, typed as a line of "mget all" would be. */
    public void saveKeyInfos(String key, String attr, String value) {
        String v = value == null ? "" : value.trim();
        Object typed;
        if ("Y".equals(v) || "N".equals(v)) {
            typed = "Y".equals(v);
        } else if (LIST_ATTRS.contains(attr)) {
            typed = v.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(v.split("\\s+")));
        } else {
            typed = v;
        }
        setKeyValues(key, attr, typed);
    }

    // ---------------------------------------------------------------- settings

    /** A setting: Boolean, ArrayList of String or String; null when unknown. */
    public Object getKeyValues(String key, String attr) {
        Map<String, Object> attrs = config.get(key);
        return attrs == null ? null : attrs.get(attr);
    }

    public void setKeyValues(String key, String attr, Object value) {
        if (key == null || attr == null) {
            return;
        }
        LinkedHashMap<String, Object> attrs = config.get(key);
        if (attrs == null) {
            attrs = new LinkedHashMap<>();
            config.put(key, attrs);
        }
        attrs.put(attr, value);
    }

    /** The settings lines of the last "mget all", as sent to the cloud with an installation. */
    public String getConfigString() {
        return configString;
    }

    /** "key.enabled Y" for each protocol a port reports or acquires with. */
    public List<String> getAllEnabled() {
        List<String> ret = new ArrayList<>();
        List<String> used = new ArrayList<>(getReportFirstKey());
        used.addAll(getAcquisitionFirstKey());
        for (String key : used) {
            if (getKeyValues(key, "enabled") != null && !ret.contains(key + ".enabled Y")) {
                ret.add(key + ".enabled Y");
            }
        }
        return ret;
    }

    // ---------------------------------------------------------------- device information

    public Map<String, String> getInfoList() {
        return infoList;
    }

    public String getAgentId() {
        return infoList.get("Agent ID");
    }

    public String getAgentSN() {
        return infoList.get("SN");
    }

    public String getLinkitSN() {
        return infoList.get("SN");
    }

    public String getLinkitVersion() {
        return infoList.get("Firmware Ver");
    }

    /** The gateway's time zone in hours ("8", "-5"); "0" when unknown. */
    public String getTimeZone() {
        String tz = infoList.get("TimeZone");
        return tz == null || tz.isEmpty() ? "0" : tz;
    }

    public Map<String, String> getServerInfoList() {
        return serverInfoList;
    }

    public Map<String, String> getSubmoduleList() {
        return submoduleList;
    }

    public Map<String, String> getCellularList() {
        return cellularList;
    }

    public Map<String, String> getWifiList() {
        return wifiList;
    }

    public Map<String, String> getMqtt0List() {
        return mqtt0List;
    }

    // ---------------------------------------------------------------- config table

    public List<ConfigTableBean> getConfigTable() {
        return configTable;
    }

    public void setConfigTable(List<ConfigTableBean> configTable) {
        this.configTable = configTable == null ? new ArrayList<>() : configTable;
    }

    /** The Modbus ID ranges of the config table, e.g. "1-10,20-30". */
    public static String getModbusRange() {
        StringBuilder sb = new StringBuilder();
        for (ConfigTableBean bean : INSTANCE.configTable) {
            if (bean == null || bean.getIdL() == null) {
                continue;
            }
            for (ConfigTableBean.IDL idl : bean.getIdL()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(idl.getS()).append('-').append(idl.getE());
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- protocols and their attributes

    private List<String> listValue(String key, String attr) {
        Object v = getKeyValues(key, attr);
        if (v instanceof List) {
            List<String> ret = new ArrayList<>();
            for (Object o : (List<?>) v) {
                ret.add(String.valueOf(o));
            }
            return ret;
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            return new ArrayList<>(Arrays.asList(((String) v).split("\\s+")));
        }
        return new ArrayList<>();
    }

    private List<String> protocolsOfPorts(String attr) {
        List<String> ret = new ArrayList<>();
        for (String port : PORT_KEYS) {
            for (String key : listValue(port, attr)) {
                if (!"none".equals(key) && !ret.contains(key)) {
                    ret.add(key);
                }
            }
        }
        return ret;
    }

    /** The report protocols (e.g. mqtt0, suns0) the ports name in dp. */
    public List<String> getReportFirstKey() {
        return protocolsOfPorts("dp");
    }

    /** The acquisition protocols (e.g. modm0) the ports name in rp. */
    public List<String> getAcquisitionFirstKey() {
        return protocolsOfPorts("rp");
    }

    private List<String> showAttrs(String key) {
        Map<String, Object> attrs = config.get(key);
        if (attrs == null) {
            return new ArrayList<>();
        }
        List<String> ret = new ArrayList<>();
        for (String attr : attrs.keySet()) {
            if (!"type".equals(attr) && !"alias".equals(attr)) {
                ret.add(attr);
            }
        }
        return ret;
    }

    public List<String> getReportShowAttrs(String key) {
        return showAttrs(key);
    }

    public List<String> getAcquisitionShowAttrs(String key) {
        return showAttrs(key);
    }

    /** The attributes of a port; for "" the ports the gateway has. */
    public List<String> getPortShowAttrs(String key) {
        if (key == null || key.isEmpty()) {
            List<String> ret = new ArrayList<>();
            for (String port : PORT_KEYS) {
                if (config.containsKey(port)) {
                    ret.add(port);
                }
            }
            return ret;
        }
        return showAttrs(key);
    }

    /** The protocol type a key stands for (its "type" or "alias" setting), "" when none. */
    public String getAliasByKey(String key) {
        Object v = getKeyValues(key, "type");
        if (v == null) {
            v = getKeyValues(key, "alias");
        }
        return v == null ? "" : String.valueOf(v);
    }

    /** True when a protocol key takes a Modbus ID list (it has a "List" setting, or is a Modbus one). */
    public boolean supportListAttr(String key) {
        if (key == null) {
            return false;
        }
        return getKeyValues(key, "List") != null || key.startsWith("mod");
    }

    /** The "sys" settings as a SystemKey, or null when the gateway sent none. */
    public Object getObjectBySystemKey(String key) {
        if (!config.containsKey(key)) {
            return null;
        }
        SystemKey systemKey = new SystemKey();
        systemKey.setDplist(listValue(key, "dplist"));
        systemKey.setRplist(listValue(key, "rplist"));
        systemKey.setDtlist(listValue(key, "Dtlist"));
        return systemKey;
    }

    // ---------------------------------------------------------------- editing helpers

    /** The parts an attribute's value is edited in, by name (e.g. line: baud, data bits, parity, stop bits). */
    public ArrayList<String> getAttrsNameForShow(String key, String attr) {
        return new ArrayList<>(schema(attr).keySet());
    }

    /**
     * The choices for one part; "ze_self" (free text), "ze_int" (a number) and "ze_ip" (an
     * address) mean the value is typed in.
     */
    public ArrayList<String> getAttrValues(String key, String attr, String name) {
        List<String> values = schema(attr).get(name);
        return values == null ? new ArrayList<>(Collections.singletonList("ze_self")) : new ArrayList<>(values);
    }

    /** A value split into its parts, e.g. "9600 8 N 1" for line. */
    public String[] splitAttrValues(String attr, String value) {
        if (value == null || value.trim().isEmpty()) {
            return new String[0];
        }
        return value.trim().split("\\s+");
    }

    /** Parts joined back into a value; null when there are none. */
    public String packageValues(String attr, String[] values) {
        if (values == null || values.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (v == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(v.trim());
        }
        return sb.toString();
    }

    private static LinkedHashMap<String, List<String>> schema(String attr) {
        LinkedHashMap<String, List<String>> s = new LinkedHashMap<>();
        String a = attr == null ? "" : attr;
        switch (a) {
            case "line":
                s.put("Baud Rate", Arrays.asList("1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"));
                s.put("Data Bits", Arrays.asList("7", "8"));
                s.put("Parity", Arrays.asList("N", "E", "O"));
                s.put("Stop Bits", Arrays.asList("1", "2"));
                break;
            case "ip":
                s.put("IP Address", Collections.singletonList("ze_ip"));
                s.put("Mask", Collections.singletonList("ze_ip"));
                s.put("Gateway", Collections.singletonList("ze_ip"));
                break;
            case "dns":
                s.put("DNS1", Collections.singletonList("ze_ip"));
                s.put("DNS2", Collections.singletonList("ze_ip"));
                break;
            case "server":
            case "subserver":
                s.put("Server Address", Collections.singletonList("ze_self"));
                s.put("TCP Port", Collections.singletonList("ze_int"));
                break;
            case "uinterval":
                s.put("Upload Interval", Arrays.asList("1", "5", "10", "15", "30", "60"));
                break;
            case "qint":
                s.put("Query Interval", Arrays.asList("0 seconds", "1 seconds", "2 seconds", "3 seconds", "4 seconds", "5 seconds"));
                break;
            case "enabled":
            case "silent":
                s.put(a, Arrays.asList("Y", "N"));
                break;
            default:
                s.put(a, Collections.singletonList("ze_self"));
                break;
        }
        return s;
    }

    /** Forgets everything read (a new gateway). */
    public void clear() {
        config.clear();
        infoList.clear();
        serverInfoList.clear();
        submoduleList.clear();
        cellularList.clear();
        wifiList.clear();
        mqtt0List.clear();
        configTable = new ArrayList<>();
        configString = "";
    }

    /** Copies of the settings by key, for logs. */
    public Map<String, Map<String, Object>> getConfig() {
        return new HashMap<>(config);
    }
}
