/*
 * Drives the site owner's screens under Robolectric against a freshly seeded CloudServer, which
 * the Cloud rule starts for each test. Each test logs in through the installer home's second tab.
 * It then follows each intent a screen starts into a newly built activity, and checks visible
 * texts, list row counts, the store's records and the JavaScript the chart WebView last evaluated.
 * Every wait goes through waitFor, which advances the main looper in 50 ms steps, because cloud
 * replies are delivered on that looper. Some tests change cloud.store before logging in, so the
 * screens read the changed data when they open. The package-static helpers (ownerHome, logIn,
 * open, texts, shows, showsPart) are shared with the settings tests.
 */
package com.dordatia.g3.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dordatia.ProgramStart.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.dordatia.ProgramStart;
import com.dordatia.g3.common.Constant;
import com.dordatia.g3.common.SPUtils;
import com.dordatia.operator.R;
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest;
import com.dordatia.operator.ui.activity.InstallerMainActivity;
import com.dordatia.operator.ui.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The site owner's home after logging in, against the cloud stand-in: portfolio, events, site dashboard, devices, chart. */
@RunWith(RobolectricTestRunner.class)
public class SiteOwnerHomeTest {
    /**
     * Each test gets a newly seeded store and an online network, and the server is stopped after
     * it, so changes a test makes to cloud.store do not carry over to the next test.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    @Test
    public void ownerReachesThePortfolioThenFiltersSearchesAndDeletesASite() throws Exception {
        // ownerHome returns only after the login has stored a token and the site-owner home has
        // been built from the intent the login started.
        HomePageActivity home = ownerHome();
        TextView user = home.findViewById(R.id.userNameRB);
        // The name label shows the user name and the role on two lines.
        assertEquals("owner\nEND_USER", user.getText().toString());
        // The owner's single seeded site must appear; the store's other site belongs to the
        // installer and must not.
        assertTrue(shows(home, "Demo PV Site"));
        assertFalse(texts(home).contains("Demo ESS Site"));   // the installer's site
        // With one site that is normal and none offline, the counters read 1, 1 and 0, so the
        // offline filter below should empty the list and the normal filter should bring back one
        // row.
        assertEquals("1", this.<TextView>view(home, R.id.totalRB).getText().toString());
        assertEquals("1", this.<TextView>view(home, R.id.normalRB).getText().toString());
        assertEquals("0", this.<TextView>view(home, R.id.offlineRB).getText().toString());

        // Each filter click sends a new request, and the adapter changes only when the reply
        // arrives, so the row count is polled rather than read once.
        home.findViewById(R.id.offlineRB).performClick();
        assertTrue(waitFor(() -> rows(home) == 0));
        home.findViewById(R.id.normalRB).performClick();
        assertTrue(waitFor(() -> rows(home) == 1));
        EditText search = home.findViewById(R.id.searchSiteNameET);
        // "ESS" matches only the installer's site, so the owner's list becomes empty; the
        // lower-case "demo pv" still finds "Demo PV Site", so the search ignores case.
        search.setText("ESS");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitFor(() -> rows(home) == 0));
        search.setText("demo pv");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitFor(() -> rows(home) == 1));

        RecyclerView list = home.findViewById(R.id.recyclerView);
        // The delete icon on the first visible row asks for confirmation; the positive button
        // sends the deletion.
        list.getChildAt(0).findViewById(R.id.deleteIv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> rows(home) == 0));
        // The check goes to the store itself, so a list that merely hid the row would not pass.
        assertTrue(cloud.store.sitesOf(cloud.store.user("owner@example.com")).isEmpty());
    }

    @Test
    public void eventsTabFiltersByTypeAndASiteRowOpensThatSitesEvents() throws Exception {
        HomePageActivity home = ownerHome();
        home.findViewById(R.id.eventRB).performClick();
        // Event rows join the content and the description with a comma, so an event without a
        // description ends in a bare comma, as "Gateway reconnected," shows.
        assertTrue(shows(home, "Grid over voltage,Check the grid voltage"));
        assertTrue(texts(home).contains("Gateway reconnected,"));
        assertFalse(texts(home).contains("Battery over temperature,Check the cooling"));   // another owner's site
        // The notice filter drops the grid fault but keeps the reconnect notice; the fault filter
        // then leaves no rows.
        home.findViewById(R.id.noticeRB).performClick();
        assertTrue(waitFor(() -> !texts(home).contains("Grid over voltage,Check the grid voltage")));
        assertTrue(texts(home).contains("Gateway reconnected,"));
        home.findViewById(R.id.faultRB).performClick();
        assertTrue(waitFor(() -> rows(home) == 0));

        // one site's events: the last 30 days, so the test stores one of today
        cloud.store.events.add(new java.util.HashMap<>(java.util.Map.of("id", "e9", "siteId", "s1", "deviceId", "i1",
                "time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()), "errorType", 2, "actionType", 1,
                "content", "Isolation fault", "description", "Check the wiring")));
        // The portfolio tab brings back the site list, whose SOS icon opens the events of that one
        // site.
        home.findViewById(R.id.portfolioRB).performClick();
        assertTrue(waitFor(() -> rows(home) == 1));
        ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.sosIV).performClick();
        // open waits for the intent the click started, then builds that activity.
        Activity events = open(home);
        assertEquals(EventActivity.class, events.getClass());
        assertTrue(shows(events, "Isolation fault,Check the wiring"));
        assertFalse(texts(events).contains("Grid over voltage,Check the grid voltage"));   // older than 30 days
    }

    /**
     * The dashboard is reached by tapping the whole row, not one of its icons.
     */
    @Test
    public void siteRowOpensTheDashboardWithItsChartGatewaysDevicesAndEvents() throws Exception {
        HomePageActivity home = ownerHome();
        assertTrue(waitFor(() -> rows(home) == 1));
        ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Activity site = open(home);
        assertEquals(MySiteInfoActivity.class, site.getClass());
        assertTrue(shows(site, "Demo PV Site"));
        // The message lists every visible text, so a failure shows what the dashboard actually
        // displayed.
        assertTrue(texts(site).toString(), showsPart(site, "FlexGateway : Roof gateway"));
        assertTrue(shows(site, "3.20"));   // current power
        assertTrue(texts(site).contains("12.50"));   // energy today
        // chartJs triggers the page-finished callback by hand; the day view must then draw a line
        // chart, and the month button switches it to a bar chart.
        assertTrue(waitFor(() -> chartJs(site).contains("updateChartsData") && chartJs(site).contains("\"lineType\":\"line\"")));
        site.findViewById(R.id.monthRB).performClick();
        assertTrue(waitFor(() -> chartJs(site).contains("\"lineType\":\"bar\"")));

        // Each bottom button starts its own activity; open(site) takes the next queued intent, so
        // the device list and the events screen are built in the order they were clicked.
        site.findViewById(R.id.deviceRB).performClick();
        Activity devices = open(site);
        assertEquals(DeviceListActivity.class, devices.getClass());
        assertTrue(showsPart(devices, "FlexGateway : Roof gateway"));
        site.findViewById(R.id.eventRB).performClick();
        assertEquals(EventActivity.class, open(site).getClass());
    }

