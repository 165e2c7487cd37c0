/*
 * Drives the FlexGateway console over BLE against a simulated gateway: status test, Modbus scan,
 * log upload, HTTPS and MQTT servers, network channels, baud rate, Modbus ranges and firmware
 * upgrades. startDevice seeds a gateway, starts its DeviceServer and advertises it before each
 * test, and stopDevice closes the link and then stops the radio and device; tests that need the
 * cloud start it themselves and stop it in a finally block. A typical test connects with
 * SmartLinkTest.connect, opens a screen from a console button or a row of the "more" screen, edits
 * rows, saves with the menu item, and then checks both the screen and the gateway's stored
 * settings. The public helper textIn is also used by FgActivationTest.
 */
package com.dordatia.operator.smart_link.ui;

import static com.dordatia.operator.smart_link.ui.DgConsoleTest.click;
import static com.dordatia.operator.smart_link.ui.DgConsoleTest.confirm;
import static com.dordatia.operator.smart_link.ui.DgConsoleTest.dialogShows;
import static com.dordatia.operator.smart_link.ui.DgConsoleTest.enter;
import static com.dordatia.operator.smart_link.ui.DgConsoleTest.next;
import static com.dordatia.operator.smart_link.ui.SmartLinkTest.shows;
import static com.dordatia.operator.smart_link.ui.SmartLinkTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.dordatia.BleRadio;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest;
import com.dordatia.operator.smart_link.data.repository.LinkRepository;
import com.dordatia.operator.smart_link.ui.fg.more.upgrade.FgUpgradeSelectModelActivity;
import com.dordatia.operator.smart_link.ui.fg.scan_result.ModbusScanResultActivity;
import com.dordatia.operator.smart_link.ui.fg.send_log.FgUploadLogActivity;
import com.dordatia.operator.smart_link.ui.inv.InvMainActivity;
import com.dordatia.operator.smart_link.ui.linkit.LinkitUpgradeActivity;
import com.dordatia.operator.ui.activity.AccountTest;
import com.dordatia.operator.ui.activity.MainActivity;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The FlexGateway console the Smart Link flow opens over BLE: connection test, Modbus ID scan, log upload, settings, firmware. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")   // a tall screen: the console's rows all show
public class FgConsoleTest {
    private DeviceServer device;
    private BleRadio radio;

