/*
 * Routes.register builds one Routes over the server's Store and adds the routes group by group
 * with CloudServer.on. CloudServer.find takes the first registered entry whose method and path
 * pattern match, so fixed paths such as app/site/list and app/asset/summary are added before
 * app/site/{id} and app/asset/{id}, which would otherwise capture them. Most handlers first turn
 * the token into a user with store.userByToken and keep to that user's sites through store.sitesOf
 * or store.siteOf, then read parameters with first() or Call.param, which look in the path, the
 * query and the body in that order. Results are maps built with m(), which CloudServer wraps in
 * the envelope; a thrown Refused becomes a refusal carrying its code, and Reply.raw skips the
 * envelope. Changes are made in place on the Store's lists and maps, some of them inside
 * synchronized (store).
 */
package com.dordatia.stubs.cloud;

import static com.dordatia.stubs.cloud.Store.all;
import static com.dordatia.stubs.cloud.Store.byId;
import static com.dordatia.stubs.cloud.Store.find;
import static com.dordatia.stubs.cloud.Store.num;
import static com.dordatia.stubs.cloud.Store.str;

import com.dordatia.stubs.cloud.CloudServer.Call;
import com.dordatia.stubs.cloud.CloudServer.Reply;
import com.dordatia.stubs.cloud.Store.Refused;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in cloud server (see CloudServer): every route the app's three clients call
 * (ApiService, HttpService, OperatorHttpService) and the Volley picture upload, each answering
 * from the Store, with the field names of the app's result beans.
 *
 * Test-only routes (no such thing on the platform; the stand-in sends no mail):
 *   GET /test/mail-code?email=  the last verification code made for that e-mail (also printed to stdout)
 *   GET /test/state             counts of the stored records
 */
final class Routes {
    private final Store store;

    private Routes(Store store) {
        this.store = store;
    }

    static void register(CloudServer server) {
        Routes r = new Routes(server.store);
        r.account(server);
        r.sync(server);
        r.sites(server);
        r.devices(server);
        r.events(server);
        r.registers(server);
        r.reportsAndSubscriptions(server);
        r.operator(server);
        r.gatewayDetails(server);
        r.test(server);
    }

    // ------------------------------------------------------------------ account

    private void account(CloudServer s) {
        s.on("POST", "api/user/login", c -> {
            String name = first(c, "username", "userName", "email", "account");
            return tokenResult(store.login(name, first(c, "password", "pwd", "passWord")));
        });
        s.on("POST", "api/user/register", c -> {
            synchronized (store) {
                Map<String, Object> u = store.register(first(c, "email"), first(c, "password", "pwd", "passWord"), first(c, "role"), first(c, "userName"));
                String sn = first(c, "sn", "gatewaySn");
                Map<String, Object> g = sn == null ? null : store.device(sn);
                if (g != null) addUserToSite(str(g.get("siteId")), u);
                return m("userId", u.get("userId"));
            }
        });
        s.on("POST", "operator/user/register", c -> {
            synchronized (store) {
                Map<String, Object> u = store.register(first(c, "email"), first(c, "password", "pwd"), first(c, "role"), first(c, "userName"));
                return store.issueToken(u).get("token");
            }
        });
        s.on("POST", "api/user/email/code", c -> {
            store.sendMailCode(first(c, "email"));
            return true;
        });
        s.on("POST", "operator/user/mail/code", c -> {
            store.sendMailCode(first(c, "email"));
            return true;
        });
        s.on("POST", "api/user/password", c -> {
            store.changePassword(first(c, "email"), first(c, "password", "pwd", "newPassword", "passWord"),
                    first(c, "code", "authCode", "verifyCode", "emailCode"), first(c, "oldPassword", "oldPwd"));
            return true;
        });
        s.on("GET", "operator/user/exist", c -> {
            synchronized (store) {
                return find(store.users, u -> same(c.param("userName"), u.get("userName")) || same(c.param("email"), u.get("email"))
                        || same(c.param("phone"), u.get("phone"))) != null;
            }
        });
        s.on("GET", "app/user/profile", c -> {
            Map<String, Object> u = store.userByToken(c.token());
            return m("userId", u.get("userId"), "userName", u.get("userName"), "role", u.get("role"), "email", u.get("email"),
                    "companyName", u.get("companyName"));
        });
        s.on("GET", "operator/user/profile", c -> {
            Map<String, Object> u = store.userByToken(c.token());
            return m("userId", u.get("userId"), "userName", u.get("userName"), "email", u.get("email"), "role", u.get("role"));
        });
        s.on("GET", "app/user/email/check", c -> {
            synchronized (store) {
                Map<String, Object> u = store.user(c.param("email"));
                if (u == null) throw new Refused(Store.NOT_FOUND, "no account with this e-mail");
                if (u.get("token") == null) store.issueToken(u);
                return m("token", u.get("token"), "email", u.get("email"), "userName", u.get("userName"));
            }
        });
        s.on("GET", "operator/siteowner", c -> {
            synchronized (store) {
                Map<String, Object> u = store.user(c.param("owner"));
                if (u == null) throw new Refused(Store.NOT_FOUND, "no site owner " + c.param("owner"));
                if (u.get("token") == null) store.issueToken(u);
                return m("userId", u.get("userId"), "email", u.get("email"), "token", u.get("token"));
            }
        });
        s.on("GET", "app/version/check", c -> Reply.raw(m("success", true, "checkAppVerData", store.map("appVersion"))));
        s.on("GET", "operator/server/config", c -> store.map("serverConfig"));
    }

    private Map<String, Object> tokenResult(Map<String, Object> u) {
        Map<String, Object> user = m("token", u.get("token"), "role", u.get("role"), "parentRole", u.get("parentRole"),
                "userId", u.get("userId"), "userName", u.get("userName"), "email", u.get("email"),
                "tokenUpdatedAt", u.get("tokenUpdatedAt"), "companyName", u.get("companyName"),
                "userPrivileges", store.map("privileges"));
        return m("user", user);
    }

    @SuppressWarnings("unchecked")
    private void addUserToSite(String siteId, Map<String, Object> u) {
        Map<String, Object> site = find(store.sites, x -> str(x.get("id")).equals(siteId));
        if (site == null) return;
        List<Object> ids = site.get("userIds") instanceof List ? (List<Object>) site.get("userIds") : new ArrayList<>();
        if (!ids.contains(u.get("userId"))) ids.add(u.get("userId"));
        site.put("userIds", ids);
    }

    // ------------------------------------------------------------------ data sync

