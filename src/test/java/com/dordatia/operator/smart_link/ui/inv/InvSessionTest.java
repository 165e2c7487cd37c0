package com.dordatia.operator.smart_link.ui.inv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.Manifest;
import android.location.LocationManager;
import androidx.viewpager.widget.ViewPager;
import com.dordatia.BleRadio;
import com.dordatia.operator.smart_link.ui.fg.FgMainActivity;
import com.dordatia.operator.smart_link.ui.inv.init.InvInitActivity;
import com.dordatia.operator.ui.activity.InstallerMainActivity;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.smart_link.data.connector.WiFiConnector;
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource;
import com.dordatia.operator.smart_link.data.repository.DgRepository;
import com.dordatia.operator.smart_link.data.repository.LinkRepository;
import com.dordatia.operator.smart_link.ui.dg.DgMainActivity;
import com.dordatia.operator.db.dao.FirmwareInfo;
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest;
import com.dordatia.operator.smart_link.data.repository.LinKITRepository;
import com.dordatia.operator.smart_link.data.repository.inv_repository.DcInvRepository;
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository;
import com.dordatia.operator.smart_link.ui.DgConsoleTest;
import com.dordatia.operator.smart_link.ui.FgConsoleTest;
import com.dordatia.operator.smart_link.ui.fg.more.upgrade.FgStartUpgradeActivity;
import com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dc.DcInvFirmwareUpgradeActivityJ;
import com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.StartUpgradeActivity;
import com.dordatia.operator.smart_link.ui.inv.setting.firmware_upgrade.dg_link.select_firmware.InvDspFirmwareListFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.dordatia.operator.ui.activity.linkit.LinkitFirmwareTest;
import com.dordatia.operator.ui.fragment.linkit.LcdlessInverterTest;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import com.dordatia.stubs.device.RegisterMap;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.tabs.TabLayout;
import java.time.LocalDate;
import java.util.regex.Pattern;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The inverter session the DG console's inverter button opens, against the device stand-in over a DG link. */
@RunWith(RobolectricTestRunner.class)
public class InvSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private DeviceServer device;
    private BleRadio radio;
    private InvMainActivity inv;
    private ActivityController<DcInvFirmwareUpgradeActivityJ> directUpgrade;

    @Before
    public void start() throws Exception {
        cloud = ProgramStart.startCloud();
        ProgramStart.online(true);
        ProgramStart.follow(ProgramStart.launch(), 3000);   // the splash syncs the protocols from the cloud
    }

    @After
    public void stop() {
        if (directUpgrade != null) directUpgrade.destroy();   // the user leaves the direct-link upgrade: its command queue ends
        if (inv != null) inv.onBackPressed();   // the user leaves the session: it clears the protocol and the passwords
        LinkRepository repository = LinkRepository.Companion.getRepository();
        if (repository != null) repository.disconnect();
        if (radio != null) radio.stop();
        device.stop();
        cloud.stop();
    }

    /** The dongle (one protocol), logged in over its Wi-Fi hotspot. */
    private void dgLink(Gateway dongle) throws Exception {
        link(dongle, new DgRepository());
    }

    /** The device, logged in over its Wi-Fi hotspot by the given link. */
    private void link(Gateway gateway, LinkRepository repository) throws Exception {
        device = new DeviceServer(gateway);
        WiFiConnector connector = new WiFiConnector("127.0.0.1", device.start(0));
        HardwareDataSource.INSTANCE.setConnector(connector);
        assertTrue(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> connector.connect(c)));
        LinkRepository.Companion.setRepository(repository);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> repository.login(c));
    }

    static boolean until(long ms, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    static boolean shows(View root, String text) {
        return ProgramStart.visibleTexts(root).stream().anyMatch(t -> t.contains(text));
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        return controller(intent).setup().get();
    }

    /** The controller of the activity the intent names. */
    private static ActivityController<? extends Activity> controller(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent);
    }

    /** The storage site's dongle (protocol 19043360): the DG console's session. */
    InvMainActivity session() throws Exception {
        return session(Gateway.seeded("FG2024000002"));
    }

    /** The DG console (nothing reachable starts it: see the README), then its inverter button. */
    InvMainActivity session(Gateway dongle) throws Exception {
        dgLink(dongle);
        Intent intent = new Intent(app, DgMainActivity.class).putExtra("TITLE", device.gateway().bleName());
        DgMainActivity console = Robolectric.buildActivity(DgMainActivity.class, intent).setup().get();
        console.findViewById(R.id.invSettingBtn).performClick();
        assertTrue(until(5000, () -> shadowOf(app).peekNextStartedActivity() != null));
        return opened(shadowOf(app).getNextStartedActivity());
    }

    private InvMainActivity opened(Intent intent) throws Exception {
        inv = (InvMainActivity) open(intent);
        assertTrue(until(5000, () -> shows(inv.getWindow().getDecorView(), "Mode:")));
        return inv;
    }

    /**
     * From the home over BLE to the roof gateway (FG2024000001): Smart Link, scan, connect, the FlexGateway console,
     * its Modbus scan, the results, then the inverter with Modbus ID id.
     */
    private Activity fromScanResults(int id) throws Exception {
        radio = BleRadio.advertise(device.start(0), device.gateway());
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        InstallerMainActivity home = Robolectric.buildActivity(InstallerMainActivity.class).setup().get();
        GridView grid = (GridView) ((ViewPager) home.findViewById(R.id.view_pager)).getChildAt(0);
        grid.performItemClick(grid, 5, 5);   // Smart Link
        Activity check = open(shadowOf(home).getNextStartedActivity());
        shadowOf(check).clickMenuItem(R.id.next);
        Activity scan = open(shadowOf(check).getNextStartedActivity());
        RecyclerView bleList = scan.findViewById(R.id.bleListRv);
        assertTrue(until(3000, () -> bleList.getAdapter().getItemCount() > 0));
        bleList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity console = ProgramStart.follow(open(shadowOf(scan).getNextStartedActivity()), 3000);
        assertEquals(FgMainActivity.class, console.getClass());
        console.findViewById(R.id.scanModbusBtn).performClick();
        View result = console.findViewById(R.id.showResultBtn);
        assertTrue(until(10000, () -> result.getVisibility() == View.VISIBLE));
        result.performClick();
        Activity results = open(shadowOf(console).getNextStartedActivity());
        RecyclerView list = results.findViewById(R.id.recyclerview);
        assertTrue(until(2000, () -> list.getChildCount() > 0));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ProgramStart.visibleTexts(list.getChildAt(i)).contains(String.valueOf(id))) {
                list.getChildAt(i).performClick();
                Activity opened = open(shadowOf(results).getNextStartedActivity());
                if (opened instanceof InvMainActivity session) inv = session;
                return opened;
            }
        }
        throw new AssertionError("no inverter " + id + " in the scan results");
    }

    @Test
    public void pvInverterFromTheScanResultsShowsItsTables() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        InvMainActivity inv = (InvMainActivity) fromScanResults(1);
        View root = inv.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(root, "SN:0002024000001") && shows(root, "SUN-5K") && shows(root, "Mode:Grid-connected")));
        assertTrue(until(5000, () -> shows(root, "Output power") && shows(root, "2.1")));   // the summary (register 29)
        ((ViewPager2) inv.findViewById(R.id.invMainContentViewPager2)).setCurrentItem(1);   // the DC table
        assertTrue(until(5000, () -> shows(root, "540.0") && shows(root, "2.9")));
    }

    private static void type(String password) {
        EditText input = findEditText((ViewGroup) passwordView());
        input.setText(password);
    }

    /** The password field of the showing password dialog (a loading dialog of the session may have opened after it), or null. */
    private static View passwordView() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {   // the newest first
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.password_view) != null) return shown.get(i).findViewById(R.id.password_view);
        }
        return null;
    }

    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText e) return e;
            if (child instanceof ViewGroup g && findEditText(g) != null) return findEditText(g);
        }
        return null;
    }

    @Test
    public void sessionShowsTheInvertersIdentityAndState() throws Exception {
        InvMainActivity inv = session();
        View root = inv.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(root, "SN:0002024000001") && shows(root, "ESS-10K") && shows(root, "Mode:Run")));
        // the energy-storage PCS tab's first page: the daily summary of the device's registers
        assertTrue(until(5000, () -> shows(root, "Daily charge times") && shows(root, "Daily discharge times")));
        ((ViewPager2) inv.findViewById(R.id.invMainContentViewPager2)).setCurrentItem(2);   // the DC table
        assertTrue(until(5000, () -> shows(root, "512.0") && shows(root, "19.5")));
    }

    @Test
    public void moreAsksThePasswordThenWritesTheChoice() throws Exception {
        InvMainActivity inv = session();
        refuseAWrongPassword(inv, R.id.invMainMoreMenu);
        ListView list = more(inv).getListView();
        assertEquals(0, list.getCheckedItemPosition());   // Grid-tied, as the device holds it
        pick(2);
        String saved = inv.getString(R.string.set_successfully);
        assertTrue(until(3000, () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), saved)));
        assertEquals(2, device.gateway().slave(1).read(3, 9984, 1)[0]);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(inv).clickMenuItem(R.id.refreshMenu);   // reads the device again
        assertTrue(until(3000, () -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(2, more(inv).getListView().getCheckedItemPosition());
    }

    @Test
    public void settingsAskThePasswordThenReadAndWriteARegisterGroup() throws Exception {
        InvMainActivity inv = session();
        refuseAWrongPassword(inv, R.id.invMainSettingMenu);
        assertNull(shadowOf(app).peekNextStartedActivity());
        inv.findViewById(R.id.invMainSettingMenu).performClick();
        type("1234");
        assertTrue(until(2000, () -> shadowOf(app).peekNextStartedActivity() != null));
        Activity settings = open(shadowOf(app).getNextStartedActivity());
        settings.findViewById(R.id.rwRegisterTv).performClick();
        Activity groups = open(shadowOf(settings).getNextStartedActivity());
        assertTrue(click(groups.findViewById(R.id.recyclerView), "Inverter"));
        Activity rw = open(shadowOf(groups).getNextStartedActivity());
        View root = rw.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(root, "Grid-tied")));   // the group read
        RecyclerView list = rw.findViewById(R.id.recyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(until(2000, () -> shows(root, "Installer password") && shows(root, "1234")));
        edit(rw, "Installer password", "12345");   // outside the register's range: the code's message
        String illegal = rw.getString(R.string.illegal_character);
        assertTrue(until(3000, () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), illegal)));
        assertEquals(1234, device.gateway().slave(1).read(3, 11016, 1)[0]);
        ShadowDialog.getLatestDialog().dismiss();
        edit(rw, "Installer password", "4321");
        assertTrue(until(3000, () -> shows(root, "4321")));   // read back after the write (the row)
        assertEquals(4321, device.gateway().slave(1).read(3, 11016, 1)[0]);
    }

    @Test
    public void chartAndEventPagesShowTheDevicesRecords() throws Exception {
        InvMainActivity inv = session();
        inv.findViewById(R.id.invMainChartMenu).performClick();
        Activity chart = open(shadowOf(inv).getNextStartedActivity());   // the energy-storage chart: its totals
        View chartRoot = chart.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(chartRoot, "1520.0") && shows(chartRoot, "760.0")));
        inv.findViewById(R.id.invMainEventMenu).performClick();
        Activity events = open(shadowOf(inv).getNextStartedActivity());
        View root = events.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(root, "Fan fault")));   // the PCS word's bit 1
        assertTrue(shows(root, "SN:0002024000001"));
        ((ViewPager2) events.findViewById(R.id.eventContentViewPager2)).setCurrentItem(1);   // history
        assertTrue(until(5000, () -> shows(root, "DC over-voltage")));   // the record's PCS alarm 0
        ((TabLayout) events.findViewById(R.id.tabLayout)).getTabAt(1).select();   // running status
        assertTrue(until(5000, () -> shows(root, "RS485")));   // the run record: the bank's on/off written over RS485
    }

    @Test
    public void pvChartSwitchesBetweenTheDaysMonthsAndYearsRecords() throws Exception {
        InvMainActivity inv = session(Gateway.seeded().only(1));   // the roof site's PV inverter on a dongle of its own
        inv.findViewById(R.id.invMainChartMenu).performClick();
        Activity chart = openChart(shadowOf(inv).getNextStartedActivity());
        RegisterMap pv = device.gateway().slave(1);
        LocalDate today = LocalDate.now();
        // day: output power (29) an hour of daylight; month: today's yield (24) a day; year: a point a month
        String[] value = {tenth(pv, 29), tenth(pv, 24), ""};
        int[] points = {11, today.getDayOfMonth(), today.getMonthValue()};
        TabLayout tabs = chart.findViewById(R.id.tabLayout);
        for (int page = 0; page < 3; page++) {
            tabs.getTabAt(page).select();
            String options = optionsHandedTo(chart, page);
            assertEquals(options, points[page], Pattern.compile("\\[\\d{12,}," + Pattern.quote(value[page])).matcher(options).results().count());
        }
        View root = chart.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(root, "2.1") && shows(root, "8.1") && shows(root, "990.0")));   // the totals 29, 24, 22
    }

    @Test
    public void pvEventsShowTheAlarmAndRunStatusHistory() throws Exception {
        InvMainActivity inv = session(Gateway.seeded().only(1));
        inv.findViewById(R.id.invMainEventMenu).performClick();
        Activity events = open(shadowOf(inv).getNextStartedActivity());
        View root = events.getWindow().getDecorView();
        assertTrue(until(10000, () -> shows(root, "SN:0002024000001")));
        assertTrue(until(10000, () -> shows(root, "Grid over voltage")));   // current alarms: the one not recovered
        events.findViewById(R.id.switchBtn).performClick();   // the menu: History
        assertTrue(click(events.findViewById(R.id.eventMenuRv), events.getString(R.string.sl_history)));
        assertTrue(until(10000, () -> shows(root, "Grid over voltage - Occur")));   // the record: group 0, alarm 0
        ((TabLayout) events.findViewById(R.id.tabLayout)).getTabAt(1).select();   // running status
        assertTrue(until(10000, () -> ProgramStart.visibleTexts(root).contains("Running")));   // mode 1 (grid-connected) now
    }

    /** The register's value x0.1, as the app computes it. */
    private static String tenth(RegisterMap inverter, int address) throws Exception {
        return String.valueOf(inverter.read(3, address, 1)[0] * 0.1);
    }

    /**
     * Opens the chart activity; each chart page reports its page loaded as soon as its view is made, before it
     * reads its records, as the local page does on a device (the bridge holds earlier calls until then).
     */
    private static Activity openChart(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = controller(intent).create();
        ((FragmentActivity) controller.get()).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                        WebView web = v.findViewById(R.id.chartWebView);
                        if (web != null) shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
                    }
                }, true);
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** The chart options the chart page got. */
    private static String optionsHandedTo(Activity chart, int page) throws InterruptedException {
        Fragment charts = ((FragmentActivity) chart).getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        String[] js = {null};
        assertTrue(until(15000, () -> {
            Fragment f = charts.getChildFragmentManager().findFragmentByTag("f" + page);
            WebView web = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.chartWebView);
            js[0] = web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
            return js[0] != null && js[0].contains("updateOptions");
        }));
        return js[0];
    }

    /** The bottom bar's item asks the password: a wrong one gets the code's message. */
    private static void refuseAWrongPassword(InvMainActivity inv, int menuItem) throws InterruptedException {
        inv.findViewById(menuItem).performClick();
        type("0000");
        String refused = inv.getString(R.string.lcd_password_incorrent);
        assertTrue(until(2000, () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused)));
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Picks item in the shown single-choice dialog and confirms. */
    private static void pick(int item) {
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choose.getListView()).performItemClick(item);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the row of the register list, types value in the edit dialog and confirms. */
    private static void edit(Activity rw, String row, String value) throws InterruptedException {
        assertTrue(click(rw.findViewById(R.id.recyclerView), row));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.contentET)).setText(value);
        edit.findViewById(R.id.sureTV).performClick();
    }

    /** Clicks the list row that shows text, scrolled into view. */
    private static boolean click(RecyclerView list, String text) throws InterruptedException {
        until(5000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && shows(row.itemView, text)) {
                row.itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** The bottom bar's "more" with the installer password the device holds (register 11016): the choice dialog. */
    private static AlertDialog more(InvMainActivity inv) throws InterruptedException {
        inv.findViewById(R.id.invMainMoreMenu).performClick();
        type("1234");
        assertTrue(until(2000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The settings of the PV inverter (its protocol offers the parameters), behind the installer password. */
    private Activity pvSettings(int id) throws Exception {
        fromScanResults(id);
        assertTrue(until(5000, () -> shows(inv.getWindow().getDecorView(), "Mode:")));   // loaded: its answer no longer closes a dialog
        return settings();
    }

    /** The session's settings, behind the installer password. */
    private Activity settings() throws Exception {
        inv.findViewById(R.id.invMainSettingMenu).performClick();
        assertTrue(until(8000, () -> passwordView() != null));
        type("1234");
        assertTrue(until(2000, () -> shadowOf(app).peekNextStartedActivity() != null));
        return open(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pvParametersAndRs485AreWrittenAndReadBack() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        Activity settings = pvSettings(1);
        settings.findViewById(R.id.invParamTv).performClick();
        Activity params = open(shadowOf(settings).getNextStartedActivity());
        View root = params.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(root, "Independent") && shows(root, "VDE-AR-N 4105") && shows(root, "1 / 2")));
        // a choice: the PV connection
        assertTrue(click(params.findViewById(R.id.recyclerView), "PV connection"));
        pick(1);
        assertTrue(until(5000, () -> shows(root, "Parallel")));
        assertEquals(0xA5A5, device.gateway().slave(1).read(3, 10510, 1)[0]);
        // the clock (type 9): year, month/day, hour/minute, second, each a binary number
        assertTrue(click(params.findViewById(R.id.recyclerView), "Inverter clock"));
        DgConsoleTest.pickTime(2027, 3, 5, 6, 7, 8);
        assertTrue(until(5000, () -> shows(root, "2027-3-5 6:7:8")));
        assertArrayEquals(new int[]{2027, 0x0305, 0x0607, 0x0800}, device.gateway().slave(1).read(3, 11010, 4));
        // a number: the installer password takes four digits (else the code's message)
        assertTrue(click(params.findViewById(R.id.recyclerView), "Installer password"));
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText((ViewGroup) password.getWindow().getDecorView()).setText("12");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String illegal = params.getString(R.string.illegal_character);
        assertTrue(until(2000, () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), illegal)));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(click(params.findViewById(R.id.recyclerView), "Installer password"));
        password = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText((ViewGroup) password.getWindow().getDecorView()).setText("4321");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String saved = params.getString(R.string.set_successfully);
        assertTrue(until(5000, () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), saved)));
        assertEquals(4321, device.gateway().slave(1).read(3, 11016, 1)[0]);
        ShadowDialog.getLatestDialog().dismiss();
        // RS485: the Modbus address, out of the device's range (refused) then in it, and the rate
        assertTrue(click(params.findViewById(R.id.recyclerView), "Rs485"));
        Activity rs485 = open(shadowOf(params).getNextStartedActivity());
        View rsRoot = rs485.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(rsRoot, "RS485 baud rate") && shows(rsRoot, "2")));
        edit(rs485, "RS485 address", "300");
        String failed = rs485.getString(R.string.http_fail_text);
        assertTrue(until(3000, () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed)));
        assertEquals(1, device.gateway().slave(1).read(3, 11014, 1)[0]);
        ShadowDialog.getLatestDialog().dismiss();
        edit(rs485, "RS485 address", "7");
        assertTrue(until(3000, () -> shows(rsRoot, "7")));
        assertEquals(7, device.gateway().slave(1).read(3, 11014, 1)[0]);
        ShadowDialog.getLatestDialog().dismiss();
        edit(rs485, "RS485 baud rate", "3");
        assertTrue(until(3000, () -> shows(rsRoot, "3")));
        assertEquals(3, device.gateway().slave(1).read(3, 11015, 1)[0]);
    }

    @Test
    public void anUninitialisedInverterGetsItsInitialSettings() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        device.gateway().slave(2).write(10508, new int[]{0});   // no grid code yet
        Activity session = fromScanResults(2);
        String prompt = session.getString(R.string.nolcd_not_initialized);
        assertTrue(until(5000, () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), prompt)));
        // nothing starts InvInitActivity: its registered activity, over the same link
        Activity init = open(new Intent(app, InvInitActivity.class));
        View root = init.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(root, "With N line") && shows(root, "2 / 2")));   // RS485: its Modbus ID
        RecyclerView list = init.findViewById(R.id.recycler_view);
        assertTrue(click(list, "Grid code"));
        assertTrue(until(3000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        pick(1);   // EN 50549, from the synced grid rules
        assertTrue(until(5000, () -> shows(root, "EN 50549")));
        assertEquals(2, device.gateway().slave(2).read(3, 10508, 1)[0]);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(click(list, "N line"));
        pick(1);
        assertTrue(until(5000, () -> shows(root, "Without N line")));
        assertEquals(0xA5A5, device.gateway().slave(2).read(3, 10509, 1)[0]);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(click(list, "Inverter clock"));
        DgConsoleTest.pickTime(2028, 12, 31, 23, 59, 58);
        assertTrue(until(5000, () -> shows(root, "2028-12-31 23:59:58")));
        assertArrayEquals(new int[]{2028, 0x0C1F, 0x173B, 0x3A00}, device.gateway().slave(2).read(3, 11010, 4));
        init.findViewById(R.id.tv_next).performClick();   // every row holds a value
        assertTrue(init.isFinishing());
    }

    /** The settings' firmware upgrade: the inverter's model and versions, the downloaded files of that model; its DSP page. */
    private static Activity dspFirmware(Activity settings) throws Exception {
        settings.findViewById(R.id.firmwareUpgradeTv).performClick();
        Activity list = open(shadowOf(settings).getNextStartedActivity());
        ((ViewPager2) list.findViewById(R.id.firmwareListViewPager2)).setCurrentItem(1);
        return list;
    }

    /** The DSP file V3.0.1 picked (its row tapped) on the list, whose DSP version reads dsp; the upgrade screen started. */
    private static Activity upgradeTo301(Activity list, String dsp) throws Exception {
        View root = list.getWindow().getDecorView();
        boolean listed = until(5000, () -> shows(root, "SUN-5K") && shows(root, dsp)
                && dspPage(list) != null && shows(dspPage(list), "Version:V3.0.1"));
        assertTrue(ProgramStart.visibleTexts(root).toString(), listed);
        View row = FgConsoleTest.textIn(dspPage(list), "Version:V3.0.1");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        list.findViewById(R.id.start_upgrade_tv).performClick();
        return open(shadowOf(list).getNextStartedActivity());
    }

    private static View dspPage(Activity list) {
        return ((FragmentActivity) list).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InvDspFirmwareListFragment).map(Fragment::getView).findFirst().orElse(null);
    }

    private static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), text);
    }

    /** The PV inverter on a dongle of its own: its DSP over DG 0x40-0x42. */
    @Test
    public void dgLinkUpgradesTheInvertersDspWhichThenRunsTheNewVersion() throws Exception {
        FirmwareTest.downloaded("SUN-5K", "DSP", "V3.0.1", "0101");
        session(Gateway.seeded().only(1));
        Activity settings = settings();
        Activity upgrade = upgradeTo301(dspFirmware(settings), "02.03");
        assertTrue(upgrade instanceof StartUpgradeActivity);
        String done = upgrade.getString(R.string.common_firmware_upgrade_success);
        assertTrue(until(40000, () -> dialogShows(done)));
        assertEquals(0x0301, device.gateway().slave(1).read(3, 10497, 1)[0]);
        Activity again = dspFirmware(settings);
        assertTrue(until(5000, () -> shows(again.getWindow().getDecorView(), "03.01")));   // read from the inverter again
    }

    /** The PV inverter from the FlexGateway's scan results: its DSP by the gateway's "ug InvDSP" over FG text. */
    @Test
    public void flexGatewayLinkUpgradesTheInvertersDspWhichThenRunsTheNewVersion() throws Exception {
        FirmwareTest.downloaded("SUN-5K", "DSP", "V3.0.1", "0002");
        device = new DeviceServer(Gateway.seeded());
        Activity settings = pvSettings(1);
        Activity upgrade = upgradeTo301(dspFirmware(settings), "02.03");
        assertTrue(upgrade instanceof FgStartUpgradeActivity);
        assertTrue(until(40000, () -> dialogShows("All device upgrade finished")));
        assertEquals(0x0301, device.gateway().slave(1).read(3, 10497, 1)[0]);
        Activity again = dspFirmware(settings);
        assertTrue(until(5000, () -> shows(again.getWindow().getDecorView(), "03.01")));
    }

    /**
     * A direct (LinKIT) link: the connect screen's LinKIT route is unreachable (its device-name prefixes are hidden), so
     * the test links as it would (DcInvRepository on device 200) and opens the session it hands over to; the settings'
     * upgrade hosts the screenless choice, which flashes the DSP through the inverter's bootloader.
     */
    @Test
    public void directLinkFlashesTheInvertersDspWhichThenRunsTheNewVersion() throws Exception {
        LinkitFirmwareTest.downloaded("SUN-5K", "DSP", "sun5k_dsp_v3.1.bin", "V3.01", "SUN", "030100", 300);
        link(Gateway.seeded(), new LinKITRepository());
        InvRepository.Companion.setRepository(new DcInvRepository(200));
        opened(new Intent(app, InvMainActivity.class));
        Activity settings = settings();
        settings.findViewById(R.id.firmwareUpgradeTv).performClick();
        directUpgrade = Robolectric.buildActivity(DcInvFirmwareUpgradeActivityJ.class, shadowOf(settings).getNextStartedActivity()).setup();
        Activity choice = directUpgrade.get();
        View root = choice.getWindow().getDecorView();
        assertTrue(until(8000, () -> shows(root, "01.05")));   // the DSP version the inverter runs
        assertTrue(until(3000, () -> shows(root, "02.03")));   // its LCD version (10497)
        View dsp = LcdlessInverterTest.findText(root, "DSP");
        while (!dsp.hasOnClickListeners()) dsp = (View) dsp.getParent();
        dsp.performClick();
        boolean listed = until(8000, () -> fileAt(root, "V3.01") >= 0);
        assertTrue(ProgramStart.visibleTexts(root).toString(), listed);
        ListView files = LcdlessInverterTest.find(root, ListView.class);
        int file = fileAt(root, "V3.01");
        files.setSelection(file);   // scrolled to its row
        assertTrue(until(3000, () -> files.getChildAt(file - files.getFirstVisiblePosition()) != null));
        files.performItemClick(files.getChildAt(file - files.getFirstVisiblePosition()), file, 0);
        choice.findViewById(R.id.start_upgrade_tv).performClick();
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ProgramStart.visibleTexts(confirm).toString(), confirm.findViewById(R.id.linkitDialogOkTv) != null);
        confirm.findViewById(R.id.linkitDialogOkTv).performClick();
        String done = choice.getString(R.string.common_firmware_upgrade_success);
        assertTrue(until(20000, () -> dialogShows(done)));
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogLeftButton).performClick();
        boolean flashed = until(15000, () -> shows(root, "03.01"));
        assertTrue(ProgramStart.visibleTexts(root).toString(), flashed);   // back on the choice, read from the restarted inverter
        assertEquals(0x0301, device.gateway().slave(1).read(4, 2564, 1)[0]);
    }

    @Test
    public void directLinkChoiceStillSendsTheReadsQueuedBehindOneThatGotNoAnswer() throws Exception {
        link(Gateway.seeded(), new LinKITRepository());
        InvRepository.Companion.setRepository(new DcInvRepository(200));
        opened(new Intent(app, InvMainActivity.class));
        Activity settings = settings();
        settings.findViewById(R.id.firmwareUpgradeTv).performClick();
        device.stop();   // the inverter answers no more as the upgrade opens
        List<byte[]> failed = new java.util.concurrent.CopyOnWriteArrayList<>();
        directUpgrade = Robolectric.buildActivity(DcInvFirmwareUpgradeActivityJ.class, shadowOf(settings).getNextStartedActivity()).create();
        directUpgrade.get().addReceiveListener(new TcpReceiveInterface() {
            @Override
            public void receiveModbus(byte[] sent, byte[] received) {
            }

            @Override
            public void receiveAgent(byte[] sent, byte[] received) {
            }

            @Override
            public void commandTimeOut(byte[] sent, String error) {
                failed.add(sent);
            }
        });
        directUpgrade.start().postCreate(null).resume().visible();
        // the page pops each of the model and version reads it is told got no answer; the next one still goes out (and fails too)
        assertTrue(until(20000, () -> failed.stream().anyMatch(c -> Arrays.equals(c, ModbusProtocol.getLcdVersion()))));
        for (byte[] read : new byte[][]{ModbusProtocol.getBasicInfo(), ModbusProtocol.getDspVer()}) {
            assertTrue(failed.stream().anyMatch(c -> Arrays.equals(c, read)));
        }
    }

    /** The position of the file of this version in the shown DSP list, or -1. */
    private static int fileAt(View root, String version) {
        ListView files = LcdlessInverterTest.find(root, ListView.class);
        for (int i = 0; files != null && i < files.getAdapter().getCount(); i++) {
            if (version.equals(((FirmwareInfo) files.getAdapter().getItem(i)).getFirmwareVersion())) return i;
        }
        return -1;
    }
}