    @Before
    public void startDevice() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        // Advertises the gateway the server holds on the simulated radio, using what start(0)
        // returns.
        radio = BleRadio.advertise(device.start(0), device.gateway());
        // Location services are switched on through the shadow so the BLE connection in each test
        // is not held up.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).setLocationEnabled(true);
    }

    @After
    public void stopDevice() {
        // The link is closed first, while the radio and device it runs over are still up; the null
        // check covers a test that never connected.
        LinkRepository repository = LinkRepository.Companion.getRepository();
        if (repository != null) repository.disconnect();
        radio.stop();
        device.stop();
    }


    /**
     * Row count of the console's log list; tests record it before a status request and wait for it
     * to grow.
     */
    private static int rows(Activity console) {
        return ((RecyclerView) console.findViewById(R.id.consoleRv)).getAdapter().getItemCount();
    }

    @Test
    public void connectionTestAndModbusScanFindTheInverters() throws Exception {
        Activity console = SmartLinkTest.connect();
        int before = rows(console);
        console.findViewById(R.id.showStatusBtn).performClick();
        // The status request's reply adds rows, so growth past the earlier count marks its
        // arrival.
        until(5000, () -> rows(console) > before);
        assertTrue(shows(console, "192.168.1.120"));   // the Ethernet address and server link the gateway reports
        assertTrue(shows(console, "CONNECT"));
        console.findViewById(R.id.scanModbusBtn).performClick();
        View results = console.findViewById(R.id.showResultBtn);
        // The results button becomes visible only once the scan has finished; up to 15 s is
        // allowed.
        until(15000, () -> results.getVisibility() == View.VISIBLE);
        results.performClick();
        Activity found = next(console);
        assertEquals(ModbusScanResultActivity.class, found.getClass());
        String count = ((android.widget.TextView) found.findViewById(R.id.tv_content)).getText().toString();
        int inverters = 0;                              // the stand-in's inverters on the gateway's bus
        // The expected count is the number of slave IDs 1 to 32 present on the gateway. For slaves
        // at 1, 2 and 3 it is 3, and the text must contain the discovered label, a space, 3 and a
        // space; the trailing space keeps 3 from matching 30.
        for (int id = 1; id <= 32; id++) if (device.gateway().slave(id) != null) inverters++;
        assertTrue(count, count.contains(found.getString(R.string.fg_scanResult_discovered) + " " + inverters + " "));
        RecyclerView list = found.findViewById(R.id.recyclerview);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();   // the first inverter found
        Intent inverter = shadowOf(found).getNextStartedActivity();
        // Only the started intent's target is checked; the inverter screen itself is never opened.
        assertEquals(InvMainActivity.class.getName(), inverter.getComponent().getClassName());
    }

    /** One run of the app: the storage inverter's session from the scan results, then a new scan of the console. */
    @Test
    public void aNewScanAfterAStorageSessionNamesEachInverterByItsOwnModel() throws Exception {
        CloudServer cloud = ProgramStart.startCloud();
        try {
            ProgramStart.online(true);
            ProgramStart.follow(ProgramStart.launch(), 3000);   // the splash syncs the protocols the session reads
            Activity console = SmartLinkTest.connect();
            console.findViewById(R.id.scanModbusBtn).performClick();
            View results = console.findViewById(R.id.showResultBtn);
            until(15000, () -> results.getVisibility() == View.VISIBLE);
            results.performClick();
            Activity found = next(console);
            assertTrue(shows(found, "Model 6 * 2") && shows(found, "Model 3 * 1"));   // by the model code of register 0
            ((RecyclerView) found.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(5).itemView.performClick();   // ID 3
            Activity session = next(found);
            // The session's texts fill in asynchronously, so the model name is polled for up to 5
            // s.
            until(5000, () -> ProgramStart.visibleTexts(session.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("ESS-10K")));
            assertTrue(ProgramStart.visibleTexts(session.getWindow().getDecorView()).toString(),
                    ProgramStart.visibleTexts(session.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("ESS-10K")));
            // Backs out of the session and closes the results so that the console is on top again
            // before the second scan.
            session.onBackPressed();
            found.finish();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // the button drops a second tap within 1 s
            console.findViewById(R.id.scanModbusBtn).performClick();
            until(15000, () -> results.getVisibility() == View.VISIBLE);
            results.performClick();
            Activity again = next(console);
            // The second scan must still name each inverter by its own model after the storage
            // session, as it did the first time.
            assertTrue(ProgramStart.visibleTexts(again.getWindow().getDecorView()).toString(), shows(again, "Model 6 * 2") && shows(again, "Model 3 * 1"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void consoleLogIsUploadedToTheCloud() throws Exception {
        CloudServer cloud = ProgramStart.startCloud();
        try {
            ProgramStart.online(true);
            MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A signed-in account is needed before the upload screen can send the log to the
            // cloud.
            assertTrue(AccountTest.logIn(login, "installer@example.com", "Demo1234"));
            Activity console = SmartLinkTest.connect();
            int before = rows(console);
            console.findViewById(R.id.showStatusBtn).performClick();
            // Waits for the status lines to arrive, so the uploaded log has content to check.
            until(5000, () -> rows(console) > before);
            console.findViewById(R.id.sendLogBtn).performClick();
            Activity upload = next(console);
            assertEquals(FgUploadLogActivity.class, upload.getClass());
            // The store's size before the upload; the new log is then read at exactly this index.
            int logs = cloud.store.logs.size();
            upload.findViewById(R.id.uploadBtn).performClick();
            until(5000, () -> cloud.store.logs.size() > logs);
            assertEquals(logs + 1, cloud.store.logs.size());
            java.util.Map<String, Object> log = cloud.store.logs.get(logs);
            assertEquals("FG2024000001", log.get("sn"));
            assertTrue(String.valueOf(log.get("testInfoArray")).contains("192.168.1.120"));   // the console's lines
        } finally {
            cloud.stop();
        }
    }





    @Test
    public void httpsServerIsSavedAndReadBackAndTheGatewayReboots() throws Exception {
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        click(more, 4);                                       // HTTPS server
        Activity https = next(more);
        RecyclerView list = https.findViewById(R.id.recyclerView);
        until(5000, () -> list.getAdapter().getItemCount() > 0);
        // A single row means HTTPS push is off; clicking it turns push on and shows the settings
        // rows, and when they already show the click is skipped.
        if (list.getAdapter().getItemCount() == 1) click(https, 0);   // turn it on: its settings show
        click(https, 3);                                      // the user
        // A user name with a space is refused on entry with the format error dialog.
        enter("a b");
        assertTrue(dialogShows(https.getString(R.string.common_formatter_error)));
        click(https, 3);
        enter("solar");
        shadowOf(https).clickMenuItem(R.id.menu1);
        until(15000, () -> dialogShows(https.getString(R.string.common_save_success)));
        assertTrue(dialogShows(https.getString(R.string.common_save_success)));
        // The "more" screen is still running, so clicking its row again opens a fresh HTTPS screen
        // that reads the settings back from the gateway.
        click(more, 4);
        Activity again = next(more);
        RecyclerView rows = again.findViewById(R.id.recyclerView);
        until(5000, () -> rows.getAdapter().getItemCount() > 0);
        // Same on-or-off check as before, since the reopened screen shows its settings rows only
        // when push is on.
        if (rows.getAdapter().getItemCount() == 1) click(again, 0);
        until(5000, () -> shows(again, "solar"));
        assertTrue(shows(again, "solar"));

        click(more, 6);                                       // reboot
        // Accepts the reboot prompt; the restart notice is then awaited for up to 15 s.
        confirm();
        until(15000, () -> dialogShows(more.getString(R.string.sl_gateway_restarted)));
        assertTrue(dialogShows(more.getString(R.string.sl_gateway_restarted)));
    }

    @Test
    public void thirdPartyMqttServerIsSavedAndReadBack() throws Exception {
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        click(more, 3);                                       // MQTT servers
        Activity mqtt = next(more);
        RecyclerView list = mqtt.findViewById(R.id.recyclerView);
        until(5000, () -> list.getAdapter().getItemCount() > 0);
        // The last row is the third-party server's switch; once it is on, its address and port
        // rows follow at the next two positions.
        int third = list.getAdapter().getItemCount() - 1;
        click(mqtt, third);                                   // the third-party server on: its address and port show
        click(mqtt, third + 1);
        enter("mqtt.example");
        click(mqtt, third + 2);
        // 70000 is above 65535, the largest TCP port, so the entry must be refused.
        enter("70000");
        assertTrue(dialogShows(mqtt.getString(R.string.common_formatter_error)));
        click(mqtt, third + 2);
        enter("1884");
        shadowOf(mqtt).clickMenuItem(R.id.menu1);
        until(15000, () -> dialogShows(mqtt.getString(R.string.common_save_success)));
        assertTrue(dialogShows(mqtt.getString(R.string.common_save_success)));
        click(more, 3);
        Activity again = next(more);
        RecyclerView rows = again.findViewById(R.id.recyclerView);
        until(5000, () -> rows.getAdapter().getItemCount() > 0);
        // The reopened list is indexed the same way, so the switch row sits at the same position
        // as before.
        click(again, third);                                  // its settings as the gateway reads them back
        assertTrue(shows(again, "mqtt.example"));
        assertTrue(shows(again, "1884"));
    }

    @Test
    public void ethernetAddressIsSavedAndReadBack() throws Exception {
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.internetSettingBtn).performClick();
        Activity network = next(console);
        RecyclerView channels = network.findViewById(R.id.ichannelRv);
        until(5000, () -> channels.getAdapter().getItemCount() > 0);
        assertTrue(shows(network, network.getString(R.string.fgmain_ethernet)));   // the channel in use, a fixed address
        assertTrue(shows(network, network.getString(R.string.common_static)));
        // Clicking the value of the first channel row, Ethernet, opens its settings screen.
        channels.findViewHolderForAdapterPosition(0).itemView.findViewById(com.zeninfor.operator.googleMapChint.R.id.valueTv).performClick();
        Activity ethernet = next(network);
        until(5000, () -> shows(ethernet, "192.168.1.120"));
        click(ethernet, 1);                                   // its IP address
        // 300 is out of range for an IPv4 octet (0 to 255), so the address must be refused on
        // entry.
        enter("192.168.1.300");
        assertTrue(dialogShows(ethernet.getString(R.string.common_formatter_error)));
        click(ethernet, 1);
        enter("192.168.1.130");
        shadowOf(ethernet).clickMenuItem(R.id.menu1);
        until(15000, () -> dialogShows(ethernet.getString(R.string.common_save_success)));
        assertTrue(dialogShows(ethernet.getString(R.string.common_save_success)));
        // Reopened from the network screen so the address is read back from the gateway rather
        // than kept from the edit.
        channels.findViewHolderForAdapterPosition(0).itemView.findViewById(com.zeninfor.operator.googleMapChint.R.id.valueTv).performClick();
        Activity again = next(network);
        until(5000, () -> shows(again, "192.168.1.130"));
        assertTrue(shows(again, "192.168.1.130"));
    }

    @Test
    public void firmwareListUpgradesTheGatewayWhichRestartsOnTheNewVersion() throws Exception {
        // Registers a downloaded LinKIT-G3 main firmware V1.3.0 for the list to offer; the
        // returned id is not needed here.
        FirmwareTest.downloaded("LinKIT-G3", "main", "V1.3.0", "FG");
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        click(more, 5);                                       // firmware
        Activity list = next(more);
        // The label the list shows for the downloaded file, awaited before the running version is
        // checked.
        String file = list.getString(R.string.common_version) + ":V1.3.0";
        until(5000, () -> shows(list, file));
        assertTrue(shows(list, "V1.2.3"));                    // the version the gateway runs
        list.findViewById(R.id.start_upgrade_tv).performClick();
        // The upgrade intent is kept so its result can be handed back to the list by hand.
        Intent toUpgrade = shadowOf(list).getNextStartedActivity();
        Activity upgrade = SmartLinkTest.open(toUpgrade);
        // The upgrade is polled for up to 30 s until its closing dialog reports success.
        until(30000, () -> finished());
        assertTrue(finished());
        // RESULT_OK is delivered manually because Robolectric does not return results by itself;
        // on it the list reads the version again.
        shadowOf(list).receiveResult(toUpgrade, Activity.RESULT_OK, null);
        until(4000, () -> shows(list, "V1.3.0"));
        assertTrue(shows(list, "V1.3.0"));                    // read again from the restarted gateway
    }

    /** Nothing starts the broadcast upgrade's inverter choice: it runs from its registered activity over the connected link. */
    @Test
    public void broadcastUpgradeOfTheModelsInvertersRunsTheirNewLcdVersion() throws Exception {
        // Registers a downloaded SUN-5K LCD firmware and keeps its id, which the choice screen
        // reads from the FIRMWARE_ID extra.
        String id = FirmwareTest.downloaded("SUN-5K", "LCD", "V3.2.0", "0002");
        Activity console = SmartLinkTest.connect();
        Intent choose = new Intent(console, FgUpgradeSelectModelActivity.class).putExtra("FIRMWARE_ID", id);
        Activity select = SmartLinkTest.open(choose);
        until(8000, () -> shows(select, "INV2024000002"));
        assertTrue(shows(select, "ESS2024000002"));          // listed, but of another model
        assertTrue(shows(select, "V2.03"));                   // the LCD version they run
        select.findViewById(R.id.startBtn).performClick();
        // Accepts the confirmation dialog's right button, which starts the broadcast upgrade.
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        Activity upgrade = next(select);
        until(30000, () -> finished());
        assertTrue(finished());
        // Reopened with the same intent, so the inverters' LCD versions are read again after the
        // upgrade.
        Activity again = SmartLinkTest.open(choose);
        until(8000, () -> shows(again, "V3.20"));
        assertTrue(shows(again, "V3.20"));                    // both SUN-5K inverters now run it (0x0320, as the app reads "03.20")
    }

    /** The upgrade screen's closing dialog: the devices' results and the gateway's "All device upgrade finished". */
    private static boolean finished() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Matches only when the joined visible texts contain the exact phrase with a line break
        // after "success".
        return d != null && d.isShowing() && ProgramStart.visibleTexts(d.getWindow().getDecorView()).toString().contains("success\nAll device upgrade finished");
    }

    /** The view showing this text in the latest dialog (a bottom sheet's row). */
    public static View textIn(View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View v = textIn(((android.view.ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    @Test
    public void baudRateIsSavedAndAResetRestoresTheFactoryRate() throws Exception {
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        assertTrue(shows(more, "9600 N81"));                  // the gateway's line: parity, data bits, stop bits
        // The first row of the "more" screen opens the baud-rate bottom sheet.
        click(more, 0);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        sheet.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));   // lays the sheet's pages out
        sheet.layout(0, 0, 1080, 2000);
        // Picks 4800 in the sheet that has just been laid out; textIn finds the row by its exact
        // text.
        textIn(sheet, "4800").performClick();
        sheet.findViewById(R.id.saveBtn).performClick();
        until(8000, () -> dialogShows(more.getString(R.string.common_save_success)));
        // Only the rate changes in the stored line; the parity, data and stop bits stay as they
        // were.
        assertEquals("4800 8 N 1", device.gateway().setting("ser0.line"));   // parity, data and stop bits kept

        click(more, 7);                                       // reset
        confirm();
        until(15000, () -> dialogShows(more.getString(R.string.sl_gateway_restarted)));
        assertTrue(dialogShows(more.getString(R.string.sl_gateway_restarted)));
        // After the reset the gateway's serial line is back at 9600 with the same framing.
        assertEquals("9600 8 N 1", device.gateway().setting("ser0.line"));
    }

    @Test
    public void consoleBaudRateIsSavedAndReadAgainWhenReconnected() throws Exception {
        Activity console = SmartLinkTest.connect();
        until(5000, () -> shows(console, "9600 N81 "));        // the line the gateway reports, in its row
        console.findViewById(R.id.invBaudRateBtn).performClick();
        // The sheet opens asynchronously from the console button, so a showing dialog is awaited
        // before it is laid out.
        until(3000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        sheet.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        sheet.layout(0, 0, 1080, 2000);
        textIn(sheet, "2400").performClick();
        sheet.findViewById(R.id.saveBtn).performClick();
        // Here the success text appears on the console itself rather than in a dialog, so it is
        // checked with shows.
        String saved = console.getString(R.string.common_save_success);
        until(8000, () -> shows(console, saved));
        assertTrue(shows(console, "2400 N81"));              // the console's "TO:" line
        assertTrue(shows(console, saved));
        assertEquals("2400 8 N 1", device.gateway().setting("ser0.line"));

        // Closes the link so that the next connect reads the gateway's line afresh instead of
        // keeping the old screen state.
        LinkRepository.Companion.getRepository().disconnect();
        Activity again = SmartLinkTest.connect();             // the gateway's line read again
        until(5000, () -> shows(again, "2400 N81 "));
        assertTrue(shows(again, "2400 N81 "));
    }

    /** Nothing starts the LinKIT upgrade: it runs from its registered activity with the extras it reads, over the connected link. */
    @Test
    public void linkitUpgradeSendsTheFileAndTheGatewayRunsItsVersion() throws Exception {
        String id = FirmwareTest.downloaded("LinKIT-G3", "main", "V1.4.0", "FG");
        Activity console = SmartLinkTest.connect();
        // An unknown firmware id must end in the failure dialog before any transfer starts.
        SmartLinkTest.open(new Intent(console, LinkitUpgradeActivity.class).putExtra("FIRMWARE_ID", "none"));
        until(3000, () -> dialogShows(console.getString(R.string.upgrade_failed)));
        assertTrue(dialogShows(console.getString(R.string.upgrade_failed)));   // no such file downloaded
        // The real id together with the current version and the source extra the upgrade screen
        // reads.
        Intent intent = new Intent(console, LinkitUpgradeActivity.class).putExtra("FIRMWARE_ID", id)
                .putExtra("CURRENT_VER", "V1.2.3").putExtra("FROM", "PROACTIVE_UPGRADE");
        Activity upgrade = SmartLinkTest.open(intent);
        // The current version comes from the CURRENT_VER extra.
        assertTrue(shows(upgrade, "Upgrade from V1.2.3"));
        String success = upgrade.getString(R.string.common_firmware_upgrade_success);
        until(30000, () -> dialogShows(success));             // "ugE", the "bin" parts, "ugD"
        assertTrue(dialogShows(success));
        // Reconnects so that the version shown is the one the gateway reports after the upgrade.
        LinkRepository.Companion.getRepository().disconnect();
        Activity again = SmartLinkTest.connect();             // the version the gateway reports now
        until(5000, () -> shows(again, "V1.4.0"));
        assertTrue(shows(again, "V1.4.0"));
    }

    @Test
    public void modbusRangeIsSavedAndReadBack() throws Exception {
        CloudServer cloud = ProgramStart.startCloud();
        try {
            ProgramStart.online(true);
            ProgramStart.follow(ProgramStart.launch(), 3000);      // the start stores the protocols
            Activity console = SmartLinkTest.connect();
            console.findViewById(R.id.modbusRangeBtn).performClick();
            Activity range = next(console);
            // Waits for the last range row to load before checking the others.
            until(8000, () -> shows(range, "3:"));
            assertTrue(shows(range, "1 ~ 2:"));                    // the gateway's table, named by protocol
            assertTrue(shows(range, "SUN-5K Modbus"));
            RecyclerView list = range.findViewById(R.id.recyclerView);
            textIn(list, range.getString(R.string.fgmodbus_nes_device_id)).performClick();   // "add": 1 is taken
            ShadowDialog.getLatestDialog().findViewById(R.id.confirmTV).performClick();
            assertTrue(dialogShows(range.getString(R.string.fgmodbus_id_occupied)));
            // Deletes the row at position 1, the ID 3 entry, whose absence is checked after the
            // save.
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteIv).performClick();
            confirm();
            textIn(list, range.getString(R.string.fgmodbus_nes_device_id)).performClick();   // "add": ID 5, a product, its protocol
            ((com.dordatia.operator.util.WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.startWheel)).setSelectedItem("5");
            // Three confirms step through the ID, the product and its protocol, as the add comment
            // above lists.
            for (int step = 0; step < 3; step++) ShadowDialog.getLatestDialog().findViewById(R.id.confirmTV).performClick();
            until(3000, () -> shows(range, "5:"));
            assertTrue(shows(range, "5:"));
            textIn(list, range.getString(R.string.fgmodbus_nes_device_id)).performClick();   // "add": 6 ~ 35 with 3 IDs taken, 33 in all
            ((com.dordatia.operator.util.WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.startWheel)).setSelectedItem("6");
            ((com.dordatia.operator.util.WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.endWheel)).setSelectedItem("35");
            // One confirm only, because the range is refused at once with the 32-ID limit dialog
            // checked next.
            ShadowDialog.getLatestDialog().findViewById(R.id.confirmTV).performClick();
            assertTrue(dialogShows(range.getString(R.string.fg_gw_supports_up_to_32_id)));
            // Saves the table that was edited, without the refused range.
            shadowOf(range).clickMenuItem(R.id.menu1);
            until(15000, () -> dialogShows(range.getString(R.string.save_config_success)));
            assertTrue(dialogShows(range.getString(R.string.save_config_success)));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // past the button's debounce
            console.findViewById(R.id.modbusRangeBtn).performClick();
            Activity again = next(console);
            until(8000, () -> shows(again, "1 ~ 2:"));
            assertTrue(shows(again, "1 ~ 2:") && shows(again, "5:"));
            // The deleted ID 3 must not come back from the gateway.
            assertTrue(!shows(again, "3:"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void channelSwitchRestartsIntoWiFiWhoseSettingsAreSaved() throws Exception {
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.internetSettingBtn).performClick();
        Activity network = next(console);
        RecyclerView channels = network.findViewById(R.id.ichannelRv);
        // Waits for the Wi-Fi row at position 1 to exist before it is clicked.
        until(5000, () -> channels.getAdapter().getItemCount() > 1);
        channels.findViewHolderForAdapterPosition(1).itemView.performClick();   // Wi-Fi
        shadowOf(network).clickMenuItem(R.id.menu1);
        // Accepts the switch prompt, which starts the save screen captured next.
        confirm();
        Intent switchIntent = shadowOf(network).getNextStartedActivity();
        Activity save = SmartLinkTest.open(switchIntent);
        String switched = save.getString(R.string.cm_switch_success);
        until(20000, () -> shows(save, switched));             // saved, restarted, submodule found
        assertTrue(shows(save, switched));
        // The gateway's stored channel setting has changed to the Wi-Fi value.
        assertEquals("2", device.gateway().setting("submodule.ichannel"));
        // Hands RESULT_OK back by hand so the network screen reloads the channel now in use.
        shadowOf(network).receiveResult(switchIntent, Activity.RESULT_OK, null);
        until(5000, () -> shows(network, "Office"));           // the Wi-Fi in use now
        assertTrue(shows(network, "Office"));

        // Opens the Wi-Fi channel's settings from the value of its row.
        channels.findViewHolderForAdapterPosition(1).itemView.findViewById(com.zeninfor.operator.googleMapChint.R.id.valueTv).performClick();
        Activity wifi = next(network);
        until(5000, () -> shows(wifi, "Office"));
        click(wifi, 0);                                       // the SSID
        // A blank SSID is refused only when saving, unlike the IP field, which refuses a bad value
        // as soon as it is entered.
        enter(" ");
        shadowOf(wifi).clickMenuItem(R.id.menu1);
        assertTrue(dialogShows(wifi.getString(R.string.common_formatter_error)));
        click(wifi, 0);
        enter("Lab");
        shadowOf(wifi).clickMenuItem(R.id.menu1);
        until(15000, () -> dialogShows(wifi.getString(R.string.common_save_success)));
        assertTrue(dialogShows(wifi.getString(R.string.common_save_success)));
        assertEquals("4c6162", device.gateway().setting("wifi.ssid").toLowerCase());   // "Lab" as hex
    }
}
