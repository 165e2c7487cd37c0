package com.dordatia.stubs.cloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.zip.CRC32;

/**
 * Part of the stand-in cloud server (see CloudServer): its in-memory state, seeded from
 * stubs/cloud/seed.json (or the file named by the system property cloud.seed). Records are plain
 * maps whose keys are the field names the app reads; every change made through the routes is kept
 * here, so later calls answer from it. Nothing is written back to the seed file.
 */
public final class Store {

    /** A request the platform would refuse: becomes an HttpResult with this code and message. */
    public static final class Refused extends RuntimeException {
        public final int code;

        public Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final int NOT_LOGGED_IN = 1002;
    public static final int BAD_REQUEST = 1001;
    public static final int WRONG_LOGIN = 1003;
    public static final int NOT_FOUND = 1004;
    public static final int EXISTS = 1005;

    public final Map<String, Object> seed;
    public final List<Map<String, Object>> users, sites, gateways, inverters, events, firmware, protocols;
    public final List<Map<String, Object>> reports = new ArrayList<>(), subscriptions = new ArrayList<>(),
            tasks = new ArrayList<>(), logs = new ArrayList<>(), outbox = new ArrayList<>();
    /** Picture id → {id, siteId, description, fileName, bytes}. */
    public final Map<String, Map<String, Object>> pictures = new LinkedHashMap<>();
    /** Device key ("locationId-modbusId") → register id → value. */
    public final Map<String, Map<String, String>> registers = new LinkedHashMap<>();
    /** Gateway location id → 4-digit hex address ("0x0000") → 16-bit hex word, for expert reads. */
    public final Map<String, Map<String, String>> words = new LinkedHashMap<>();
    /** E-mail → the last code sent to it. */
    public final Map<String, String> mailCodes = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(100);
    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    public Store(Map<String, Object> seed) {
        this.seed = seed;
        users = table("users");
        sites = table("sites");
        gateways = table("gateways");
        inverters = table("inverters");
        events = table("events");
        firmware = table("firmware");
        protocols = table("protocols");
        for (Map<String, Object> u : users) {
            if (u.get("token") != null) tokens.put((String) u.get("token"), (String) u.get("userId"));
        }
        for (Map<String, Object> f : firmware) {
            byte[] bytes = str(f.get("content")).getBytes(StandardCharsets.UTF_8);
            CRC32 crc = new CRC32();
            crc.update(bytes);
            f.put("md5", md5(bytes));
            f.put("crc32", Long.toHexString(crc.getValue()));
        }
        Object w = seed.get("expertRegisters");
        for (Map<String, Object> g : gateways) {
            Map<String, String> m = new LinkedHashMap<>();
            if (w instanceof Map) ((Map<String, Object>) w).forEach((k, v) -> m.put(k, str(v)));
            words.put(str(g.get("gatewayLocationId")), m);
        }
    }