    private void sync(CloudServer s) {
        CloudServer.Route protocolList = c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : store.protocols) {
                Map<String, Object> copy = new LinkedHashMap<>(p);
                copy.remove("content");
                out.add(copy);
            }
            return out;
        };
        s.on("GET", "app/protocol/list", protocolList);
        s.on("GET", "api/protocol/list", protocolList);
        s.on("GET", "app/protocol/content", c -> {
            Map<String, Object> p = find(store.protocols, x -> str(x.get("protocolNumber")).equals(c.param("protocolNumber")));
            if (p == null) throw new Refused(Store.NOT_FOUND, "no protocol " + c.param("protocolNumber"));
            return p.get("content");
        });
        s.on("GET", "app/grid/info", c -> store.map("grid"));
        CloudServer.Route countries = c -> m("countryData", store.list("countryData"), "timeZoneData", store.list("timeZoneData"));
        s.on("GET", "app/country/timezone/data", countries);
        s.on("GET", "app/country/info", countries);
        s.on("GET", "app/currency", c -> m("rate", store.map("currency")));
        s.on("GET", "app/firmware/latest", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> f : store.firmware) if (!Boolean.FALSE.equals(f.get("lastFirmware"))) out.add(firmware(c, f));
            return m("firmwareInfo", out);
        });
        s.on("GET", "app/firmware/user/list", c -> firmwareList(c, c.param("templateId"), c.param("hardwareModel"), c.param("module")));
        s.on("GET", "app/firmware/installer/list", c -> firmwareList(c, c.param("templateId"), c.param("hardwareModel"), c.param("module")));
        s.on("GET", "firmware/file/{id}", c -> {
            Map<String, Object> f = byId(store.firmware, c.vars.get("id"), "firmware");
            return Reply.raw(str(f.get("content")).getBytes(StandardCharsets.UTF_8));
        });
        // ---- broadcast (cloud) upgrade: a task advances with the time since it was added
        s.on("GET", "api/firmware/broadcast/info", c -> {
            Map<String, Object> d = store.device(c.param("id"));
            return firmwareList(c, null, d == null ? null : str(d.get("model")), null);
        });
        s.on("POST", "api/firmware/broadcast/task", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> t = new LinkedHashMap<>(b);
            synchronized (store) {
                t.put("firmwareTaskId", store.newId("task"));
                t.put("startedAt", System.currentTimeMillis());
                store.tasks.add(t);
            }
            return m("firmwareTaskId", t.get("firmwareTaskId"));
        });
        s.on("GET", "api/firmware/broadcast/task/progress", c -> {
            Map<String, Object> t = find(store.tasks, x -> str(x.get("firmwareTaskId")).equals(c.param("id")));
            if (t == null) throw new Refused(Store.NOT_FOUND, "no upgrade task " + c.param("id"));
            long seconds = (System.currentTimeMillis() - (Long) t.get("startedAt")) / 1000;
            int process = (int) Math.min(100, seconds * 25);
            boolean done = process >= 100;
            if (done) {
                Map<String, Object> d = store.device(str(t.get("deviceId")));
                if (d != null && t.get("firmwareVersion") != null) d.put("versionNumber", t.get("firmwareVersion"));
            }
            List<Object> logs = new ArrayList<>();
            long now = System.currentTimeMillis();
            logs.add(m("time", now, "step", "download", "process", process, "status", done ? "" : "Downloading",
                    "stepDesc", "Downloading firmware " + process + "%"));
            if (done) logs.add(m("time", now, "step", "finish", "process", 100, "status", "", "stepDesc", "Upgraded to " + str(t.get("firmwareVersion"))));
            return m("upgradeLogs", logs, "downloadProcess", process, "upgradeStatus", done ? 2 : 1,
                    "upgradeStep", done ? "3" : "1", "upgradeStepDesc", done ? "升级完成" : "下载中",
                    "upgradeStepEn", done ? "Finished" : "Downloading", "upgradeStepDescEn", done ? "Upgrade finished" : "Downloading firmware",
                    "upgraded", done, "upgradeSuccess", done);
        });
    }

    private Map<String, Object> firmware(Call c, Map<String, Object> f) {
        Map<String, Object> out = new LinkedHashMap<>(f);
        out.remove("content");
        out.put("fullFilePath", c.origin() + "firmware/file/" + str(f.get("_id")));
        return out;
    }

    private Map<String, Object> firmwareList(Call c, String templateId, String model, String module) {
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        Map<String, Map<String, Object>> heads = new LinkedHashMap<>();
        for (Map<String, Object> f : store.firmware) {
            if (!blank(templateId) && !templateId.equals(f.get("templateId"))) continue;
            if (!blank(model) && !model.equalsIgnoreCase(str(f.get("hardwareModel")))) continue;
            if (!blank(module) && !module.equalsIgnoreCase(str(f.get("module")))) continue;
            String key = f.get("hardwareModel") + "/" + f.get("module");
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(firmware(c, f));
            heads.putIfAbsent(key, f);
        }
        List<Object> out = new ArrayList<>();
        groups.forEach((k, list) -> {
            Map<String, Object> h = heads.get(k);
            out.add(m("hardwareModel", h.get("hardwareModel"), "module", h.get("module"), "uploadAt", h.get("uploadAt"),
                    "firmwareVersion", h.get("firmwareVersion"), "sameTypeFirmware", list));
        });
        return m("firmwareInfo", out);
    }

    // ------------------------------------------------------------------ gateway details (cloud link of each gateway)

    private void gatewayDetails(CloudServer s) {
        s.on("POST", "app/gateway/details", c -> {
            String agentId = first(c.body(), "agentId");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> g : gatewaysOf(store.sitesOf(store.userByToken(c.token())))) {
                Object id = g.get("agentId") != null ? g.get("agentId") : g.get("id");
                if (!blank(agentId) && !agentId.equals(str(id))) continue;
                out.add(m("agentId", id, "mqttServer", store.map("serverConfig").get("host"),
                        "agentConfig", g.get("agentConfig"), "agentToken", g.get("agentToken")));
            }
            return out;
        });
    }

    // ------------------------------------------------------------------ sites

    private void sites(CloudServer s) {
        s.on("GET", "app/home/detail", c -> {
            List<Map<String, Object>> sites = store.sitesOf(store.userByToken(c.token()));
            double capacity = sum(sites, "installedCapacity"), power = sum(sites, "currentPower"), today = sum(sites, "etoday"),
                    total = sum(sites, "etotal"), price = sites.isEmpty() ? 0 : num(sites.get(0).get("electricityPrice"));
            List<Map<String, Object>> ev = eventsOf(sites);
            return m("totalSite", sites.size(), "totalCapacityWithUnit", fmt(capacity) + " kWp",
                    "onlineSite", str(count(sites, 1)), "offlineSite", str(count(sites, 0)), "abnormalSite", str(count(sites, 2)),
                    "currentTotalPower", fmt(power) + " kW", "eTodayWithUnit", fmt(today) + " kWh", "eTotalWithUnit", fmt(total) + " kWh",
                    "warning", str(countType(ev, 2)), "protect", str(countType(ev, 3)), "fault", str(countType(ev, 1)), "notice", str(countType(ev, 4)),
                    "rateCountry", sites.isEmpty() ? "" : sites.get(0).get("rateUnit"),
                    "totalIncome", fmt(total * price), "dayIncome", fmt(today * price), "monthIncome", fmt(today * 30 * price), "yearIncome", fmt(today * 365 * price));
        });
        s.on("GET", "app/home", c -> {
            List<Map<String, Object>> sites = store.sitesOf(store.userByToken(c.token()));
            List<Map<String, Object>> ev = eventsOf(sites);
            return m("counter", m("siteCount", sites.size(), "onlineCount", count(sites, 1), "abnormalCount", count(sites, 2),
                    "deviceCount", gatewaysOf(sites).size() + invertersOf(sites).size(),
                    "alertsCount", all(ev, e -> !Boolean.TRUE.equals(e.get("checked"))).size()));
        });
        s.on("GET", "app/site/list", c -> {
            List<Map<String, Object>> sites = filterSites(c, store.sitesOf(store.userByToken(c.token())));
            int page = intp(c, "page", 1), limit = 10;
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> x : slice(sites, page, limit)) out.add(siteDetail(x));
            return m("pageInfo", pageInfo(sites.size(), page, limit), "siteInformations", out);
        });
        s.on("GET", "app/site/page", c -> {
            // the toolbox's status filter: 2 running, 3 offline, 4 abnormal; site type 0: every type
            String status = c.param("status");
            List<Map<String, Object>> sites = all(filterSites(c.param("key"), null, c.param("endUserId"), store.sitesOf(store.userByToken(c.token()))),
                    x -> blank(status) || siteCode(x).equals(status));
            sites = all(sites, x -> ofType(c, x));
            int page = intp(c, "page", 1), limit = intp(c, "limit", 10);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> x : slice(sites, page, limit)) out.add(assetBean(x));
            return m("pageInfo", pageInfo(sites.size(), page, limit), "siteInfo", out);
        });
        s.on("GET", "api/site/list", c -> {
            // status 0: all
            List<Map<String, Object>> sites = store.sitesOf(store.userByToken(c.token()));
            String name = c.param("siteName"), code = c.param("status");
            List<Map<String, Object>> shown = all(sites, x -> blank(code) || "0".equals(code) || siteCode(x).equals(code));
            if (!blank(name)) shown = all(shown, x -> str(x.get("siteName")).toLowerCase().contains(name.toLowerCase()));
            int page = intp(c, "page", 1), limit = intp(c, "limit", 10);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> x : slice(shown, page, limit)) {
                Map<String, Object> row = siteInformation(x);
                row.put("siteStatus", Integer.parseInt(siteCode(x)));
                row.put("updatedAt", appTime(x.get("updatedAt")));
                out.add(row);
            }
            return m("siteInformations", out, "totalSites", str(sites.size()), "onlineSites", str(count(sites, 1)),
                    "abnormalSites", str(count(sites, 2)), "offlineSites", str(count(sites, 0)), "totalCapacity", fmt(sum(sites, "installedCapacity")));
        });
        s.on("GET", "app/site/names", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> x : filterSites(c, store.sitesOf(store.userByToken(c.token())))) {
                if (ofType(c, x)) out.add(m("siteName", x.get("siteName"), "siteId", x.get("id")));
            }
            return out;
        });
        s.on("GET", "app/site/all", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> x : filterSites(c, store.sitesOf(store.userByToken(c.token())))) out.add(m("id", x.get("id"), "siteName", x.get("siteName")));
            return out;
        });
        s.on("GET", "app/site/types", c -> {
            List<Map<String, Object>> sites = store.sitesOf(store.userByToken(c.token()));
            return m("pv", !all(sites, x -> num(x.get("siteType")) != 5).isEmpty(), "ess", !all(sites, x -> num(x.get("siteType")) == 5).isEmpty());
        });
        s.on("GET", "app/site/statistics", c -> {
            List<Map<String, Object>> sites = store.sitesOf(store.userByToken(c.token()));
            int res = typeCount(sites, 1), com = typeCount(sites, 2);
            double today = sum(sites, "etoday"), income = 0;
            for (Map<String, Object> x : sites) income += num(x.get("etotal")) * num(x.get("electricityPrice"));
            return m("siteNumberData", m("allSiteNumber", sites.size(), "residentialSiteNumber", res, "commercialSiteNumber", com,
                            "otherTypeNumber", sites.size() - res - com),
                    "statisticsData", m("totalEtoday", fmt(today), "residentialEtodayPresent", share(sites, 1, "etoday"),
                            "commercialEtodayPresent", share(sites, 2, "etoday"), "otherSiteEtodayPresent", share(sites, 0, "etoday"),
                            "totalIncome", fmt(income), "residentialTotalIncomePresent", share(sites, 1, "etotal"),
                            "commercialTotalIncomePresent", share(sites, 2, "etotal"), "otherTotalIncomePresent", share(sites, 0, "etotal")),
                    "rateCounty", sites.isEmpty() ? "" : sites.get(0).get("rateUnit"),
                    "deviceNumber", m("gatewayNumber", gatewaysOf(sites).size(), "inverterNumber", invertersOf(sites).size()));
        });
        s.on("GET", "app/site/summary", c -> {
            List<Map<String, Object>> sites = typed(c, store.sitesOf(store.userByToken(c.token())));
            double total = sum(sites, "etotal"), income = 0;
            for (Map<String, Object> x : sites) income += num(x.get("etotal")) * num(x.get("electricityPrice"));
            return m("splitInstalledCapacity", fmt(sum(sites, "installedCapacity")), "splitInstalledCapacityUnit", "kWp",
                    "splitEToday", fmt(sum(sites, "etoday")), "splitETodayUnit", "kWh", "splitETotal", fmt(total), "splitETotalUnit", "kWh",
                    "counter", m("site", sites.size(), "runningSite", count(sites, 1), "device", gatewaysOf(sites).size() + invertersOf(sites).size(),
                            "alarm", all(eventsOf(sites), e -> !Boolean.TRUE.equals(e.get("checked"))).size(), "user", usersOf(sites).size()),
                    "totalIncome", fmt(income), "splitTotalIncomeUnit", "", "currencyUnit", sites.isEmpty() ? "" : sites.get(0).get("rateUnit"));
        });
        s.on("GET", "app/site/chart", c -> {
            List<Map<String, Object>> sites = typed(c, store.sitesOf(store.userByToken(c.token())));
            List<Object> chart = new ArrayList<>();
            double today = sum(sites, "etoday");
            for (int day = 1; day <= 7; day++) chart.add(m("x", String.format("%02d", day), "y", fmt(today * (0.7 + 0.05 * day))));
            return m("monthEnergyChart", m("updatedAt", Store.now(), "updatedAtStr", Store.now(), "chart", chart));
        });
        s.on("GET", "app/asset/summary", c -> {
            List<Map<String, Object>> sites = typed(c, store.sitesOf(store.userByToken(c.token())));
            return sites.isEmpty() ? null : assetBean(sites.get(0));
        });
        s.on("GET", "app/site/{id}/detail", c -> {
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), c.vars.get("id"));
            double today = num(site.get("etoday")), price = num(site.get("electricityPrice"));
            List<Object> devices = new ArrayList<>();
            for (Map<String, Object> g : gatewaysOf(List.of(site))) devices.add(deviceInfo(g));
            for (Map<String, Object> i : invertersOf(List.of(site))) devices.add(deviceInfo(i));
            return m("statisticsData", m("etoday", fmt(today), "monthTotal", fmt(today * 30), "yearTotal", fmt(today * 365),
                            "currentPowerWithUnit", fmt(num(site.get("currentPower"))) + " kW", "todayIncome", fmt(today * price),
                            "monthIncome", fmt(today * 30 * price), "yearIncome", fmt(today * 365 * price)),
                    "siteInfo", m("id", site.get("id"), "siteName", site.get("siteName"), "address", site.get("address"),
                            "createdStr", site.get("createdAt"), "timeZoneName", site.get("timeZone"), "gatewayInterval", str(site.get("gatewayInterval")),
                            "rateUnit", site.get("rateUnit"), "electricityPrice", site.get("electricityPrice"), "config", m("picture", site.get("picture")),
                            "latitudeLongitude", m("latitude", site.get("latitude"), "longitude", site.get("longitude"))),
                    "deviceInfo", devices);
        });
        s.on("GET", "api/site/info", c -> {
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), c.param("siteId"));
            double today = num(site.get("etoday")), range = today * days(c.param("begin"), c.param("end"));
            return m("currentPower", fmt(num(site.get("currentPower"))), "etoday", fmt(today), "someDayEtotal", fmt(range),
                    "eTotal", fmt(num(site.get("etotal"))), "currentPowerWithUnit", fmt(num(site.get("currentPower"))) + " kW",
                    "etodayWithUnit", fmt(today) + " kWh", "someDayEtotalUnit", range < 1000 ? fmt(range) + " kWh" : fmt(range / 1000) + " MWh",
                    "yearTotalWithUnit", fmt(today * 365) + " kWh",
                    "siteInformation", m("id", site.get("id"), "siteName", site.get("siteName"), "address", site.get("address"),
                            "createdAt", appTime(site.get("createdAt")), "timeZone", site.get("timeZone"), "siteStatus", siteCode(site),
                            "config", m("picture", site.get("picture"))));
        });
        CloudServer.Route siteDetails = c -> {
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), c.vars.get("id"));
            return m("pageInfo", pageInfo(1, 1, 10), "siteInfo", siteDetailsInfo(site));
        };
        s.on("GET", "app/site/{id}/profile", siteDetails);
        s.on("GET", "app/site/{id}", siteDetails);
        s.on("GET", "app/ess/site/{sid}", c -> {
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), c.vars.get("sid"));
            String key = c.param("key");
            List<Map<String, Object>> gws = all(gatewaysOf(List.of(site)), g -> blank(key)
                    || (str(g.get("sn")) + " " + str(g.get("model")) + " " + str(g.get("assetAlias"))).toLowerCase().contains(key.toLowerCase()));
            int page = intp(c, "page", 1), limit = intp(c, "limit", 10);
            List<Object> devices = new ArrayList<>();
            for (Map<String, Object> g : slice(gws, page, limit)) {
                List<Object> invs = new ArrayList<>();
                for (Map<String, Object> i : all(store.inverters, i -> str(i.get("gatewayId")).equals(str(g.get("id"))))) {
                    invs.add(m("id", i.get("id"), "model", i.get("model"), "modbusId", i.get("modbusId"), "sn", i.get("sn"),
                            "moduleVersion", List.of(m("module", "dsp", "value", i.get("versionNumber")))));
                }
                devices.add(m("id", g.get("id"), "model", g.get("model"), "sn", g.get("sn"), "gatewayLocationId", g.get("gatewayLocationId"),
                        "assetAlias", g.get("assetAlias"), "moduleVersion", List.of(m("module", "main", "value", g.get("versionNumber"))), "inverters", invs));
            }
            double power = num(site.get("currentPower")), today = num(site.get("etoday")), total = num(site.get("etotal"));
            Map<String, Object> st = new LinkedHashMap<>();
            put(st, "currentPower", power, "kW");
            put(st, "ratedPower", num(site.get("installedCapacity")), "kW");
            put(st, "etoday", today, "kWh");
            put(st, "eTotal", total, "kWh");
            put(st, "exportedToday", today * 0.4, "kWh");
            put(st, "exportedTotal", total * 0.4, "kWh");
            put(st, "importedToday", today * 0.1, "kWh");
            put(st, "importedTotal", total * 0.1, "kWh");
            put(st, "chargePower", 0, "kW");
            put(st, "soc", 80, "%");
            put(st, "chargedToday", today * 0.2, "kWh");
            put(st, "dischargedToday", today * 0.15, "kWh");
            return m("pageInfo", pageInfo(gws.size(), page, limit),
                    "siteInfo", m("address", site.get("address"), "createdStr", site.get("createdAt"), "gatewayInterval", intervalSeconds(site),
                            "updatedStr", site.get("updatedAt"), "timeZone", site.get("timeZone")),
                    "statisticsData", st, "deviceInfo", devices);
        });
        s.on("POST", "app/ess/chart", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), first(b, "siteId", "sid", "id"));
            double power = num(site.get("currentPower"));
            return m("realTimeData", m("pvGeneratedValue", fmt(power), "generated", "PV", "gridValue", fmt(power * 0.3), "gridName", "Grid",
                            "consumeValue", fmt(power * 0.6), "customeName", "Load", "storageValue", fmt(power * 0.1), "storageName", "Battery",
                            "gridStatus", 1, "consumeStatus", 1, "storageStatus", 1),
                    "chartData", m("positiveData", series(power), "negativeData", series(-power * 0.3)));
        });
        s.on("POST", "app/site/add", c -> {
            Map<String, Object> u = store.userByToken(c.token());
            synchronized (store) {
                Map<String, Object> g = store.device(c.param("sn"));
                if (g == null || !store.gateways.contains(g)) throw new Refused(Store.NOT_FOUND, "no gateway with SN " + c.param("sn"));
                addUserToSite(str(g.get("siteId")), u);
                return true;
            }
        });
        s.on("DELETE", "app/site/{siteId}", c -> removeSite(store.userByToken(c.token()), c.vars.get("siteId")));
        s.on("POST", "app/site/remove", c -> removeSite(store.userByToken(c.token()), c.param("id")));
        s.on("POST", "app/site/rename", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), first(b, "id", "siteId"));
            String name = first(b, "name", "siteName");
            if (blank(name)) throw new Refused(Store.BAD_REQUEST, "a name is required");
            site.put("siteName", name);
            return true;
        });
        s.on("POST", "app/site/setting", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), first(b, "id", "siteId"));
            editSite(site, b);
            return "ok";
        });
        s.on("POST", "api/site/edit", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), first(b, "id", "siteId"));
            editSite(site, b);
            return true;
        });
        s.on("POST", "app/site/profile", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), first(b, "id", "siteId"));
            editSite(site, b);
            return true;
        });
        s.on("POST", "app/site/move", c -> {
            Map<String, Object> u = store.userByToken(c.token());
            Map<String, Object> b = c.body();
            String to = first(b, "endUserId", "userId", "customerId", "customerAdminId");
            Map<String, Object> target = to == null ? null : find(store.users, x -> to.equals(x.get("userId")));
            if (target == null) throw new Refused(Store.NOT_FOUND, "no user " + to);
            for (String id : ids(b.containsKey("plantIds") ? b.get("plantIds") : b.get("siteIds"))) {
                Map<String, Object> site = store.siteOf(u, id);
                // the site leaves the users of the target's role it had: it changes owner
                if (site.get("userIds") instanceof List) {
                    ((List<?>) site.get("userIds")).removeIf(x -> find(store.users, y -> x.equals(y.get("userId")) && str(y.get("role")).equals(str(target.get("role")))) != null);
                }
                addUserToSite(id, target);
            }
            return true;
        });
        CloudServer.Route countryZone = c -> {
            store.userByToken(c.token());
            List<Object> out = new ArrayList<>();
            for (Object o : store.list("countryData")) {
                Map<?, ?> x = (Map<?, ?>) o;
                out.add(m("country", x.get("country_EN"), "countryValue", x.get("countryValue"), "timeZone", x.get("zones")));
            }
            return out;
        };
        s.on("GET", "app/site/{id}/country-zone", countryZone);
        s.on("GET", "api/site/country-zone", countryZone);
        s.on("GET", "app/screen/site", c -> screen("status", "Status", List.of(m("name", "Online", "value", "1"), m("name", "Offline", "value", "0"),
                m("name", "Abnormal", "value", "2"))));
        s.on("GET", "app/screen/gateway", c -> {
            List<Object> models = new ArrayList<>(), versions = new ArrayList<>();
            for (Map<String, Object> g : gatewaysOf(store.sitesOf(store.userByToken(c.token())))) {
                addOnce(models, m("name", g.get("model"), "value", g.get("model")));
                addOnce(versions, m("name", g.get("versionNumber"), "value", g.get("versionNumber")));
            }
            List<Object> out = screen("status", "Status", List.of(m("name", "Online", "value", "1"), m("name", "Offline", "value", "0")));
            out.addAll(screen("model", "Model", models));
            out.addAll(screen("version", "Version", versions));
            return out;
        });
        s.on("GET", "app/screen/inverter", c -> {
            List<Object> models = new ArrayList<>();
            for (Map<String, Object> i : invertersOf(store.sitesOf(store.userByToken(c.token())))) addOnce(models, m("name", i.get("model"), "value", i.get("model")));
            List<Object> out = screen("status", "Status", List.of(m("name", "Running", "value", "1"), m("name", "Offline", "value", "0"),
                    m("name", "Fault", "value", "2")));
            out.addAll(screen("model", "Model", models));
            return out;
        });
        s.on("GET", "app/screen/user", c -> {
            // the levels below the caller's role (a sub-account's parent role): customer admins, their customers,
            // the customers' end users; a level lists the users whose parentId is the caller (first level) or the
            // one picked on the level above
            Map<String, Object> u = store.userByToken(c.token());
            String[][] levels = {{"CUSTOMER_ADMIN", "customerAdminId", "Customer admin"}, {"CUSTOMER", "customerId", "Customer"},
                {"END_USER", "endUserId", "End user"}};
            String role = "SUB_ACCOUNT".equals(u.get("role")) ? str(u.get("parentRole")) : str(u.get("role"));
            int from = "CUSTOMER".equals(role) ? 2 : "CUSTOMER_ADMIN".equals(role) ? 1 : 0;
            List<Object> out = new ArrayList<>();
            for (int k = from; k < levels.length; k++) {
                String parent = k == from ? str(u.get("userId")) : c.param(levels[k - 1][1]);
                String levelRole = levels[k][0];
                List<Object> users = new ArrayList<>();
                for (Map<String, Object> x : all(store.users, x -> levelRole.equals(x.get("role")) && parent != null && parent.equals(x.get("parentId")))) {
                    users.add(m("name", x.get("userName"), "value", x.get("userId")));
                }
                out.addAll(screen(levels[k][1], levels[k][2], users));
            }
            return out;
        });
        // ---- G2 activation (FlexGateway G2)
        s.on("GET", "app/g2/site/list", c -> {
            List<Map<String, Object>> sites = filterSites(c, store.sitesOf(store.userByToken(c.token())));
            int page = intp(c, "page", 1), limit = intp(c, "limit", 10);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> x : slice(sites, page, limit)) out.add(m("id", x.get("id"), "name", x.get("siteName"), "timezone", x.get("timeZone")));
            return m("sites", out, "pageInfo", pageInfo(sites.size(), page, limit));
        });
        s.on("POST", "app/g2/activation", c -> {
            Map<String, Object> u = store.userByToken(c.token());
            Map<String, Object> b = c.body();
            synchronized (store) {
                String siteId = first(b, "siteId");
                Map<String, Object> site = siteId != null ? store.siteOf(u, siteId) : siteNamed(u, first(b, "siteName"), first(b, "timezone", "timeZone"));
                String sn = first(b, "sn", "gatewaySn", "deviceSn");
                Map<String, Object> g = sn == null ? null : store.device(sn);
                if (sn != null && g == null) {
                    g = m("id", store.newId("g"), "sn", sn, "gatewayLocationId", sn, "model", "FlexGateway G2", "status", 1, "createdAt", Store.now());
                    store.gateways.add(g);
                }
                if (g != null) {
                    g.put("siteId", site.get("id"));
                    String alias = first(b, "gwName", "gatewayName", "name", "assetAlias");
                    if (alias != null) g.put("assetAlias", alias);
                }
                return true;
            }
        });
        // ---- pictures (Volley / Retrofit multipart upload to <base>/site/config/picture)
        s.on("POST", "site/config/picture", c -> {
            Map<String, CloudServer.Part> parts = c.parts();
            CloudServer.Part file = parts.get("file");
            if (file == null || file.bytes.length == 0) return Reply.raw(m("success", false, "message", "no file"));
            Map<String, Object> b = c.body();
            synchronized (store) {
                String id = store.newId("pic");
                store.pictures.put(id, m("id", id, "siteId", b.get("siteId"), "description", b.get("description"),
                        "fileName", file.fileName, "bytes", file.bytes));
                Map<String, Object> site = find(store.sites, x -> str(x.get("id")).equals(str(b.get("siteId"))));
                if (site != null) {
                    site.put("picture", c.origin() + "site/config/picture/" + id);
                    site.put("pictureDescription", b.get("description"));
                }
                return Reply.raw(m("success", true, "id", id));
            }
        });
        s.on("GET", "site/config/picture/{id}", c -> {
            Map<String, Object> p = store.pictures.get(c.vars.get("id"));
            if (p == null) throw new Refused(Store.NOT_FOUND, "no picture " + c.vars.get("id"));
            return Reply.raw(p.get("bytes"));
        });
    }

    private Object removeSite(Map<String, Object> u, String id) {
        synchronized (store) {
            Map<String, Object> site = store.siteOf(u, id);
            store.sites.remove(site);
            for (Map<String, Object> g : store.gateways) if (id.equals(str(g.get("siteId")))) g.remove("siteId");
            for (Map<String, Object> i : store.inverters) if (id.equals(str(i.get("siteId")))) i.remove("siteId");
            return true;
        }
    }

    private void editSite(Map<String, Object> site, Map<String, Object> b) {
        if (b.get("gatewayInterval") != null) b.put("gatewayInterval", str(num(b.get("gatewayInterval")) / 60));   // sent in seconds, kept in minutes
        String[][] names = {{"siteName", "siteName", "name"}, {"country", "country"}, {"timeZone", "timeZone"}, {"address", "address"},
            {"siteType", "siteType", "type"}, {"gridType", "gridType"}, {"installedCapacity", "installedCapacity"},
            {"electricityPrice", "electricityPrice"}, {"contactMobile", "contactMobile"}, {"gatewayInterval", "gatewayInterval", "uploadInterval"},
            {"temperatureUnit", "temperatureUnit"}, {"remarks", "remarks", "comments"}, {"rateUnit", "rateUnit", "currencyUnit"},
            {"latitude", "latitude"}, {"longitude", "longitude"}};
        for (String[] n : names) {
            for (int k = 1; k < n.length; k++) {
                if (b.get(n[k]) != null) {
                    site.put(n[0], b.get(n[k]));
                    break;
                }
            }
        }
        Object pos = b.get("position") != null ? b.get("position") : b.get("latitudeLongitude");
        if (pos instanceof Map) {
            site.put("latitude", ((Map<?, ?>) pos).get("latitude"));
            site.put("longitude", ((Map<?, ?>) pos).get("longitude"));
        }
        site.put("updatedAt", Store.now());
    }

    private Map<String, Object> siteInformation(Map<String, Object> x) {
        return m("id", x.get("id"), "siteName", x.get("siteName"), "country", str(x.get("country")), "timeZone", x.get("timeZone"),
                "address", x.get("address"), "siteType", str(x.get("siteType")), "gridType", str(x.get("gridType")),
                "installedCapacity", str(x.get("installedCapacity")), "electricityPrice", str(x.get("electricityPrice")), "rateUnit", x.get("rateUnit"),
                "contactMobile", x.get("contactMobile"), "gatewayInterval", str(intervalSeconds(x)), "temperatureUnit", x.get("temperatureUnit"),
                "remarks", x.get("remarks"), "currentPower", num(x.get("currentPower")), "etoday", num(x.get("etoday")),
                "updatedAt", x.get("updatedAt"), "siteStatus", (int) num(x.get("status")),
                "latitudeLongitude", m("latitude", num(x.get("latitude")), "longitude", num(x.get("longitude"))));
    }

    /** A seed time ("yyyy-MM-dd HH:mm:ss") as the site list gives it ("yyyy-MM-dd'T'HH:mm:ss.SSSZ", which NewMySiteAdapter parses). */
    private static String appTime(Object seedTime) {
        try {
            java.util.Date d = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str(seedTime));
            return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(d);
        } catch (java.text.ParseException e) {
            return str(seedTime);
        }
    }

    private Map<String, Object> siteDetail(Map<String, Object> x) {
        Map<String, Object> out = siteInformation(x);
        out.put("installedCapacity", num(x.get("installedCapacity")));
        out.put("statusColor", color(x.get("status")));
        out.put("etodayWithUnit", fmt(num(x.get("etoday"))) + " kWh");
        return out;
    }

    private Map<String, Object> assetBean(Map<String, Object> x) {
        List<Map<String, Object>> devices = new ArrayList<>(gatewaysOf(List.of(x)));
        devices.addAll(invertersOf(List.of(x)));
        return m("id", x.get("id"), "name", x.get("siteName"), "statusColor", color(x.get("status")),
                "currentPowerWithUnit", fmt(num(x.get("currentPower"))) + " kW",
                "deviceCount", m("total", devices.size(), "fault", all(devices, d -> num(d.get("status")) == 2).size()),
                "country", x.get("country"), "timeZone", x.get("timeZone"), "address", x.get("address"), "type", x.get("siteType"),
                "electricityPrice", x.get("electricityPrice"), "temperatureUnit", x.get("temperatureUnit"), "comments", x.get("remarks"),
                "uploadInterval", intervalSeconds(x), "position", m("latitude", x.get("latitude"), "longitude", x.get("longitude")));
    }

    private Map<String, Object> siteDetailsInfo(Map<String, Object> x) {
        return m("id", x.get("id"), "name", x.get("siteName"), "config", m("picture", x.get("picture"), "description", x.get("pictureDescription")),
                "country", (int) num(x.get("country")),
                "timeZone", x.get("timeZone"), "address", x.get("address"), "type", (int) num(x.get("siteType")),
                "electricityPrice", str(x.get("electricityPrice")), "temperatureUnit", x.get("temperatureUnit"), "comments", x.get("remarks"),
                "uploadInterval", intervalSeconds(x), "position", m("latitude", x.get("latitude"), "longitude", x.get("longitude")),
                "createdAtStr", x.get("createdAt"), "currencyUnit", x.get("rateUnit"), "installedCapacity", str(x.get("installedCapacity")),
                "gridType", (int) num(x.get("gridType")));
    }

    /** A site's status in the codes the site lists filter by: 2 normal (stored 1), 3 offline (stored 0), 4 abnormal (stored 2). */
    private static String siteCode(Map<String, Object> x) {
        int status = (int) num(x.get("status"));
        return status == 1 ? "2" : status == 0 ? "3" : "4";
    }

    private List<Map<String, Object>> filterSites(Call c, List<Map<String, Object>> sites) {
        return filterSites(c.param("key"), c.param("status"), c.param("endUserId"), sites);
    }

    private List<Map<String, Object>> filterSites(String key, String status, String endUser, List<Map<String, Object>> sites) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> x : sites) {
            if (!blank(key) && !(str(x.get("siteName")) + " " + str(x.get("address"))).toLowerCase().contains(key.toLowerCase())) continue;
            if (!blank(status) && !str(x.get("status")).equals(status)) continue;
            if (!blank(endUser) && !(x.get("userIds") instanceof List && ((List<?>) x.get("userIds")).contains(endUser))) continue;
            out.add(x);
        }
        return out;
    }

    private List<Map<String, Object>> typed(Call c, List<Map<String, Object>> sites) {
        String type = c.param("type");
        if (blank(type)) return sites;
        List<Map<String, Object>> out = all(sites, x -> str(x.get("siteType")).equals(type));
        return out.isEmpty() && "1".equals(type) ? all(sites, x -> num(x.get("siteType")) != 5) : out;
    }

    /** The site is of the siteType asked for; none or 0 (the toolbox home's lists): every type. */
    private static boolean ofType(Call c, Map<String, Object> site) {
        String type = c.param("siteType");
        return blank(type) || "0".equals(type) || str(site.get("siteType")).equals(type);
    }

    // ------------------------------------------------------------------ gateways and inverters

    private void devices(CloudServer s) {
        s.on("GET", "app/gateway/center", c -> {
            List<Map<String, Object>> all = gatewaysOf(store.sitesOf(store.userByToken(c.token())));
            List<Map<String, Object>> gws = filterDevices(c, all);
            int page = intp(c, "page", 1), limit = 10;
            List<Object> info = new ArrayList<>();
            for (Map<String, Object> g : slice(gws, page, limit)) {
                info.add(m("id", g.get("id"), "model", g.get("model"), "gatewayLocationId", g.get("gatewayLocationId"), "assetAlias", g.get("assetAlias"),
                        "gatewayName", g.get("assetAlias"), "statusColor", color(g.get("status")), "sn", g.get("sn"), "versionNumber", g.get("versionNumber")));
            }
            return m("pageInfo", pageInfo(gws.size(), page, limit),
                    "sumData", m("totalNumber", all.size(), "onLineNumber", count(all, 1), "offLineNumber", count(all, 0),
                            "unActiveNumber", all(all, g -> g.get("siteId") == null).size(), "abnormalNumber", count(all, 2)),
                    "topThreeData", m("frimwareTopThree", top(all, "versionNumber"), "modelTopThree", top(all, "model"), "cellularNotification", List.of()),
                    "informations", info);
        });
        s.on("GET", "app/inverter/list", c -> {
            List<Map<String, Object>> invs = filterDevices(c, invertersOf(store.sitesOf(store.userByToken(c.token()))));
            int page = intp(c, "page", 1), limit = 10;
            List<Object> info = new ArrayList<>();
            for (Map<String, Object> i : slice(invs, page, limit)) info.add(inverter(i));
            return m("pageInfo", pageInfo(invs.size(), page, limit), "information", info);
        });
        s.on("GET", "app/inverter/statistics", c -> {
            List<Map<String, Object>> sites = store.sitesOf(store.userByToken(c.token()));
            List<Map<String, Object>> invs = invertersOf(sites);
            List<Map<String, Object>> ev = eventsOf(sites);
            Map<String, Double> today = new TreeMap<>(), total = new TreeMap<>();
            for (Map<String, Object> i : invs) {
                today.merge(str(i.get("model")), num(i.get("etoday")), Double::sum);
                total.merge(str(i.get("model")), num(i.get("etotal")), Double::sum);
            }
            return m("statusNumber", m("runningNumber", count(invs, 1), "offLineNumber", count(invs, 0), "faultNumber", count(invs, 2),
                            "otherNumber", invs.size() - count(invs, 0) - count(invs, 1) - count(invs, 2)),
                    "eventNumber", m("warning", countType(ev, 2), "fault", countType(ev, 1), "protect", countType(ev, 3), "notice", countType(ev, 4)),
                    "sumData", m("modelEtoday", present(today), "modelEtotal", present(total)));
        });
        s.on("GET", "app/asset/{id}", c -> {
            List<Map<String, Object>> sites = store.sitesOf(store.userByToken(c.token()));
            Map<String, Object> g = find(gatewaysOf(sites), x -> str(x.get("id")).equals(c.vars.get("id")));
            if (g == null) throw new Refused(Store.NOT_FOUND, "gateway " + c.vars.get("id") + " not found");
            Map<String, Object> site = find(store.sites, x -> str(x.get("id")).equals(str(g.get("siteId"))));
            List<Object> invs = new ArrayList<>();
            for (Map<String, Object> i : all(store.inverters, i -> str(i.get("gatewayId")).equals(str(g.get("id"))))) invs.add(inverter(i));
            Map<?, ?> baud = g.get("baudRate") instanceof Map ? (Map<?, ?>) g.get("baudRate") : Map.of();
            return m("gatewayId", g.get("id"), "sn", g.get("sn"), "model", g.get("model"), "siteId", g.get("siteId"),
                    "siteName", site == null ? null : site.get("siteName"), "statusColor", color(g.get("status")), "status", (long) num(g.get("status")),
                    "statusEn", statusEn(g.get("status")), "versionNumber", g.get("versionNumber"),
                    "moduleVersion", List.of(m("module", "main", "value", g.get("versionNumber"))),
                    "ipInfo", m("gatewayMac", g.get("mac")), "attributes", m("interval", m("time", Store.now(), "value", site == null ? "300" : str(intervalSeconds(site)))),
                    "baudRate", m("baudRate", (int) num(baud.get("baudRate")), "endLocation", (int) num(baud.get("endLocation")),
                            "checkType", (int) num(baud.get("checkType")), "autoBaudRate", 0),
                    "inverterList", invs, "createdAt", g.get("createdAt"), "createdAtStr", g.get("createdAt"),
                    "updatedAt", Store.now(), "updatedStr", Store.now());
        });
        s.on("DELETE", "app/gateway/{id}", c -> removeDevice(c, c.vars.get("id")));
        s.on("POST", "app/device/remove", c -> removeDevice(c, c.param("id")));
        s.on("POST", "app/device/rename", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> d = ownDevice(c, first(b, "id"));
            String name = first(b, "name", "assetAlias");
            if (blank(name)) throw new Refused(Store.BAD_REQUEST, "a name is required");
            d.put("assetAlias", name);
            return true;
        });
        s.on("POST", "app/asset/move", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> g = ownDevice(c, first(b, "gatewayId", "id"));
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), first(b, "siteId"));
            g.put("siteId", site.get("id"));
            for (Map<String, Object> i : store.inverters) if (str(i.get("gatewayId")).equals(str(g.get("id")))) i.put("siteId", site.get("id"));
            return true;
        });
        s.on("GET", "app/site/{siteId}/devices", c -> {
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), c.vars.get("siteId"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> d : devicesOf(site, c.param("assetType"))) out.add(deviceBean(d, site, false));
            return out;
        });
        CloudServer.Route gatewaySetting = c -> {
            Map<String, Object> g = ownDevice(c, c.vars.containsKey("id") ? c.vars.get("id") : c.param("id"));
            // the push interval is stored in minutes and read here in seconds
            Map<String, Object> https = g.get("httpsConfig") instanceof Map ? new LinkedHashMap<>((Map<String, Object>) g.get("httpsConfig")) : m();
            https.put("interval", str(num(https.get("interval")) * 60));
            return m("baudRate", g.get("baudRate"), "httpsConfig", https, "modbusConfigList", g.get("modbusConfigList"));
        };
        s.on("GET", "app/gateway/{id}/setting", gatewaySetting);
        s.on("GET", "api/gateway/setting", gatewaySetting);
        CloudServer.Route baud = c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> g = ownDevice(c, first(b, "gatewayLocationId"));
            if (!(b.get("baudRate") instanceof Map)) throw new Refused(Store.BAD_REQUEST, "baudRate is required");
            g.put("baudRate", b.get("baudRate"));
            return m("gatewayLocationId", g.get("gatewayLocationId"), "baudRate", g.get("baudRate"));
        };
        s.on("POST", "app/gateway/baudrate", baud);
        s.on("POST", "api/gateway/baudrate", baud);
        s.on("POST", "api/gateway/https", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> g = ownDevice(c, first(b, "gatewayLocationId"));
            if (!(b.get("httpsConfig") instanceof Map)) throw new Refused(Store.BAD_REQUEST, "httpsConfig is required");
            Map<String, Object> https = new LinkedHashMap<>((Map<String, Object>) b.get("httpsConfig"));
            https.put("interval", str(num(https.get("interval")) / 60));   // sent in seconds, stored in minutes
            g.put("httpsConfig", https);
            return true;
        });
        s.on("POST", "app/gateway/modbus/config", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> g = ownDevice(c, first(b, "gatewayLocationId"));
            g.put("modbusConfigList", b.get("modbusConfigList") instanceof List ? b.get("modbusConfigList") : new ArrayList<>());
            return true;
        });
        s.on("POST", "api/gateway/reboot", c -> {
            Map<String, Object> g = ownDevice(c, c.param("id"));
            g.put("rebootedAt", Store.now());
            return true;
        });
        s.on("POST", "api/gateway/change", c -> {
            Map<String, Object> g = ownDevice(c, c.param("oldSn"));
            String sn = c.param("newSn");
            if (blank(sn)) throw new Refused(Store.BAD_REQUEST, "newSn is required");
            if (store.device(sn) != null) throw new Refused(Store.EXISTS, "SN " + sn + " is already in use");
            String oldLoc = str(g.get("gatewayLocationId"));
            g.put("sn", sn);
            g.put("gatewayLocationId", sn);
            store.words.put(sn, store.words.getOrDefault(oldLoc, new LinkedHashMap<>()));
            return true;
        });
        s.on("GET", "api/gateway/scan", c -> {
            store.userByToken(c.token());
            Map<String, Object> g = store.device(c.param("sn"));
            if (g == null) throw new Refused(Store.NOT_FOUND, "no device with SN " + c.param("sn"));
            Map<String, Object> site = find(store.sites, x -> str(x.get("id")).equals(str(g.get("siteId"))));
            return m("id", g.get("id"), "sn", g.get("sn"), "model", g.get("model"), "gatewayLocationId", g.get("gatewayLocationId"),
                    "siteId", g.get("siteId"), "siteName", site == null ? null : site.get("siteName"), "versionNumber", g.get("versionNumber"),
                    "status", g.get("status"));
        });
        CloudServer.Route log = c -> {
            store.userByToken(c.token());
            Map<String, Object> b = c.body();
            b.put("receivedAt", Store.now());
            synchronized (store) {
                store.logs.add(b);
            }
            return true;
        };
        s.on("POST", "api/gateway/log", log);
        s.on("POST", "app/gateway/log", log);
        s.on("POST", "app/gateway/reset", c -> {
            Map<String, Object> g = ownDevice(c, c.param("sn"));
            g.put("resetAt", Store.now());
            g.put("agentId", c.param("agentId"));
            return true;
        });
        s.on("GET", "api/site/gateways", c -> {
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), c.param("siteId"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> g : gatewaysOf(List.of(site))) {
                if (!blank(c.param("model")) && !c.param("model").equalsIgnoreCase(str(g.get("model")))) continue;
                List<Object> invs = new ArrayList<>();
                for (Map<String, Object> i : all(store.inverters, i -> str(i.get("gatewayId")).equals(str(g.get("id"))))) {
                    Map<String, Object> row = inverter(i);
                    row.put("activePower", fmt(num(i.get("activePower"))));
                    row.put("eToday", fmt(num(i.get("etoday"))));
                    invs.add(row);
                }
                out.add(m("id", g.get("id"), "sn", g.get("sn"), "model", g.get("model"), "gatewayLocationId", g.get("gatewayLocationId"),
                        "assetAlias", g.get("assetAlias"), "status", g.get("status"), "statusColor", color(g.get("status")), "thirdParty", "0",
                        "moduleVersion", List.of(m("module", "main", "value", g.get("versionNumber"))), "inverters", invs));
            }
            return out;
        });
        s.on("POST", "api/site/models", c -> {
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), first(c.body(), "siteId", "id"));
            List<Object> models = new ArrayList<>();
            for (Map<String, Object> d : devicesOf(site, null)) addOnce(models, d.get("model"));
            return m("models", models, "siteId", site.get("id"));
        });
        s.on("POST", "api/site/chart/all", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), first(b, "siteId"));
            List<Object> gws = new ArrayList<>();
            for (Map<String, Object> g : gatewaysOf(List.of(site))) {
                if (!blank(first(b, "model")) && !first(b, "model").equalsIgnoreCase(str(g.get("model")))
                        && all(store.inverters, i -> str(i.get("gatewayId")).equals(str(g.get("id"))) && first(b, "model").equalsIgnoreCase(str(i.get("model")))).isEmpty()) continue;
                List<Object> invs = new ArrayList<>();
                for (Map<String, Object> i : all(store.inverters, i -> str(i.get("gatewayId")).equals(str(g.get("id"))))) {
                    invs.add(m("gatewayLocationId", g.get("gatewayLocationId"), "modbusId", str(i.get("modbusId")), "sn", i.get("sn"),
                            "assetAlias", i.get("assetAlias"), "model", i.get("model"), "click", false));
                }
                gws.add(m("gatewayName", g.get("assetAlias"), "inverters", invs));
            }
            List<Object> params = new ArrayList<>();
            // A group is titled by its values' title; each value is a key the chart data route draws.
            params.add(m("paramValue", List.of(m("value", "activePower", "title", "Power", "click", false))));
            params.add(m("paramValue", List.of(m("value", "etoday", "title", "Energy", "click", false))));
            return m("gateways", gws, "params", params);
        });
        s.on("POST", "api/site/chart/data", c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), first(b, "sid", "siteId"));
            List<Object> out = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            if (b.get("keys") instanceof List) for (Object k : (List<?>) b.get("keys")) keys.add(k instanceof Map ? str(((Map<?, ?>) k).get("value")) : str(k));
            if (keys.isEmpty()) keys.add("activePower");
            // One series per picked inverter ("gatewayLocationId-modbusId") and key, from its stored values; none picked: the site's.
            List<Object> devices = b.get("device") instanceof List ? (List<Object>) b.get("device") : new ArrayList<>();
            for (Object d : devices.isEmpty() ? List.of(m("name", site.get("siteName"))) : devices) {
                String loc = str(((Map<?, ?>) d).get("locationId")), name = str(((Map<?, ?>) d).get("name"));
                Map<String, Object> inv = find(invertersOf(List.of(site)), i -> loc.equals(str(store.gatewayOf(i).get("gatewayLocationId")) + "-" + str(i.get("modbusId"))));
                for (String k : keys) {
                    boolean energy = k.contains("today");
                    double base = inv != null ? num(inv.get(energy ? "etoday" : "activePower")) : num(site.get(energy ? "etoday" : "currentPower"));
                    out.add(m("data", series(base), "showName", name + " " + k, "unit", energy ? "kWh" : "kW"));
                }
            }
            return m("chartArray", out);
        });
        CloudServer.Route modeChart = c -> {
            Map<String, Object> b = c.body();
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), first(b, "sid", "siteId"));
            return series("energy".equals(first(b, "mode")) || "2".equals(first(b, "mode")) ? num(site.get("etoday")) : num(site.get("currentPower")));
        };
        s.on("POST", "api/site/chart/mode", modeChart);
        s.on("POST", "operator/site/chart/mode", modeChart);
        s.on("POST", "api/site/chart/time", modeChart);
    }

    private Object removeDevice(Call c, String id) {
        Map<String, Object> d = ownDevice(c, id);
        synchronized (store) {
            if (!store.gateways.remove(d)) store.inverters.remove(d);
            store.inverters.removeIf(i -> str(i.get("gatewayId")).equals(str(d.get("id"))));
        }
        return true;
    }

    /** A gateway or inverter on one of the caller's sites; Refused 1004 otherwise. */
    private Map<String, Object> ownDevice(Call c, String key) {
        Map<String, Object> u = store.userByToken(c.token());
        Map<String, Object> d = store.device(key);
        if (d == null || find(store.sitesOf(u), x -> str(x.get("id")).equals(str(d.get("siteId")))) == null) {
            throw new Refused(Store.NOT_FOUND, "device " + key + " not found");
        }
        return d;
    }

    private List<Map<String, Object>> devicesOf(Map<String, Object> site, String assetType) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (blank(assetType) || "1".equals(assetType) || "0".equals(assetType)) out.addAll(gatewaysOf(List.of(site)));
        if (blank(assetType) || "2".equals(assetType) || "0".equals(assetType)) out.addAll(invertersOf(List.of(site)));
        return out;
    }

    private Map<String, Object> deviceBean(Map<String, Object> d, Map<String, Object> site, boolean checked) {
        return m("id", d.get("id"), "sn", d.get("sn"), "model", d.get("model"), "statusColor", color(d.get("status")),
                "householdAddress", site.get("address"), "assetAlias", d.get("assetAlias"), "isChecked", checked);
    }

    private Map<String, Object> deviceInfo(Map<String, Object> d) {
        Map<String, Object> g = d.containsKey("gatewayId") ? store.gatewayOf(d) : d;
        return m("id", d.get("id"), "sn", d.get("sn"), "assetAlias", d.get("assetAlias"), "model", d.get("model"), "statusColor", color(d.get("status")),
                "gatewayLocationId", g == null ? null : g.get("gatewayLocationId"), "modbusId", d.get("modbusId"));
    }

    private Map<String, Object> inverter(Map<String, Object> i) {
        Map<String, Object> g = store.gatewayOf(i);
        Map<String, Object> site = find(store.sites, x -> str(x.get("id")).equals(str(i.get("siteId"))));
        return m("id", i.get("id"), "sn", i.get("sn"), "model", i.get("model"), "modbusId", (int) num(i.get("modbusId")),
                "gatewayLocationId", g == null ? null : g.get("gatewayLocationId"), "assetAlias", i.get("assetAlias"),
                "status", (int) num(i.get("status")), "statusColor", color(i.get("status")), "statusEn", statusEn(i.get("status")),
                "statusDesc", statusEn(i.get("status")), "siteId", i.get("siteId"), "siteName", site == null ? null : site.get("siteName"),
                "createdAt", i.get("createdAt"), "updatedAt", Store.now(),
                "versionNumber", i.get("protocolNumber"),   // the lists and the dashboard open an inverter by its protocol number under this name
                "connected", num(i.get("status")) != 0, "thirdParty", 0, "assetType", 2, "productBrandType", str(i.get("productBrandType")),
                "activePowerWithUnit", fmt(num(i.get("activePower"))) + " kW", "eTodayWithUnit", fmt(num(i.get("etoday"))) + " kWh",
                "eTotalWithUnit", fmt(num(i.get("etotal"))) + " kWh",
                "moduleVersion", List.of(m("module", "dsp", "value", i.get("versionNumber"))));
    }

    private List<Map<String, Object>> filterDevices(Call c, List<Map<String, Object>> devices) {
        String key = c.param("key"), status = c.param("status"), model = c.param("model"), version = c.param("version");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : devices) {
            if (!blank(key) && !(str(d.get("sn")) + " " + str(d.get("assetAlias")) + " " + str(d.get("model"))).toLowerCase().contains(key.toLowerCase())) continue;
            if (!blank(status) && !str(d.get("status")).equals(status)) continue;
            if (!blank(model) && !model.equalsIgnoreCase(str(d.get("model")))) continue;
            if (!blank(version) && !version.equalsIgnoreCase(str(d.get("versionNumber")))) continue;
            out.add(d);
        }
        return out;
    }

    private List<Map<String, Object>> gatewaysOf(Collection<Map<String, Object>> sites) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> site : sites) out.addAll(all(store.gateways, g -> str(g.get("siteId")).equals(str(site.get("id")))));
        return out;
    }

    private List<Map<String, Object>> invertersOf(Collection<Map<String, Object>> sites) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> site : sites) out.addAll(all(store.inverters, i -> str(i.get("siteId")).equals(str(site.get("id")))));
        return out;
    }

    /** The users who see any of these sites. */
    private List<Map<String, Object>> usersOf(Collection<Map<String, Object>> sites) {
        return all(store.users, u -> find(sites, x -> x.get("userIds") instanceof List && ((List<?>) x.get("userIds")).contains(u.get("userId"))) != null);
    }

    // ------------------------------------------------------------------ events

    private void events(CloudServer s) {
        s.on("GET", "app/site/{id}/events", c -> {
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), c.vars.get("id"));
            // This tab's type codes: 0 alarm, 1 fault, 2 protect, 4 notice (stored 2, 1, 3, 4); 3 (offline) is no stored type.
            String code = c.param("errorType");
            int at = blank(code) ? -1 : "0124".indexOf(code);
            return eventPage(c, filterEvents(c, eventsOf(List.of(site)), blank(code) ? null : at < 0 ? "offline" : "2134".substring(at, at + 1)));
        });
        s.on("GET", "app/event/list", c -> {
            List<Map<String, Object>> sites = store.sitesOf(store.userByToken(c.token()));
            sites = all(sites, x -> ofType(c, x));
            if (!blank(c.param("siteId"))) sites = all(sites, x -> str(x.get("id")).equals(c.param("siteId")));
            return eventPage(c, filterEvents(c, eventsOf(sites)));
        });
        s.on("GET", "api/event/list", c -> {
            List<Map<String, Object>> sites = store.sitesOf(store.userByToken(c.token()));
            if (!blank(c.param("siteId"))) sites = all(sites, x -> str(x.get("id")).equals(c.param("siteId")));
            // This list's type codes: 0 warning, 1 fault, 2 protect, 3 notice (stored 2, 1, 3, 4).
            String code = c.param("errorType");
            int at = blank(code) ? -1 : "0123".indexOf(code);
            List<Map<String, Object>> ev = filterEvents(c, eventsOf(sites), at < 0 ? null : "2134".substring(at, at + 1));
            int page = intp(c, "page", 1), limit = intp(c, "limit", 10);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : slice(ev, page, limit)) out.add(event(e));
            return m("dateInfo", out, "total", ev.size());
        });
        s.on("GET", "api/event/sites", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> x : store.sitesOf(store.userByToken(c.token()))) out.add(m("siteId", x.get("id"), "siteName", x.get("siteName")));
            return out;
        });
        s.on("POST", "app/event/check", c -> {
            List<Map<String, Object>> mine = eventsOf(store.sitesOf(store.userByToken(c.token())));
            List<String> ids = ids(c.param("ids"));
            int n = 0;
            for (Map<String, Object> e : mine) {
                if (ids.contains(str(e.get("id")))) {
                    e.put("checked", true);
                    n++;
                }
            }
            if (n == 0) throw new Refused(Store.NOT_FOUND, "no such event");
            return String.join(",", ids);
        });
        s.on("POST", "app/event/download", c -> {
            List<Map<String, Object>> sites = store.sitesOf(store.userByToken(c.token()));
            if (!blank(c.param("siteId"))) sites = all(sites, x -> str(x.get("id")).equals(c.param("siteId")));
            String email = c.param("email");
            if (blank(email)) throw new Refused(Store.BAD_REQUEST, "an e-mail is required");
            List<Map<String, Object>> ev = filterEvents(c, eventsOf(sites));
            mail(email, "Event list", ev.size() + " events");
            return true;
        });
        s.on("GET", "operator/inverter/events", c -> {
            List<Map<String, Object>> ev = new ArrayList<>(store.events);
            if (!blank(c.param("siteId"))) ev = all(ev, e -> str(e.get("siteId")).equals(c.param("siteId")));
            if (!blank(c.param("deviceId"))) ev = all(ev, e -> str(e.get("deviceId")).equals(c.param("deviceId")));
            int page = intp(c, "page", 1), limit = intp(c, "pageSize", 10);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : slice(ev, page, limit)) out.add(event(e));
            return m("total", ev.size(), "page", page, "pageSize", limit, "list", out);
        });
    }

    private Map<String, Object> eventPage(Call c, List<Map<String, Object>> ev) {
        int page = intp(c, "page", 1), limit = intp(c, "limit", 10);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : slice(ev, page, limit)) out.add(event(e));
        return m("pageInfo", pageInfo(ev.size(), page, limit), "dateInfo", out);
    }

    private List<Map<String, Object>> eventsOf(Collection<Map<String, Object>> sites) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : store.events) {
            for (Map<String, Object> x : sites) if (str(x.get("id")).equals(str(e.get("siteId")))) out.add(e);
        }
        out.sort((a, b) -> str(b.get("time")).compareTo(str(a.get("time"))));
        return out;
    }

    private List<Map<String, Object>> filterEvents(Call c, List<Map<String, Object>> ev) {
        return filterEvents(c, ev, c.param("errorType") != null ? c.param("errorType") : c.param("eventType"));
    }

    private List<Map<String, Object>> filterEvents(Call c, List<Map<String, Object>> ev, String type) {
        String key = c.param("key"), checked = c.param("checked"), begin = c.param("begin"), end = c.param("end");
        String reason = c.param("errorReasonType");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : ev) {
            if (!blank(key) && !(str(e.get("content")) + " " + str(e.get("contentZh"))).toLowerCase().contains(key.toLowerCase())) continue;
            if (!blank(type) && !str(e.get("errorType")).equals(type)) continue;
            if (!blank(reason) && !str(e.get("errorReasonType")).equals(reason)) continue;
            if (!blank(checked) && !str(Boolean.TRUE.equals(e.get("checked"))).equals(checked)) continue;
            if (!blank(begin) && str(e.get("time")).compareTo(begin) < 0) continue;
            if (!blank(end) && str(e.get("time")).substring(0, Math.min(end.length(), str(e.get("time")).length())).compareTo(end) > 0) continue;
            if (!blank(c.param("model"))) {
                Map<String, Object> d = store.device(str(e.get("deviceId")));
                if (d == null || !c.param("model").equalsIgnoreCase(str(d.get("model")))) continue;
            }
            out.add(e);
        }
        return out;
    }

    private Map<String, Object> event(Map<String, Object> e) {
        Map<String, Object> d = store.device(str(e.get("deviceId")));
        Map<String, Object> g = d == null ? null : d.containsKey("gatewayId") ? store.gatewayOf(d) : d;
        Map<String, Object> site = find(store.sites, x -> str(x.get("id")).equals(str(e.get("siteId"))));
        boolean inv = d != null && d.containsKey("gatewayId");
        return m("id", e.get("id"), "checked", Boolean.TRUE.equals(e.get("checked")), "actionDateFormat", e.get("time"),
                "siteName", site == null ? null : site.get("siteName"), "model", d == null ? null : d.get("model"),
                "deviceSn", d == null ? null : d.get("sn"), "errorType", str(e.get("errorType")), "actionType", e.get("actionType"),
                "content", e.get("content"), "contentZh", e.get("contentZh"), "contentValue", e.get("content"),
                "modbusId", inv ? str(d.get("modbusId")) : null, "invAssetAlins", inv ? d.get("assetAlias") : null,
                "errorDescEn", e.get("description"), "errorDescZh", e.get("descriptionZh"), "description", e.get("description"),
                "descriptionZh", e.get("descriptionZh"), "descriptionValue", e.get("description"),
                "gatewayId", g == null ? null : g.get("gatewayLocationId"), "gatewayModel", g == null ? null : g.get("model"));
    }

    // ------------------------------------------------------------------ registers

    private void registers(CloudServer s) {
        s.on("POST", "app/register/read", c -> {
            store.userByToken(c.token());
            Map<String, Object> b = c.body();
            Map<String, String> regs = store.registersOf(first(b, "locationId", "gatewayLocationId") + "-" + first(b, "modbusId"));
            List<Object> out = new ArrayList<>();
            for (String id : ids(b.get("ids"))) out.add(m("id", id, "value", regs.get(id)));
            return out;
        });
        s.on("GET", "app/register/group", c -> {
            store.userByToken(c.token());
            return groupValues(c.param("groupId"), store.registersOf(c.param("locationId") + "-" + c.param("modbusId")));
        });
        s.on("GET", "api/register/group", c -> {
            store.userByToken(c.token());
            Map<String, Object> byId = groupValues(c.param("id"), store.registersOf(c.param("gatewayLocationId") + "-" + c.param("modbusId")));
            Map<String, Object> byName = new LinkedHashMap<>();   // the g3 register screens match values by register name
            for (Map<String, Object> r : store.templates()) if (byId.containsKey(str(r.get("id")))) byName.put(str(r.get("name")), byId.get(str(r.get("id"))));
            return byName;
        });
        CloudServer.Route write = c -> {
            store.userByToken(c.token());
            Map<String, Object> b = c.body();
            String keyId = first(b, "keyId", "id");
            List<String> devices = ids(b.get("devices"));
            if (devices.isEmpty()) throw new Refused(Store.BAD_REQUEST, "no device given");
            Map<String, Object> inv = find(store.inverters, i -> devices.contains(store.keyOf(i)) || devices.contains(str(i.get("sn"))));
            Map<String, Object> reg = find(store.templates(inv == null ? null : str(inv.get("protocolNumber"))), r -> str(r.get("id")).equals(keyId));
            if (reg == null) throw new Refused(Store.NOT_FOUND, "no register " + keyId);
            if (!str(reg.get("rw")).toUpperCase().contains("W")) throw new Refused(Store.BAD_REQUEST, "register " + keyId + " is read-only");
            checkRange(reg, first(b, "value"));
            for (String d : devices) store.registersOf(d).put(keyId, first(b, "value"));
            return true;
        };
        s.on("POST", "app/register/write", write);
        s.on("POST", "api/register/write", write);
        s.on("GET", "api/register/setting", c -> {
            store.userByToken(c.token());
            Map<String, Object> d = store.device(c.param("deviceId"));
            String protocol = !blank(c.param("protocolNumber")) ? c.param("protocolNumber") : d == null ? null : str(d.get("protocolNumber"));
            Map<String, String> regs = store.registersOf(d != null && d.containsKey("gatewayId") ? store.keyOf(d) : str(c.param("deviceId")));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> g : store.groups(protocol)) {
                List<Object> keys = new ArrayList<>();
                for (Object o : (List<?>) g.getOrDefault("templateList", List.of())) {
                    Map<?, ?> r = (Map<?, ?>) o;
                    keys.add(m("id", r.get("id"), "name", r.get("name"), "cnName", r.get("cnName"), "rw", r.get("rw"), "type", r.get("type"),
                            "units", r.get("units"), "value", regs.get(str(r.get("id"))), "enumValues", enumNames(r.get("enumValues")),
                            "writeValues", enumNames(r.get("writeValues")), "valueRange", r.get("valueRange")));
                }
                out.add(m("type", (int) num(g.get("groupType")), "groupId", g.get("id"), "groupName", g.get("name"), "enName", g.get("enName"), "keys", keys));
            }
            return out;
        });
        s.on("POST", "api/register/expert/read", c -> {
            store.userByToken(c.token());
            Map<String, Object> b = c.body();
            int start = address(first(b, "startAddress")), count = (int) Math.max(1, num(first(b, "count")));
            List<Object> values = new ArrayList<>();
            for (String dev : ids(b.get("devices"))) {
                Map<String, String> w = words(dev);
                List<Object> one = new ArrayList<>();
                for (int k = 0; k < count; k++) one.add(w.getOrDefault(String.format("0x%04X", start + k), "0000"));
                values.add(m("device", dev, "values", one));
            }
            return m("values", values, "message", "ok");
        });
        s.on("POST", "api/register/expert/write", c -> {
            store.userByToken(c.token());
            Map<String, Object> b = c.body();
            int start = address(first(b, "startAddress"));
            String value = str(first(b, "value")).replaceAll("[^0-9A-Fa-f]", "");
            if (value.isEmpty() || value.length() % 4 != 0) throw new Refused(Store.BAD_REQUEST, "value must be whole 16-bit hex words");
            List<Object> values = new ArrayList<>();
            for (String dev : ids(b.get("devices"))) {
                Map<String, String> w = words(dev);
                for (int k = 0; k < value.length() / 4; k++) w.put(String.format("0x%04X", start + k), value.substring(4 * k, 4 * k + 4).toUpperCase());
                values.add(m("device", dev, "result", "ok"));
            }
            return m("values", values, "message", "ok");
        });
        s.on("POST", "operator/device/{deviceId}/modbus/groups", c -> {
            Map<String, Object> d = store.device(c.vars.get("deviceId"));
            List<String> models = ids(c.body().get("modelIds"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> g : store.groups(d == null ? null : str(d.get("protocolNumber")))) {
                if (!models.isEmpty() && g.get("models") instanceof List && java.util.Collections.disjoint((List<?>) g.get("models"), models)) continue;
                out.add(m("id", g.get("id"), "name", g.get("name"), "registerMap", g.get("templateList")));
            }
            return out;
        });
        s.on("GET", "operator/site/{siteId}/group/values", c -> {
            List<Map<String, Object>> invs = all(store.inverters, i -> str(i.get("siteId")).equals(c.vars.get("siteId")));
            if (invs.isEmpty()) throw new Refused(Store.NOT_FOUND, "no inverter on site " + c.vars.get("siteId"));
            return groupValues(c.param("groupId"), store.registersOf(store.keyOf(invs.get(0))));
        });
        s.on("POST", "operator/site/{siteId}/group/values", c -> {
            Map<String, Object> b = c.body();
            if (!(b.get("commandValues") instanceof Map)) throw new Refused(Store.BAD_REQUEST, "commandValues are required");
            List<Map<String, Object>> targets = new ArrayList<>();
            if (b.get("devices") instanceof List) {
                for (Object o : (List<?>) b.get("devices")) {
                    Map<String, Object> d = store.device(str(((Map<?, ?>) o).get("sn")));
                    if (d != null && d.containsKey("gatewayId")) targets.add(d);
                }
            }
            if (targets.isEmpty()) targets = all(store.inverters, i -> str(i.get("siteId")).equals(c.vars.get("siteId")));
            for (Map<String, Object> d : targets) {
                Map<String, String> regs = store.registersOf(store.keyOf(d));
                ((Map<?, ?>) b.get("commandValues")).forEach((k, v) -> regs.put(str(k), str(v)));
            }
            return !targets.isEmpty();
        });
    }

    private Map<String, String> words(String device) {
        Map<String, Object> d = store.device(device.contains("-") ? device.substring(0, device.lastIndexOf('-')) : device);
        String loc = d == null ? device : str(d.containsKey("gatewayId") ? store.gatewayOf(d).get("gatewayLocationId") : d.get("gatewayLocationId"));
        return store.words.computeIfAbsent(loc, k -> new LinkedHashMap<>());
    }

    /** Enum entries as the g3 register screens read them: a name per language (the protocol's one name for both when it has one). */
    private static List<Object> enumNames(Object enums) {
        List<Object> out = new ArrayList<>();
        if (enums instanceof List) for (Object o : (List<?>) enums) {
            Map<?, ?> e = (Map<?, ?>) o;
            out.add(m("name", e.get("name"), "enName", e.get("enName") != null ? e.get("enName") : e.get("name"), "value", e.get("value")));
        }
        return out;
    }

    private Map<String, Object> groupValues(String groupId, Map<String, String> regs) {
        Map<String, Object> g = find(store.groups(null), x -> str(x.get("id")).equals(groupId));
        if (g == null) throw new Refused(Store.NOT_FOUND, "no register group " + groupId);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object o : (List<?>) g.getOrDefault("templateList", List.of())) {
            String id = str(((Map<?, ?>) o).get("id"));
            out.put(id, regs.get(id));
        }
        return out;
    }

    private static void checkRange(Map<String, Object> reg, String value) {
        if (value == null) throw new Refused(Store.BAD_REQUEST, "a value is required");
        if (reg.get("valueRange") instanceof List) {
            double v;
            try {
                v = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throw new Refused(Store.BAD_REQUEST, "not a number: " + value);
            }
            for (Object r : (List<?>) reg.get("valueRange")) {
                Map<?, ?> range = (Map<?, ?>) r;
                if (v < num(range.get("minValue")) || v > num(range.get("maxValue"))) {
                    throw new Refused(Store.BAD_REQUEST, value + " is out of range " + str(range.get("minValue")) + ".." + str(range.get("maxValue")));
                }
            }
        }
        if (reg.get("enumValues") instanceof List && !((List<?>) reg.get("enumValues")).isEmpty()) {   // an empty list restricts nothing
            for (Object e : (List<?>) reg.get("enumValues")) if (value.equals(str(((Map<?, ?>) e).get("value")))) return;
            throw new Refused(Store.BAD_REQUEST, value + " is not an allowed value");
        }
    }

    private static int address(String a) {
        if (blank(a)) return 0;
        String t = a.trim().toLowerCase();
        return t.startsWith("0x") ? Integer.parseInt(t.substring(2), 16) : Integer.parseInt(t);
    }

    // ------------------------------------------------------------------ reports and subscriptions

    private void reportsAndSubscriptions(CloudServer s) {
        s.on("GET", "app/report/list", c -> {
            store.siteOf(store.userByToken(c.token()), c.param("siteId"));
            List<Map<String, Object>> list = all(store.reports, r -> str(r.get("siteId")).equals(c.param("siteId")));
            int page = intp(c, "page", 1), limit = intp(c, "limit", 10);
            return m("pageInfo", pageInfo(list.size(), page, limit), "list", slice(list, page, limit));
        });
        s.on("POST", "app/report/create", c -> {
            Map<String, Object> u = store.userByToken(c.token());
            Map<String, Object> b = c.body();
            store.siteOf(u, first(b, "siteId"));
            if (blank(first(b, "name"))) throw new Refused(Store.BAD_REQUEST, "a report name is required");
            synchronized (store) {
                Map<String, Object> r = m("id", store.newId("r"), "siteId", first(b, "siteId"), "name", first(b, "name"),
                        "statusDesc", "Generated", "userEmail", first(b, "email", "userEmail") != null ? first(b, "email", "userEmail") : u.get("email"),
                        "deviceIds", ids(b.containsKey("deviceIds") ? b.get("deviceIds") : b.get("devices")), "createdAt", Store.now(), "updatedAt", Store.now());
                store.reports.add(r);
                return r.get("id");
            }
        });
        s.on("POST", "app/report/update", c -> {
            Map<String, Object> r = ownReport(c, c.param("id"));
            r.put("type", c.param("type"));
            r.put("statusDesc", "Regenerated");
            r.put("updatedAt", Store.now());
            return true;
        });
        s.on("POST", "app/report/remove", c -> {
            Map<String, Object> b = c.body();
            List<String> ids = ids(b.containsKey("ids") ? b.get("ids") : b.get("id"));
            for (String id : ids) store.reports.remove(ownReport(c, id));
            return true;
        });
        s.on("POST", "app/report/{id}/email", c -> {
            Map<String, Object> r = ownReport(c, c.vars.get("id"));
            mail(str(r.get("userEmail")), "Report " + r.get("name"), "report of site " + r.get("siteId"));
            return true;
        });
        s.on("GET", "app/subscribe/list", c -> {
            store.siteOf(store.userByToken(c.token()), c.param("siteId"));
            List<Map<String, Object>> list = all(store.subscriptions, r -> str(r.get("siteId")).equals(c.param("siteId")));
            int page = intp(c, "page", 1), limit = intp(c, "limit", 10);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> n : slice(list, page, limit)) {
                out.add(m("id", n.get("id"), "createdAtStr", n.get("createdAt"), "email", n.get("email"), "mobile", n.get("mobile"),
                        "sendTypeForApp", n.get("sendType"), "notificationType", n.get("notificationType")));
            }
            return m("pageInfo", pageInfo(list.size(), page, limit), "notificationList", out);
        });
        s.on("POST", "app/subscribe/create", c -> {
            Map<String, Object> u = store.userByToken(c.token());
            Map<String, Object> b = c.body();
            if (blank(first(b, "email"))) throw new Refused(Store.BAD_REQUEST, "an e-mail is required");
            synchronized (store) {
                String id = first(b, "subId", "id");
                Map<String, Object> sub = id == null ? null : find(store.subscriptions, x -> str(x.get("id")).equals(id));
                if (sub == null) {
                    // the app's CreatSub names no site: the site is the one of the devices it names
                    List<String> devices = ids(b.get("notificationIds"));
                    Map<String, Object> d = devices.isEmpty() ? null : store.device(devices.get(0));
                    String siteId = first(b, "siteId") != null ? first(b, "siteId") : d == null ? null : str(d.get("siteId"));
                    store.siteOf(u, siteId);
                    sub = m("id", store.newId("sub"), "siteId", siteId, "createdAt", Store.now());
                    store.subscriptions.add(sub);
                }
                sub.put("email", first(b, "email"));
                sub.put("mobile", first(b, "mobile"));
                sub.put("timeZone", first(b, "timeZone"));
                List<String> times = ids(b.containsKey("receiveTime") ? b.get("receiveTime") : b.get("sendTime"));
                sub.put("sendTime", times);
                sub.put("sendType", first(b, "sendType") != null ? first(b, "sendType") : times.isEmpty() ? "sendInTime" : "sendNorma");
                sub.put("notificationIds", ids(b.get("notificationIds")));
                List<Object> types = new ArrayList<>();
                if (b.get("notificationType") instanceof List) types.addAll((List<?>) b.get("notificationType"));
                sub.put("notificationType", types);
                return sub.get("id");
            }
        });
        s.on("GET", "app/subscribe/{id}", c -> {
            Map<String, Object> sub = ownSubscription(c, c.vars.get("id"));
            List<Object> assets = new ArrayList<>();
            for (String id : ids(sub.get("notificationIds"))) {
                Map<String, Object> d = store.device(id);
                if (d != null) assets.add(m("sn", d.get("sn"), "model", d.get("model")));
            }
            return m("email", sub.get("email"), "mobile", sub.get("mobile"), "sendType", sub.get("sendType"), "timeZone", sub.get("timeZone"),
                    "sendTime", sub.get("sendTime"), "notificationIds", sub.get("notificationIds"), "assets", assets,
                    "notificationType", sub.get("notificationType"));
        });
        s.on("POST", "app/subscribe/remove", c -> {
            for (String id : ids(c.param("ids"))) store.subscriptions.remove(ownSubscription(c, id));
            return true;
        });
        s.on("GET", "app/site/{siteId}/subscribe/devices", c -> {
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), c.vars.get("siteId"));
            Map<String, Object> sub = blank(c.param("nid")) ? null : find(store.subscriptions, x -> str(x.get("id")).equals(c.param("nid")));
            List<String> chosen = sub == null ? List.of() : ids(sub.get("notificationIds"));
            List<Map<String, Object>> devices = devicesOf(site, c.param("assetType"));
            int page = intp(c, "page", 1), limit = intp(c, "limit", 100);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> d : slice(devices, page, limit)) out.add(deviceBean(d, site, chosen.contains(str(d.get("id")))));
            return m("devices", out, "pageInfo", pageInfo(devices.size(), page, limit));
        });
    }

    private Map<String, Object> ownReport(Call c, String id) {
        Map<String, Object> r = byId(store.reports, id, "report");
        store.siteOf(store.userByToken(c.token()), str(r.get("siteId")));
        return r;
    }

    /** The user's site of this name; a new one (the user's, in this time zone) when there is none. */
    private Map<String, Object> siteNamed(Map<String, Object> u, String name, String timeZone) {
        Map<String, Object> site = find(store.sitesOf(u), x -> same(name, x.get("siteName")));
        if (site == null) {
            site = m("id", store.newId("s"), "siteName", name, "userIds", new ArrayList<>(List.of(u.get("userId"))),
                    "timeZone", timeZone, "siteType", 1, "status", 1, "createdAt", Store.now(), "country", 1,
                    "installedCapacity", 0, "electricityPrice", "0", "rateUnit", "EUR", "gatewayInterval", 5, "currentPower", 0, "etoday", 0, "etotal", 0);
            store.sites.add(site);
        }
        return site;
    }

    private Map<String, Object> ownSubscription(Call c, String id) {
        Map<String, Object> r = byId(store.subscriptions, id, "subscription");
        store.siteOf(store.userByToken(c.token()), str(r.get("siteId")));
        return r;
    }

    private void mail(String to, String subject, String text) {
        synchronized (store) {
            store.outbox.add(m("to", to, "subject", subject, "text", text, "at", Store.now()));
        }
        System.out.println("[cloud stand-in] mail to " + to + ": " + subject + " (" + text + ")");
    }

    // ------------------------------------------------------------------ operator client

    private void operator(CloudServer s) {
        s.on("POST", "operator/install/config", c -> {
            Map<String, Object> u = store.userByToken(c.token());
            Map<String, Object> b = c.body();
            Map<String, Object> g = store.device(first(b, "agentSn"));
            if (g == null) throw new Refused(Store.NOT_FOUND, "no gateway with SN " + first(b, "agentSn"));
            synchronized (store) {
                g.put("agentId", first(b, "agentId"));
                g.put("assetAlias", first(b, "agentName") != null ? first(b, "agentName") : g.get("assetAlias"));
                g.put("installConfig", first(b, "configString"));
                // the gateway goes to the user's site of that name (a new site when the user has none)
                if (first(b, "siteName") != null) {
                    Map<String, Object> site = siteNamed(u, first(b, "siteName"), first(b, "timeZone"));
                    if (first(b, "timeZone") != null) site.put("timeZone", first(b, "timeZone"));
                    g.put("siteId", site.get("id"));
                }
            }
            return true;
        });
        s.on("POST", "operator/gateway/reset", c -> {
            store.userByToken(c.token());
            Map<String, Object> g = store.device(c.param("sn") != null ? c.param("sn") : c.param("gatewayId"));
            if (g == null) throw new Refused(Store.NOT_FOUND, "no gateway " + c.param("sn"));
            g.put("resetAt", Store.now());
            return true;
        });
        s.on("GET", "operator/site/agents", c -> {
            List<Map<String, Object>> sites = filterSites(c, store.sitesOf(store.userByToken(c.token())));
            int page = intp(c, "page", 1), limit = 10;
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> x : slice(sites, page, limit)) {
                List<Object> agents = new ArrayList<>();
                for (Map<String, Object> g : gatewaysOf(List.of(x))) {
                    agents.add(m("agentId", g.get("agentId") != null ? g.get("agentId") : g.get("id"), "alias", g.get("assetAlias"),
                            "gatewayId", g.get("gatewayLocationId"), "version", g.get("versionNumber")));
                }
                out.add(m("id", x.get("id"), "name", x.get("siteName"), "timezone", x.get("timeZone"), "agentList", agents));
            }
            return m("sites", out, "total", sites.size(), "page", page);
        });
        s.on("GET", "operator/inverter/{id}/statistics", c -> {
            Map<String, Object> i = byId(store.inverters, c.vars.get("id"), "inverter");
            return m("id", i.get("id"), "sn", i.get("sn"), "activePower", i.get("activePower"), "etoday", i.get("etoday"), "etotal", i.get("etotal"),
                    "start", c.param("start"), "end", c.param("end"), "status", i.get("status"));
        });
        s.on("GET", "operator/inverter/{id}/attrs", c -> {
            byId(store.inverters, c.vars.get("id"), "inverter");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> r : store.templates()) {
                if (str(r.get("type")).equals("2")) out.add(m("id", r.get("id"), "name", r.get("name"), "units", r.get("units"), "attr", r.get("id")));
            }
            return out;
        });
        s.on("POST", "operator/device/{id}/chart", c -> {
            Map<String, Object> d = store.device(c.vars.get("id"));
            if (d == null) throw new Refused(Store.NOT_FOUND, "device " + c.vars.get("id") + " not found");
            List<Object> out = new ArrayList<>();
            for (String attr : ids(c.body().get("attrs"))) out.add(m("attr", attr, "data", series(num(d.get("activePower")))));
            return out;
        });
        s.on("GET", "operator/site/{siteId}/devices", c -> {
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), c.vars.get("siteId"));
            List<Object> gws = new ArrayList<>(), invs = new ArrayList<>();
            for (Map<String, Object> g : gatewaysOf(List.of(site))) gws.add(deviceInfo(g));
            for (Map<String, Object> i : invertersOf(List.of(site))) invs.add(deviceInfo(i));
            return m("gateways", gws, "inverters", invs);
        });
        s.on("GET", "operator/site/{siteId}/diagram", c -> {
            Map<String, Object> site = store.siteOf(store.userByToken(c.token()), c.vars.get("siteId"));
            double p = num(site.get("currentPower"));
            return m("siteId", site.get("id"), "pvPower", p, "gridPower", p * 0.3, "loadPower", p * 0.6, "batteryPower", p * 0.1, "soc", 80);
        });
    }

    // ------------------------------------------------------------------ test only

    private void test(CloudServer s) {
        s.on("GET", "test/mail-code", c -> {
            String code = store.mailCodes.get(str(c.param("email")).trim().toLowerCase());
            if (code == null) throw new Refused(Store.NOT_FOUND, "no code was sent to " + c.param("email"));
            return code;
        });
        s.on("GET", "test/state", c -> m("users", store.users.size(), "sites", store.sites.size(), "gateways", store.gateways.size(),
                "inverters", store.inverters.size(), "events", store.events.size(), "reports", store.reports.size(),
                "subscriptions", store.subscriptions.size(), "pictures", store.pictures.size(), "logs", store.logs.size(),
                "mails", store.outbox.size()));
    }

    // ------------------------------------------------------------------ helpers

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) out.put((String) kv[k], kv[k + 1]);
        return out;
    }

    /** The first of these parameters that is present (path, query, body). */
    private static String first(Call c, String... names) {
        for (String n : names) {
            String v = c.param(n);
            if (v != null) return v;
        }
        return null;
    }

    private static String first(Map<String, Object> b, String... names) {
        for (String n : names) if (b.get(n) != null) return str(b.get(n));
        return null;
    }

    /** Ids from a list, or from a comma-separated string. */
    private static List<String> ids(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List) {
            for (Object x : (List<?>) o) out.add(x instanceof Map ? str(((Map<?, ?>) x).get("id")) : str(x));
        } else if (o != null && !str(o).isBlank()) {
            for (String x : Arrays.asList(str(o).split(","))) if (!x.isBlank()) out.add(x.trim());
        }
        return out;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static boolean same(String a, Object b) {
        return !blank(a) && a.trim().equalsIgnoreCase(str(b));
    }

    private static int intp(Call c, String name, int def) {
        String v = c.param(name);
        try {
            return blank(v) ? def : Math.max(1, (int) Double.parseDouble(v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static <T> List<T> slice(List<T> rows, int page, int limit) {
        int from = Math.min(rows.size(), (page - 1) * limit);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + limit)));
    }

    private static Map<String, Object> pageInfo(int count, int page, int limit) {
        return m("count", count, "limit", limit, "page", page, "totalPage", Math.max(1, (count + limit - 1) / limit));
    }

    /** A site's upload interval, kept in minutes, in the seconds the app reads. */
    private static int intervalSeconds(Map<String, Object> site) {
        return (int) (num(site.get("gatewayInterval")) * 60);
    }

    /** The days from begin to end ("yyyy-MM-dd"), both counted; 1 without a range. */
    private static long days(String begin, String end) {
        try {
            return java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(begin), java.time.LocalDate.parse(end)) + 1;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    private static String fmt(double v) {
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    private static double sum(Collection<Map<String, Object>> rows, String field) {
        double t = 0;
        for (Map<String, Object> r : rows) t += num(r.get(field));
        return t;
    }

    private static int count(Collection<Map<String, Object>> rows, int status) {
        return all(rows, r -> (int) num(r.get("status")) == status).size();
    }

    private static int countType(Collection<Map<String, Object>> events, int type) {
        return all(events, e -> (int) num(e.get("errorType")) == type).size();
    }

    private static int typeCount(Collection<Map<String, Object>> sites, int type) {
        return all(sites, x -> (int) num(x.get("siteType")) == type).size();
    }

    /** Share (percent) of the field held by sites of this type (0: any other type). */
    private static String share(List<Map<String, Object>> sites, int type, String field) {
        double total = sum(sites, field);
        double part = sum(all(sites, x -> type == 0 ? num(x.get("siteType")) != 1 && num(x.get("siteType")) != 2 : num(x.get("siteType")) == type), field);
        return fmt(total == 0 ? 0 : 100 * part / total);
    }

    private static List<Object> top(Collection<Map<String, Object>> rows, String field) {
        Map<String, Double> counts = new TreeMap<>();
        for (Map<String, Object> r : rows) counts.merge(str(r.get(field)), 1.0, Double::sum);
        return present(counts);
    }

    private static List<Object> present(Map<String, Double> values) {
        double total = 0;
        for (double v : values.values()) total += v;
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Double> e : values.entrySet()) {
            out.add(m("name", e.getKey(), "value", fmt(e.getValue()), "presentValue", fmt(total == 0 ? 0 : 100 * e.getValue() / total)));
        }
        return out;
    }

    private static List<Object> screen(String type, String title, List<?> items) {
        List<Object> arr = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> x = new LinkedHashMap<>(castMap(o));
            x.put("parentType", type);
            arr.add(x);
        }
        List<Object> out = new ArrayList<>();
        out.add(m("menuType", type, "menuTitle", title, "menuArray", arr));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static void addOnce(List<Object> list, Object x) {
        if (!list.contains(x)) list.add(x);
    }

    private static void put(Map<String, Object> m, String name, double value, String unit) {
        m.put(name, fmt(value));
        m.put(name + "Unit", unit);
    }

    /** A day curve (epoch ms → value) shaped by the given level: 24 hourly points of today. */
    private static Map<String, Object> series(double level) {
        Map<String, Object> out = new LinkedHashMap<>();
        long day = System.currentTimeMillis() / 86_400_000L * 86_400_000L;
        for (int h = 0; h < 24; h++) {
            double sun = h < 6 || h > 19 ? 0 : Math.sin(Math.PI * (h - 6) / 13.0);
            out.put(String.valueOf(day + h * 3_600_000L), fmt(level * sun));
        }
        return out;
    }

    private static String color(Object status) {
        switch ((int) num(status)) {
            case 1: return "#37C25E";
            case 2: return "#F5A623";
            default: return "#9B9B9B";
        }
    }

    private static String statusEn(Object status) {
        switch ((int) num(status)) {
            case 1: return "Online";
            case 2: return "Fault";
            default: return "Offline";
        }
    }
}