    /**
     * The changes are made before login, so the first replies already carry the large values.
     */
    @Test
    public void unitsFollowTheScalingOfEachSiteAndInverterRow() throws Exception {
        // A stored power of 1500 is shown as 1500 / 1000 = 1.5, with four decimals as "1.5000",
        // under the header Power (MW).
        cloud.store.sites.stream().filter(x -> "s1".equals(x.get("id"))).findFirst().get().put("currentPower", 1500.0);
        java.util.Map<String, Object> first = cloud.store.inverters.stream().filter(x -> "i1".equals(x.get("id"))).findFirst().get();
        first.put("activePower", 2500.0);   // the other inverters stay below 1000
        first.put("etoday", 1200.0);
        HomePageActivity home = ownerHome();
        assertTrue(shows(home, "1.5000"));
        assertTrue(texts(home).contains("Power (MW)"));
        // The site's energy today stays below 1000, so its column keeps kWh while its power column
        // switches to MW.
        assertTrue(texts(home).contains("Today (kWh)"));   // the site's 12.5 kWh is not scaled
        ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Activity site = open(home);
        // The inverter row works the same way: 2500 becomes "2.5000" MW, and 1200 for today
        // becomes MWh.
        assertTrue(shows(site, "2.5000"));
        assertTrue(texts(site).contains("Power (MW)"));
        assertTrue(texts(site).contains("Today (MWh)"));
    }