    /** The state of seed.json. */
    public static Store seeded() throws IOException {
        String named = System.getProperty("cloud.seed");
        Path file = named != null ? Paths.get(named) : null;
        for (Path dir = Paths.get("").toAbsolutePath(); file == null && dir != null; dir = dir.getParent()) {
            Path p = dir.resolve("stubs/cloud/seed.json");
            if (Files.exists(p)) file = p;
        }
        if (file == null) throw new IOException("stubs/cloud/seed.json not found (set -Dcloud.seed=<file>)");
        @SuppressWarnings("unchecked")
        Map<String, Object> seed = (Map<String, Object>) Json.parse(Files.readString(file));
        return new Store(seed);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> table(String name) {
        Object t = seed.get(name);
        List<Map<String, Object>> out = new ArrayList<>();
        if (t instanceof List) for (Object o : (List<Object>) t) out.add((Map<String, Object>) o);
        return out;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> map(String key) {
        Object v = seed.get(key);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public List<Object> list(String key) {
        Object v = seed.get(key);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    public synchronized String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    // ---- accounts

    /** The user the token belongs to; Refused 1002 when missing or unknown. */
    public synchronized Map<String, Object> userByToken(String token) {
        String id = token == null ? null : tokens.get(token);
        if (id == null) throw new Refused(NOT_LOGGED_IN, "not logged in or token expired");
        return find(users, u -> id.equals(u.get("userId")));
    }

    /** A user by e-mail or user name, case-insensitive; null when none. */
    public synchronized Map<String, Object> user(String name) {
        if (name == null || name.isBlank()) return null;
        String n = name.trim();
        return find(users, u -> n.equalsIgnoreCase(str(u.get("email"))) || n.equalsIgnoreCase(str(u.get("userName"))));
    }

    /** Checks the MD5 password and hands out a new token. */
    public synchronized Map<String, Object> login(String name, String passwordMd5) {
        Map<String, Object> u = user(name);
        if (u == null || passwordMd5 == null || !passwordMd5.trim().equalsIgnoreCase(str(u.get("password")))) {
            throw new Refused(WRONG_LOGIN, "wrong user name or password");
        }
        return issueToken(u);
    }

    public synchronized Map<String, Object> issueToken(Map<String, Object> u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(u.get("userId")));
        u.put("token", token);
        u.put("tokenUpdatedAt", iso(new Date()));
        return u;
    }

    /** A new account; the e-mail must be free. */
    public synchronized Map<String, Object> register(String email, String passwordMd5, String role, String userName) {
        if (email == null || !email.contains("@")) throw new Refused(BAD_REQUEST, "a valid e-mail is required");
        if (passwordMd5 == null || passwordMd5.isBlank()) throw new Refused(BAD_REQUEST, "a password is required");
        if (user(email) != null) throw new Refused(EXISTS, "this e-mail is already registered");
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("userId", newId("u"));
        u.put("userName", userName != null && !userName.isBlank() ? userName : email.substring(0, email.indexOf('@')));
        u.put("email", email.trim());
        u.put("password", passwordMd5.trim().toLowerCase());
        u.put("role", role == null || role.isBlank() ? "END_USER" : role);
        u.put("parentRole", "CUSTOMER");
        u.put("companyName", "");
        u.put("phone", "");
        users.add(u);
        return u;
    }

    /** Makes, keeps and prints a 6-digit code for the e-mail (the stand-in sends no mail). */
    public synchronized String sendMailCode(String email) {
        if (email == null || !email.contains("@")) throw new Refused(BAD_REQUEST, "a valid e-mail is required");
        String code = String.format("%06d", random.nextInt(1_000_000));
        mailCodes.put(email.trim().toLowerCase(), code);
        System.out.println("[cloud stand-in] mail code for " + email + ": " + code);
        return code;
    }

    /** Sets a new password once the mail code (or the old password) is right; old tokens end. */
    public synchronized void changePassword(String email, String newMd5, String code, String oldMd5) {
        Map<String, Object> u = user(email);
        if (u == null) throw new Refused(NOT_FOUND, "no account with this e-mail");
        if (newMd5 == null || newMd5.isBlank()) throw new Refused(BAD_REQUEST, "a new password is required");
        if (code != null && !code.isBlank()) {
            String sent = mailCodes.get(str(u.get("email")).toLowerCase());
            if (!code.trim().equals(sent)) throw new Refused(BAD_REQUEST, "wrong or expired verification code");
            mailCodes.remove(str(u.get("email")).toLowerCase());
        } else if (oldMd5 == null || !oldMd5.trim().equalsIgnoreCase(str(u.get("password")))) {
            throw new Refused(BAD_REQUEST, "a verification code or the old password is required");
        }
        u.put("password", newMd5.trim().toLowerCase());
        tokens.values().removeIf(id -> id.equals(u.get("userId")));
        u.remove("token");
    }

    // ---- records

    public static Map<String, Object> find(Collection<Map<String, Object>> rows, Predicate<Map<String, Object>> p) {
        for (Map<String, Object> r : rows) if (p.test(r)) return r;
        return null;
    }

    public static List<Map<String, Object>> all(Collection<Map<String, Object>> rows, Predicate<Map<String, Object>> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) if (p.test(r)) out.add(r);
        return out;
    }

    /** The record with this id (field "id", or "_id" for firmware); Refused 1004 when none. */
    public static Map<String, Object> byId(Collection<Map<String, Object>> rows, String id, String what) {
        Map<String, Object> r = find(rows, x -> id != null && (id.equals(str(x.get("id"))) || id.equals(str(x.get("_id")))));
        if (r == null) throw new Refused(NOT_FOUND, what + " " + id + " not found");
        return r;
    }

    /** The sites the user may see: all for an admin, else those listing the user. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> sitesOf(Map<String, Object> user) {
        if ("admin".equals(user.get("role"))) return new ArrayList<>(sites);
        return all(sites, s -> s.get("userIds") instanceof List && ((List<Object>) s.get("userIds")).contains(user.get("userId")));
    }

    public synchronized Map<String, Object> siteOf(Map<String, Object> user, String siteId) {
        Map<String, Object> s = find(sitesOf(user), x -> str(x.get("id")).equals(siteId));
        if (s == null) throw new Refused(NOT_FOUND, "site " + siteId + " not found");
        return s;
    }

    /** A gateway or an inverter by id, sn or gateway location id. */
    public synchronized Map<String, Object> device(String key) {
        if (key == null) return null;
        Predicate<Map<String, Object>> p = d -> key.equals(str(d.get("id"))) || key.equalsIgnoreCase(str(d.get("sn")))
                || key.equals(str(d.get("gatewayLocationId")));
        Map<String, Object> d = find(gateways, p);
        return d != null ? d : find(inverters, p);
    }

    public synchronized Map<String, Object> gatewayOf(Map<String, Object> inverter) {
        return find(gateways, g -> str(g.get("id")).equals(str(inverter.get("gatewayId"))));
    }

    /** Register values of a device ("locationId-modbusId"), starting from the protocol defaults. */
    public synchronized Map<String, String> registersOf(String deviceKey) {
        return registers.computeIfAbsent(deviceKey, k -> {
            Map<String, String> m = new LinkedHashMap<>();
            for (Map<String, Object> r : templates()) m.put(str(r.get("id")), str(r.get("value")));
            return m;
        });
    }

    /** The register key of an inverter. */
    public synchronized String keyOf(Map<String, Object> inverter) {
        Map<String, Object> g = gatewayOf(inverter);
        return (g == null ? "" : str(g.get("gatewayLocationId"))) + "-" + str(inverter.get("modbusId"));
    }

    /** Register groups of the protocol contents ("list" of each content). */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> groups(String protocolNumber) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : protocols) {
            if (protocolNumber != null && !protocolNumber.equals(p.get("protocolNumber"))) continue;
            Object c = p.get("content");
            if (c instanceof Map && ((Map<String, Object>) c).get("list") instanceof List) {
                for (Object g : (List<Object>) ((Map<String, Object>) c).get("list")) out.add((Map<String, Object>) g);
            }
        }
        return out;
    }

    public List<Map<String, Object>> templates() {
        return templates(null);
    }

    /** The register templates of one protocol (of all protocols for null). */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> templates(String protocolNumber) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> g : groups(protocolNumber)) {
            if (g.get("templateList") instanceof List) for (Object r : (List<Object>) g.get("templateList")) out.add((Map<String, Object>) r);
        }
        return out;
    }

    // ---- helpers

    public static String str(Object o) {
        if (o == null) return "";
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return String.valueOf(o);
    }

    public static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.parseDouble(str(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String md5(byte[] bytes) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
