/*
 * Robolectric tests that drive the app's gateway screens against a simulated device server, which
 * a fake BLE radio advertises. Each test gets a freshly seeded gateway in the before step. The
 * after step closes the shared repository's link, then stops the radio, then stops the server. The
 * gatewayPage helpers walk the home grid, then the scan list, then the gateway page, and wait
 * until the status names the gateway's serial. The tests then work through the inverter settings,
 * the network pages, the older BleMainActivity screen and the DG25 upgrade. They check both the
 * text on screen and, through holding(), the register values the simulated inverter ends up with.
 */
package com.dordatia.operator.mvp.dongle_gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest.dialogShows;
import static com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest.open;
import static com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest.shows;
import static com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dordatia.BleRadio;
import com.dordatia.ProgramStart;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.operator.R;
import com.dordatia.operator.adapter.RegisterViewPagerAdapter;
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository;
import com.dordatia.operator.db.dao.FirmwareInfo;
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.DongleGatewayInverterSettingFragment;
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.DongleGwInvInitialSettingFragment;
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.DongleGwInvOtherSettingFragment;
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.DongleGwInvReadWriteRegisterFragment;
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade.DgFirmwareUpgradeActivity;
import com.dordatia.operator.mvp.dongle_gateway.network.setting.CellularSettingFragment;
import com.dordatia.operator.ui.activity.ble.BleMainActivity;
import com.dordatia.operator.ui.fragment.ble.ConfigRouteFragment;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.activity.InstallerMainActivity;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The dongle gateway over BLE on the older path, from the home's "Wi-Fi gateway" entry. */
@RunWith(RobolectricTestRunner.class)
public class DongleGatewayTest {
    /**
     * Rebuilt before every test, so register writes and network switches made by one test never
     * carry into the next.
     */
    private DeviceServer device;
    /**
     * Advertises the running server; aDeviceOutOfRangeDropsTheLink calls cut() on it to break the
     * link in mid-session.
     */
    private BleRadio radio;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startDevice() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        // The value start(0) returns goes to advertise, so the radio announces this server and its
        // gateway's identity.
        radio = BleRadio.advertise(device.start(0), device.gateway());
        // Turns location on and grants both location permissions before any screen opens, because
        // BLE scanning on Android depends on location access.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopDevice() {
        // Runs while the radio and server are still up; the repository is a singleton, so a link
        // left open would reach into the next test.
        DongleGatewayBleRepository.INSTANCE.disconnect(device.gateway().mac());
        radio.stop();
        device.stop();
    }

    /**
     * Gives an empty string while the status view does not exist yet, so polling conditions can
     * call contains() without a null check.
     */
    private static String status(Activity gateway) {
        TextView text = gateway.findViewById(R.id.statusTv);
        return text == null ? "" : text.getText().toString();
    }

    /** Home → "Wi-Fi gateway" → the BLE list → a tap on the stand-in → the gateway's page once it shows the status. */
    private Activity gatewayPage() throws Exception {
        // Builds a fresh home screen with nobody logged in; the inverter-settings test passes in
        // the home it reached through a full launch instead.
        return gatewayPage(Robolectric.buildActivity(InstallerMainActivity.class).setup().get());
    }

    private Activity gatewayPage(Activity home) throws Exception {
        // Child 0 of the home pager is the first tab's grid, and position 1 is the "Wi-Fi gateway"
        // entry.
        GridView grid = (GridView) ((ViewPager) home.findViewById(R.id.view_pager)).getChildAt(0);
        grid.performItemClick(grid, 1, 1);
        // Robolectric only records the intent the grid started, so open() builds that activity
        // from it.
        Activity list = open(shadowOf(home).getNextStartedActivity());
        RecyclerView devices = list.findViewById(R.id.blelist_recylerview);
        // The holder at position 0 stays null until the scan has listed the advertised name, so
        // the test waits for it before tapping.
        until(3000, () -> shows(list, device.gateway().bleName()));
        // Relies on the simulated gateway being the only advertised device, which puts it in the
        // first row.
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity gateway = open(shadowOf(list).getNextStartedActivity());
        // Seeing the serial in the status means the link is up and the first status read has
        // finished, which later steps depend on.
        until(5000, () -> status(gateway).contains("sn : FG2024000001"));
        return gateway;
    }

    /** The register list of a tab of the inverter settings (DongleGwInvOverview/Initial/OtherSettingFragment). */
    private static View tab(Activity gateway, Class<?> type) {
        // Looks through the top-level fragments for the inverter-settings host, then through its
        // children for the requested tab, and returns that tab's root view; this is null until
        // ViewPager2 has created the tab, which is why callers poll it.
        for (Fragment f : ((FragmentActivity) gateway).getSupportFragmentManager().getFragments())
            if (f instanceof DongleGatewayInverterSettingFragment)
                for (Fragment t : f.getChildFragmentManager().getFragments()) if (type.isInstance(t)) return t.getView();
        return null;
    }

    /** Taps the rows of a list whose text view (by id) shows this text. */
    private static void clickRow(RecyclerView list, int textId, String text) {
        // Clicks every row that matches, not only the first one. Every position must be bound,
        // because findViewHolderForAdapterPosition gives null for a row that is not laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView name = row.findViewById(textId);
            if (name != null && text.equals(name.getText().toString())) row.performClick();
        }
    }

    /** A holding register (the power limit 4100, ...) as the dongle's inverter now holds it. */
    private int holding(int address) {
        try {
            // Reads one register with Modbus function 3 from unit 1 of the simulated gateway;
            // after the power-limit edit, holding(4100) returns 80.
            return device.gateway().slave(1).read(3, address, 1)[0];
        } catch (com.dordatia.stubs.device.RegisterMap.ModbusException e) {
            // Turns the checked exception into an AssertionError, so holding() can be called
            // inside the BooleanSupplier lambdas passed to until(), which cannot throw checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void inverterSettingsThroughTheDongleReadAndWriteItsRegisters() throws Exception {
        // The launch syncs the protocols from this cloud, and the inverter screens need them; the
        // finally block stops it even when an assertion fails.
        CloudServer cloud = ProgramStart.startCloud();
        try {
            ProgramStart.online(true);
            Activity gateway = gatewayPage(ProgramStart.follow(ProgramStart.launch(), 2000));   // the start synced the protocols
            gateway.findViewById(R.id.invSettingBtn).performClick();
            until(8000, () -> shows(gateway, "990.0"));   // overview: the inverter's total energy (register 22)
            // The message is the list of visible texts, so a failure shows what the screen held at
            // that moment.
            assertTrue(ProgramStart.visibleTexts(gateway.getWindow().getDecorView()).toString(), shows(gateway, "990.0"));

            ((ViewPager2) gateway.findViewById(R.id.dongleGatewayInverterSettingViewPager)).setCurrentItem(1, false);   // initial
            // The Initial tab is created lazily, so the condition waits both for its fragment and
            // for the value it reads.
            until(5000, () -> tab(gateway, DongleGwInvInitialSettingFragment.class) != null && shows(gateway, "100"));
            assertTrue(shows(gateway, "100"));   // the power limit the inverter holds
            ExpandableListView list = tab(gateway, DongleGwInvInitialSettingFragment.class).findViewById(R.id.expand_list_view);
            // Child 1 and position 1 are the first register row under the expanded group header.
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));   // "Active power limit"
            Dialog edit = ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.contentET)).setText("150");
            edit.findViewById(R.id.sureTV).performClick();
            assertTrue(dialogShows(gateway.getString(R.string.string_please_input_correct_number)));
            // Dismisses only the error dialog; the edit dialog stays reachable through the saved
            // reference and is reused for the valid value.
            ShadowDialog.getLatestDialog().dismiss();
            ((EditText) edit.findViewById(R.id.contentET)).setText("80");
            edit.findViewById(R.id.sureTV).performClick();
            // Waits until the write has reached the inverter and the screen has read it back;
            // either one alone could pass before the other.
            until(5000, () -> holding(4100) == 80 && shows(gateway, "80"));
            assertEquals(80, holding(4100));
            assertTrue(shows(gateway, "80"));   // read back from the inverter

            ((ViewPager2) gateway.findViewById(R.id.dongleGatewayInverterSettingViewPager)).setCurrentItem(2, false);   // other: the setting groups
            until(5000, () -> shows(gateway, "Grid limits"));
            RecyclerView groups = tab(gateway, DongleGwInvOtherSettingFragment.class).findViewById(R.id.recyclerView);
            clickRow(groups, R.id.nameTV, "Grid limits");
            until(8000, () -> shows(gateway, "253.0 V"));   // the group's registers read from the inverter
            assertTrue(ProgramStart.visibleTexts(gateway.getWindow().getDecorView()).toString(), shows(gateway, "253.0 V"));
            RecyclerView registers = null;
            // The register page is a top-level fragment, not a child of the settings host; if
            // several match, the loop keeps the last one.
            for (Fragment f : ((FragmentActivity) gateway).getSupportFragmentManager().getFragments())
                if (f instanceof DongleGwInvReadWriteRegisterFragment) registers = f.getView().findViewById(R.id.rv_list);
            clickRow(registers, R.id.tv_key, "Grid voltage upper limit");
            Dialog range = ShadowDialog.getLatestDialog();   // a register with a value range (230.0 to 276.0 V)
            ((EditText) range.findViewById(R.id.contentET)).setText("300");
            range.findViewById(R.id.sureTV).performClick();
            assertTrue(dialogShows(gateway.getString(R.string.string_please_input_correct_number)));
            ShadowDialog.getLatestDialog().dismiss();
            ((EditText) range.findViewById(R.id.contentET)).setText("240");
            range.findViewById(R.id.sureTV).performClick();
            until(5000, () -> shows(gateway, "240.0 V"));
            // The register stores tenths of a volt: 240 entered becomes 2400 in the register, and
            // 2400 × 0.1 is shown as "240.0 V".
            assertEquals(2400, holding(4102));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void aDeviceOutOfRangeDropsTheLink() throws Exception {
        Activity gateway = gatewayPage();
        // Cutting the radio simulates the device going out of range without telling the app.
        radio.cut();
        String lost = gateway.getString(R.string.ble_disconnect);
        until(5000, () -> dialogShows(lost));
        assertTrue(dialogShows(lost));
    }

    @Test
    public void networkPagesShowTheModulesTheSwitchRebootsIntoCellularAndTheApnIsSaved() throws Exception {
        Activity gateway = gatewayPage();
        // netu 1 is the status value while Wi-Fi is the network in use; after the switch it
        // becomes netu 2.
        assertTrue(status(gateway).contains("netu : 1"));
        gateway.findViewById(R.id.networkSettingBtn).performClick();
        // Runs the fragment transaction the click posted, so the network page's views exist before
        // they are used.
        shadowOf(Looper.getMainLooper()).idle();
        // Wi-Fi is in use: its module info; the page reads the status again ("rt" differs in each answer)
        String read = status(gateway);
        gateway.findViewById(R.id.moreBtn).performClick();
        until(5000, () -> shows(gateway, device.gateway().mac()) && !status(gateway).equals(read));
        assertTrue(shows(gateway, device.gateway().mac()));
        gateway.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Picks cellular and saves. Because a switch restarts the gateway, the app asks for
        // confirmation, and the right button accepts.
        gateway.findViewById(R.id.cellularRL).performClick();
        gateway.findViewById(R.id.saveTV).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(dialogShows(gateway.getString(R.string.dg_switch_network_need_restart_prompt)));
        prompt.findViewById(R.id.cupertinoDialogRightButton).performClick();
        until(5000, () -> dialogShows(gateway.getString(R.string.dg_restarting)));
        // Closes the network page after the restart notice, so the refresh button on the gateway
        // page can be reached.
        gateway.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        gateway.findViewById(R.id.refreshBtn).performClick();
        // Only a status read after the gateway restarts can report cellular, so the refresh is
        // polled until it does.
        until(5000, () -> status(gateway).contains("netu : 2"));
        assertTrue(status(gateway).contains("netu : 2"));

        gateway.findViewById(R.id.networkSettingBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new snapshot for the same reason as before: the module page's status read must land
        // before the APN page is opened.
        String switched = status(gateway);
        gateway.findViewById(R.id.moreBtn).performClick();   // cellular in use: its module info
        // its own read of the status replaces the one the APN page edits: wait for it
        until(5000, () -> shows(gateway, "EC25EFAR06A08M4G") && !status(gateway).equals(switched));
        assertTrue(shows(gateway, "EC25EFAR06A08M4G"));
        gateway.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        gateway.findViewById(R.id.cellularHandleTV).performClick();   // "Current": the APN settings
        shadowOf(Looper.getMainLooper()).idle();
        CellularSettingFragment apn = null;
        for (Fragment f : ((FragmentActivity) gateway).getSupportFragmentManager().getFragments())
            if (f instanceof CellularSettingFragment) apn = (CellularSettingFragment) f;
        RecyclerView rows = apn.getView().findViewById(R.id.cellularList);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();   // auto → custom APN
        shadowOf(Looper.getMainLooper()).idle();
        ((MyToolBar) apn.getView().findViewById(R.id.toolbar)).getTvRightIcon().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        String saved = gateway.getString(R.string.config_route_hint_save);
        until(5000, () -> dialogShows(saved));
        assertTrue(dialogShows(saved));
        gateway.onBackPressed();
        // Two back presses, the first for the APN page and the second for the network settings
        // page.
        gateway.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        until(3000, () -> gateway.findViewById(R.id.cellularList) == null);   // back on the gateway's page
        gateway.findViewById(R.id.refreshBtn).performClick();
        // autoApn 0 means the custom APN chosen above is now in force; the longer wait allows for
        // the save and a full status read.
        until(10000, () -> status(gateway).contains("autoApn : 0"));
        assertTrue(status(gateway), status(gateway).contains("autoApn : 0"));
    }

    /** BleMainActivity from its registered activity (nothing starts it), once its Wi-Fi home shows the gateway online. */
    private BleMainActivity olderGatewayScreen() throws Exception {
        // The screen reads the gateway's MAC and BLE name from these extras; they are the only
        // input it gets.
        Intent intent = new Intent(app, BleMainActivity.class)
                .putExtra("ble_device", device.gateway().mac()).putExtra("name", device.gateway().bleName());
        BleMainActivity ble = Robolectric.buildActivity(BleMainActivity.class, intent).setup().get();
        String online = ble.getString(R.string.common_online);
        until(8000, () -> {   // the code opens the Wi-Fi home a second after the login
            // Moves the main looper's clock forward by 100 ms on each poll. Plain idle() in
            // until() runs only tasks that are already due, so the delayed opening of the Wi-Fi
            // home would otherwise never run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return shows(ble, online);
        });
        assertTrue(com.dordatia.ProgramStart.visibleTexts(ble.getWindow().getDecorView()).toString(), shows(ble, online));
        return ble;
    }

    @Test
    public void olderBleGatewayScreenConnectsAndShowsTheGatewayOnline() throws Exception {
        BleMainActivity ble = olderGatewayScreen();

        // The quick check reads the gateway's identity over the link, so the serial appearing
        // proves the link carries requests.
        ble.findViewById(R.id.tv_quickcheck).performClick();   // the quick check names the gateway
        until(5000, () -> shows(ble, "FG2024000001"));
        assertTrue(shows(ble, "FG2024000001"));
        ble.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        ble.findViewById(R.id.wifi_status).performClick();   // the router the gateway joins
        until(3000, () -> shows(ble, "Office"));
        EditText ssid = ble.findViewById(R.id.ssidEt);
        EditText pwd = ble.findViewById(R.id.pwdEt);
        MyToolBar bar = null;
        for (Fragment f : ble.getSupportFragmentManager().getFragments())
            if (f instanceof ConfigRouteFragment) bar = f.getView().findViewById(R.id.toolbar);
        // An empty SSID must be rejected with a dialog before anything is sent to the gateway.
        ssid.setText("");
        bar.getTvRightIcon().performClick();
        assertTrue(dialogShows(ble.getString(R.string.invalid_ssid)));
        ShadowDialog.getLatestDialog().dismiss();
        ssid.setText("Plant-AP");
        pwd.setText("Secret1234");
        bar.getTvRightIcon().performClick();
        // Confirms the save prompt; the saved notice appears only after the gateway has taken the
        // new router settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        String saved = ble.getString(R.string.config_route_hint_save);
        until(5000, () -> dialogShows(saved));
        assertTrue(dialogShows(saved));
        ble.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The condition is never true, so this is a fixed two-second wait that keeps pumping the
        // looper while the home reads the status again.
        until(2000, () -> false);   // the Wi-Fi home reads the status again
        ble.findViewById(R.id.wifi_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening the router page shows what the gateway now reports, which proves the new SSID
        // was stored on the device.
        assertEquals("Plant-AP", ((EditText) ble.findViewById(R.id.ssidEt)).getText().toString());
        // Closes the link on purpose, ahead of the after step's disconnect.
        ble.disconnectByUser();
    }

    @Test
    public void olderBleGatewayInverterSettingsReadAndWriteRegisters() throws Exception {
        CloudServer cloud = ProgramStart.startCloud();
        try {
            ProgramStart.online(true);
            // Protocols must be synced before the older screen opens, so the launch runs first and
            // its result is not needed.
            ProgramStart.follow(ProgramStart.launch(), 2000);   // the start synced the protocols
            BleMainActivity ble = olderGatewayScreen();
            ble.findViewById(R.id.inverter_settings).performClick();
            // On this older screen the same total energy carries its unit, unlike the plain
            // "990.0" on the newer screen.
            until(8000, () -> shows(ble, "990.0KWh"));   // info: the inverter's total energy (register 22)
            assertTrue(ProgramStart.visibleTexts(ble.getWindow().getDecorView()).toString(), shows(ble, "990.0KWh"));

            ble.findViewById(R.id.app_button).performClick();
            until(5000, () -> shows(ble, "100.0%"));
            assertTrue(shows(ble, "100.0%"));   // the power limit the inverter holds
            // The older screen uses a classic ViewPager whose adapter exposes each page's root
            // view; page 1 holds the power-limit list.
            ExpandableListView list = ((RegisterViewPagerAdapter) ((ViewPager) ble.findViewById(R.id.viewPager)).getAdapter())
                    .getPageRootView(1).findViewById(R.id.expand_list_view);
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));   // "Active power limit"
            Dialog edit = ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.newEditContentEt)).setText("150");
            edit.findViewById(R.id.newEditOkTv).performClick();
            assertTrue(dialogShows(ble.getString(R.string.string_please_input_correct_number)));
            ShadowDialog.getLatestDialog().dismiss();
            ((EditText) edit.findViewById(R.id.newEditContentEt)).setText("80");
            edit.findViewById(R.id.newEditOkTv).performClick();
            // Shown with one decimal and a percent sign: register value 80 reads "80.0%".
            until(5000, () -> holding(4100) == 80 && shows(ble, "80.0%"));
            assertEquals(80, holding(4100));
            assertTrue(shows(ble, "80.0%"));   // read back from the inverter

            ble.findViewById(R.id.setting_button).performClick();   // the setting groups: "Reconnect time" (4099) written too
            until(5000, () -> shows(ble, "60.0s"));
            ExpandableListView settings = ((RegisterViewPagerAdapter) ((ViewPager) ble.findViewById(R.id.viewPager)).getAdapter())
                    .getPageRootView(2).findViewById(R.id.expand_list_view);
            // The first register row of page 2's list, which the existing comment names as
            // "Reconnect time" at 4099.
            settings.performItemClick(settings.getChildAt(1), 1, settings.getItemIdAtPosition(1));
            Dialog reconnect = ShadowDialog.getLatestDialog();
            ((EditText) reconnect.findViewById(R.id.newEditContentEt)).setText("120");
            reconnect.findViewById(R.id.newEditOkTv).performClick();
            // Register value 120 is shown as "120.0s", so this setting is stored in whole seconds.
            until(5000, () -> holding(4099) == 120 && shows(ble, "120.0s"));
            assertTrue(shows(ble, "120.0s"));
            ble.disconnectByUser();
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void dg25UpgradeSendsTheChosenFileAndTheInverterRunsTheNewVersion() throws Exception {
        // the database session outlives a test: firmware another test stored would be listed first
        com.dordatia.operator.mvp.data.datasource.local_datasource.DatabaseDataSource.INSTANCE.getDao(FirmwareInfo.class).deleteAll();
        CloudServer cloud = ProgramStart.startCloud();   // the seed's SUN-5K DSP file, downloaded from the home's O&M "Firmware"
        ProgramStart.online(true);
        // Logs in as the installer and opens grid item 1 on tab 1.
        Activity firmware = com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest.fromHome(1, 1);
        until(5000, () -> shows(firmware, "SUN-5K:DSP"));
        ((RecyclerView) firmware.findViewById(R.id.firmwareListRv)).findViewHolderForAdapterPosition(1).itemView.performClick();
        until(3000, () -> firmware.findViewById(R.id.releasedContainer) != null && shows(firmware, "V2.0.2"));
        ((RecyclerView) firmware.findViewById(R.id.releasedContainer).findViewById(R.id.recyclerView))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.download_icon_tv).performClick();
        // One row in the downloaded list means the file is now stored locally, so the cloud is no
        // longer needed.
        until(5000, () -> ((RecyclerView) firmware.findViewById(R.id.downloadedContainer).findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        // Stopped here rather than in a finally block; the upgrade below works from the locally
        // stored file only.
        cloud.stop();

        // Only the established link matters, so the returned page is dropped while the connection
        // stays held in the repository.
        gatewayPage();   // the link DgFirmwareUpgradeActivity works over
        // BLE_MAC names the link to use, and WHICH picks the inverter as the upgrade target.
        Intent toUpgrade = new Intent(app, DgFirmwareUpgradeActivity.class).putExtra("BLE_MAC", device.gateway().mac()).putExtra("WHICH", "INVERTER");
        Activity upgrade = Robolectric.buildActivity(DgFirmwareUpgradeActivity.class, toUpgrade).setup().get();   // as LcdlessSettingsFragment opens it
        // The screen first reads the DSP version the inverter is running.
        until(8000, () -> shows(upgrade, "01.05"));   // the DSP version the inverter runs
        ((ViewPager2) upgrade.findViewById(R.id.firmwareListViewPager2)).setCurrentItem(1, false);   // the DSP tab
        until(3000, () -> shows(upgrade, "Version:V2.0.2"));
        assertTrue(com.dordatia.ProgramStart.visibleTexts(upgrade.getWindow().getDecorView()).toString(), shows(upgrade, "Version:V2.0.2"));
        // Sends the downloaded file over the link; the long wait below covers the full transfer
        // and the restart of the simulated inverter.
        upgrade.findViewById(R.id.start_upgrade_tv).performClick();
        String done = upgrade.getString(R.string.common_firmware_upgrade_success);
        until(40000, () -> dialogShows(done));
        assertTrue(com.dordatia.ProgramStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString(), dialogShows(done));

        // A fresh instance of the upgrade screen reads the version again, and it must differ from
        // the 01.05 shown before the upgrade.
        Activity again = Robolectric.buildActivity(DgFirmwareUpgradeActivity.class, toUpgrade).setup().get();
        until(8000, () -> shows(again, "02.02"));
        assertTrue(shows(again, "02.02"));
    }
}