    @Test
    public void touchingTheDashboardChartOpensTheExplorerThatDrawsThePickedInverter() throws Exception {
        HomePageActivity home = ownerHome();
        assertTrue(waitFor(() -> rows(home) == 1));
        ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Activity site = open(home);
        View web = site.findViewById(R.id.mSelfWebView);
        // A down event and an up event at the same point, 10 ms apart, make one tap on the chart's
        // WebView, and the dashboard answers it by opening the chart explorer.
        web.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        web.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        Activity chart = open(site);
        assertEquals(MySiteInfoChartActivity.class, chart.getClass());
        assertTrue(waitFor(() -> chartJs(chart).contains("updateChartsData")));

        chart.findViewById(R.id.paramsRB).performClick();
        // The picker is started for a result, so the test builds the dialog activity from that
        // intent, makes its choices, and hands the result code and intent back to the explorer
        // with receiveResult.
        Intent pick = shadowOf(chart).getNextStartedActivityForResult().intent;
        Activity dialog = Robolectric.buildActivity(MySiteInfoChartSelectTypeDialog.class, pick).setup().get();
        assertTrue(showsPart(dialog, "INV2024000002"));
        click(dialog, "INV2024000002");
        click(dialog, "activePower");
        dialog.findViewById(R.id.sureTV).performClick();
        shadowOf(chart).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // The series label joins a number, the inverter serial and the parameter picked in the
        // dialog.
        assertTrue(waitFor(() -> chartJs(chart).contains("2:INV2024000002 activePower")));
        assertTrue(chartJs(chart), chartJs(chart).contains("1.09"));   // its stored active power (1.1 kW) at the peak hour
    }

    /** The JavaScript the dashboard or explorer last ran in its chart page, once the page has loaded. */
    private static String chartJs(Activity a) {
        // Robolectric's WebView loads no page, so once a URL has been loaded but no script has yet
        // run, the client's onPageFinished is called by hand, letting the activity send its chart
        // script.
        android.webkit.WebView web = a.findViewById(R.id.mSelfWebView);
        if (shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastEvaluatedJavascript() == null) {
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());   // the page loads
        }
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // An empty string stands for no script yet, so contains checks simply fail and waitFor
        // keeps polling.
        return js == null ? "" : js;
    }

    /** Clicks the view that shows this text (or its nearest clickable parent). */
    private static void click(Activity a, String text) throws InterruptedException {
        // Matching is by substring, so the first TextView in depth-first order that contains the
        // text is the one clicked.
        View v = find(a.getWindow().getDecorView(), text);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        // The walk goes up the parents until it finds a view with a click listener; when none has
        // one, the assertion fails and prints the visible texts.
        assertTrue(text + texts(a), v != null && v.performClick());
        // Idling runs whatever the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // This returns the first TextView in child order whose text contains the string, or null
        // when no view in the subtree matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void loginRoutesBySiteOwnerRoleASubAccountByItsParents() throws Exception {
        // Both new accounts are sub-accounts, and each is routed by its parent's role: END_USER
        // leads to the site-owner home, while CUSTOMER does not.
        addUser("helper@example.com", "SUB_ACCOUNT", "END_USER");
        addUser("crew@example.com", "SUB_ACCOUNT", "CUSTOMER");
        assertEquals(HomePageActivity.class, open(logIn("helper@example.com")).getClass());
        MainActivity crew = logIn("crew@example.com");
        // The installer-side login does not open a new screen; it finishes with result code 2002
        // and returns to the installer home that started it for a result.
        assertTrue(crew.isFinishing());   // back to the installer home, which asked for the login
        assertEquals(2002, shadowOf(crew).getResultCode());
    }

    private void addUser(String email, String role, String parentRole) {
        // Map.of gives an immutable map, so it is copied into a HashMap like the other store
        // records that tests later change with put; the user name is the part of the email before
        // '@', for example helper.
        cloud.store.users.add(new java.util.HashMap<>(java.util.Map.of("userId", email, "userName", email.substring(0, email.indexOf('@')),
                "email", email, "password", "fd237cc337fda1c9ba2a8b8fd2b79d2d", "role", role, "parentRole", parentRole)));   // Demo1234
    }

    /** From the program's home: its second tab asks to log in; the site owner's account opens the site-owner home. */
    static HomePageActivity ownerHome() throws Exception {
        // Logging in as the seeded owner must lead to the site-owner home, which open builds from
        // the intent the login screen starts.
        Activity home = open(logIn("owner@example.com"));
        assertEquals(HomePageActivity.class, home.getClass());
        return (HomePageActivity) home;
    }

    /** The login screen the home's second tab opens, after logging in there with password Demo1234. */
    static MainActivity logIn(String email) throws Exception {
        // A new installer home is built on each call; selecting tab 1 starts the login screen for
        // a result.
        InstallerMainActivity start = Robolectric.buildActivity(InstallerMainActivity.class).setup().get();
        ((TabLayout) start.findViewById(R.id.type_tab_layout)).getTabAt(1).select();
        Intent toLogin = shadowOf(start).getNextStartedActivityForResult().intent;
        // Robolectric records a start for result in both queues, so the plain copy is drained
        // here; otherwise a later open(login) would take this installer intent instead of the one
        // the login starts.
        shadowOf(start).getNextStartedActivity();   // the same start, in the plain list
        MainActivity login = Robolectric.buildActivity(MainActivity.class, toLogin).setup().get();
        // The stored token is cleared, so the wait below can only succeed on a token written by
        // this login.
        SPUtils.put(login, Constant.USER_TOKEN, "");
        ((EditText) login.findViewById(R.id.login_account_et)).setText(email);
        ((EditText) login.findViewById(R.id.login_pwd_et)).setText("Demo1234");
        login.findViewById(R.id.login_tv).performClick();
        // A non-empty token means the login reply has been handled; the activity that follows is
        // left queued for open.
        assertTrue(waitFor(() -> !((String) SPUtils.get(login, Constant.USER_TOKEN, "")).isEmpty()));
        return login;
    }

    static Activity open(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so the first one found is kept
        // in the array, and every later poll returns true without taking another intent.
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> next[0] != null || (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        return FirmwareTest.open(next[0]);
    }

    private static int rows(Activity a) {
        // Before the list has an adapter the count is -1, not 0, so a wait for an empty list
        // cannot pass before the list is set up.
        RecyclerView list = a.findViewById(R.id.recyclerView);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity a, int id) {
        // The unchecked cast lets the caller choose the view type with a type witness, as in
        // this.<TextView>view(...).
        return (T) a.findViewById(id);
    }

    static List<String> texts(Activity a) {
        // Texts come in depth-first order from the whole window, and views that are not visible
        // are skipped together with their children.
        return ProgramStart.visibleTexts(a.getWindow().getDecorView());
    }

    static boolean shows(Activity a, String text) throws InterruptedException {
        // shows needs one text to match exactly; showsPart accepts a text that merely contains the
        // part; both wait up to about 30 s.
        return waitFor(() -> texts(a).contains(text));
    }

    static boolean showsPart(Activity a, String part) throws InterruptedException {
        return waitFor(() -> texts(a).stream().anyMatch(t -> t.contains(part)));
    }

}
