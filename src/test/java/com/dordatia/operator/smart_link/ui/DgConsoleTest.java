/*
 * Tests the dongle console over BLE, with a DeviceServer advertised through BleRadio. Each test
 * links through SmartLinkTest.connect, starts DgMainActivity and drives its sub-screens. It clicks
 * list rows, types into dialogs and confirms, then asserts what the screens show and what the
 * device's gateway or inverter holds. The helpers are shared: next opens the activity started from
 * the current one, and click taps a RecyclerView row and idles the main looper. enter, pick and
 * pickTime fill and confirm the latest dialog, and dialogShows scans the dialogs still showing.
 * Tests that need a cellular or Solar4 gateway stop the seeded one and advertise another before
 * linking.
 */
package com.dordatia.operator.smart_link.ui;

import static com.dordatia.operator.smart_link.ui.SmartLinkTest.open;
import static com.dordatia.operator.smart_link.ui.SmartLinkTest.shows;
import static com.dordatia.operator.smart_link.ui.SmartLinkTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.dordatia.BleRadio;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest;
import com.dordatia.operator.smart_link.data.repository.LinkRepository;
import com.dordatia.operator.smart_link.ui.dg.DgMainActivity;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import com.dordatia.stubs.device.Solar4;
import com.dordatia.operator.smart_link.ui.inv.Solar4InvActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dongle-gateway console over BLE: nothing in the code starts DgMainActivity, so each test links
 * the stand-in's dongle as the Smart Link flow does (home, check, scan, connect) and then starts it
 * with its TITLE extra (the BLE name), as a connect route would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")   // a tall screen: the console's rows all show
public class DgConsoleTest {
    private DeviceServer device;
    /**
     * The BLE advertiser for the device. It is replaced together with device whenever a test
     * advertises a different gateway.
     */
    private BleRadio radio;

    @Before
    public void startDevice() throws Exception {
        // Every test starts from the seeded gateway. The shadow LocationManager reports location
        // as on for the whole linking flow.
        advertise(Gateway.seeded());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).setLocationEnabled(true);
    }

    private void advertise(Gateway gateway) throws Exception {
        // Both fields are overwritten, so callers stop the old radio and server first, as the
        // gateway-swapping tests do.
        device = new DeviceServer(gateway);
        radio = BleRadio.advertise(device.start(0), gateway);
    }

    @After
    public void stopDevice() {
        // The repository the link flow left as current. It is null when a test failed before
        // linking.
        LinkRepository repository = LinkRepository.Companion.getRepository();
        if (repository != null) repository.disconnect();
        // The radio is stopped before the server it advertises.
        radio.stop();
        device.stop();
    }

    /** Linked over BLE from the home, then the console of the dongle, once it shows the status it read. */
    private Activity console() throws Exception {
        SmartLinkTest.connect();
        // TITLE carries the BLE name, which consoleShowsTheDongleStatus then expects as the
        // activity title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DgMainActivity.class)
                .putExtra("TITLE", device.gateway().bleName());
        Activity console = open(intent);
        // Seeing the SN on screen means the status has been read over BLE before the test goes on,
        // within 8000 ms.
        until(8000, () -> shows(console, "FG2024000001"));
        return console;
    }

    /** The screen the activity starts next (waiting for one started from a coroutine). */
    static Activity next(Activity from) throws Exception {
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment keeps the one
        // found instead of polling a second time.
        until(5000, () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return open(started[0]);
    }

    static void click(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A row that is not laid out gives null here and a NullPointerException. The idle then
        // runs the work the click posted to the main looper.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static boolean dialogShows(String text) {
        // Every dialog ever shown is scanned, but only those still showing count, so a dismissed
        // dialog with the same text does not match.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The texts under the dialog's decor view are gathered by ProgramStart.visibleTexts
            // and matched exactly.
            if (d.isShowing() && ProgramStart.visibleTexts(d.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    private static EditText editText(View view) {
        // Depth-first search for the first EditText under a view. It returns null when there is
        // none, and the callers would then throw NullPointerException.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) view).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Types into the latest (edit) dialog and taps its OK. */
    static void enter(String text) {
        // This throws ClassCastException if the latest dialog is not an androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void confirm() {
        // This taps the right button of the latest dialog's custom layout. There is no idle here,
        // so callers wait afterwards with until or next.
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
    }

    @Test
    public void consoleShowsTheDongleStatus() throws Exception {
        Activity console = console();
        // The title comes from the TITLE extra, the BLE name of the advertised gateway.
        assertEquals(device.gateway().bleName(), console.getTitle().toString());
        assertTrue(shows(console, "WFGW-G1"));                  // model
        assertTrue(shows(console, "platform.example 1883"));    // its cloud server
        assertTrue(shows(console, "Office"));                   // the Wi-Fi it is on
        assertTrue(shows(console, "9600 NONE 1"));              // its RS485 line
    }

    @Test
    public void moreMenuRenamesTheDongleAndResetsItsName() throws Exception {
        Activity console = console();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        click(more, 0);                                         // rename
        // A name with a hyphen is expected to bring up the illegal-character dialog. Only the
        // second name, Gw01, is then checked on the device.
        enter("gw-01");
        until(1000, () -> dialogShows(more.getString(R.string.illegal_character)));
        assertTrue(dialogShows(more.getString(R.string.illegal_character)));
        click(more, 0);
        enter("Gw01");
        until(4000, () -> dialogShows(more.getString(R.string.set_successfully)));
        assertEquals("Gw01", device.gateway().bleName());
        // Row 2 resets the name, and the device goes back to its default name WFGW-000001.
        click(more, 2);                                         // reset the name
        confirm();
        until(4000, () -> dialogShows(more.getString(R.string.common_reset_success)));
        assertEquals("WFGW-000001", device.gateway().bleName());
    }

    @Test
    public void moreMenuShowsASecondRenameOnlyOnceTheDongleAnswers() throws Exception {
        Activity console = console();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        String done = more.getString(R.string.set_successfully);
        click(more, 0);
        enter("Gw01");
        // The first rename's success dialog is closed here, so the check inside the block cannot
        // see it.
        assertTrue(dialogShowsThenClose(done));
        synchronized (device.gateway()) {                       // the dongle answers once this ends
            click(more, 0);
            enter("Gw02");
            assertFalse(dialogShows(done));                     // not the first rename's result again
        }
        // Once the monitor is released the device answers, a new success dialog shows, and the
        // name Gw02 is stored.
        until(4000, () -> dialogShows(done));
        assertEquals("Gw02", device.gateway().bleName());
    }

    /** The console's more menu again, after a refresh of the status. */
    private static Activity moreAfterRefresh(Activity console) throws Exception {
        console.findViewById(R.id.showStatusBtn).performClick();
        // Waits until the refresh spinner stops, so the menu opened next reflects the status as
        // read again.
        until(3000, () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) console.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        console.findViewById(R.id.moreBtn).performClick();
        return next(console);
    }

    @Test
    public void modeSwitchRestartsTheDongleAndReconnects() throws Exception {
        Activity console = console();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        // The menu opens showing the bridge mode, as read from the device.
        assertTrue(shows(more, more.getString(R.string.dg_bridge_3rd)));   // the mode the dongle reported
        // Row 1 opens the mode choice as a single-choice dialog.
        click(more, 1);
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(modes.getListView()).performItemClick(0);                // to the platform
        modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirming the mode change opens the save screen. That screen saves, waits through the
        // restart and reconnects, which takes up to 30000 ms.
        confirm();
        Activity save = next(more);
        String done = save.getString(R.string.common_execut_success);
        until(30000, () -> shows(save, done));                             // saved, restarted, reconnected
        assertTrue(shows(save, done));

        Activity again = moreAfterRefresh(console);
        // The refreshed menu shows the platform mode, read back from the device after its restart.
        assertTrue(shows(again, again.getString(R.string.dg_gw_fom)));
    }

    @Test
    public void factoryResetRestoresTheNameRestartsAndReconnects() throws Exception {
        Activity console = console();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        click(more, 0);                                         // a name of its own first
        enter("Gw01");
        until(4000, () -> dialogShows(more.getString(R.string.set_successfully)));
        click(more, 3);                                         // factory reset
        confirm();
        Activity save = next(more);
        String done = save.getString(R.string.common_execut_success);
        until(30000, () -> shows(save, done));                  // reset, rebooted, reconnected
        assertTrue(shows(save, done));
        // The factory reset put the default name back over Gw01.
        assertEquals("WFGW-000001", device.gateway().bleName());
    }

    @Test
    public void wifiSettingsAreSavedAndReadBack() throws Exception {
        Activity console = console();
        console.findViewById(R.id.internetSettingBtn).performClick();
        Activity network = next(console);
        assertTrue(shows(network, "Office"));
        network.findViewById(R.id.moreBtn).performClick();
        Activity info = next(network);
        // The info screen's IP address comes from the device, so it is awaited before the SSID is
        // checked.
        until(4000, () -> shows(info, "192.168.1.120"));
        assertTrue(shows(info, "Office"));

        network.findViewById(R.id.wifiHandleTV).performClick();
        Activity wifi = next(network);
        until(4000, () -> shows(wifi, "Office"));
        click(wifi, 0);                                                    // the SSID
        // A blank SSID is refused with "Illegal input"; Lab is accepted on the second try.
        enter(" ");
        until(1000, () -> dialogShows("Illegal input"));
        assertTrue(dialogShows("Illegal input"));
        click(wifi, 0);
        enter("Lab");
        // menu1 saves the settings and starts the save screen, whose intent is read straight
        // afterwards.
        shadowOf(wifi).clickMenuItem(R.id.menu1);
        Intent saveIntent = shadowOf(wifi).getNextStartedActivity();
        Activity save = open(saveIntent);
        String connected = save.getString(R.string.config_route_hint_connect);
        until(8000, () -> shows(save, connected));
        assertTrue(shows(save, connected));
        // The save screen's RESULT_OK is delivered by hand, after which the Wi-Fi screen reads the
        // settings back.
        shadowOf(wifi).receiveResult(saveIntent, Activity.RESULT_OK, null);
        until(4000, () -> shows(wifi, "Lab"));                            // read back from the dongle
        assertTrue(shows(wifi, "Lab"));
    }

    @Test
    public void cellularApnIsSavedAndReadBack() throws Exception {
        radio.stop();
        device.stop();
        // A cellular gateway replaces the seeded Wi-Fi one before linking.
        advertise(Gateway.seeded().cellular());
        Activity console = console();
        console.findViewById(R.id.internetSettingBtn).performClick();
        Activity network = next(console);
        network.findViewById(R.id.moreBtn).performClick();
        Activity info = next(network);
        until(4000, () -> shows(info, "24 dBm"));                         // the signal it reported
        assertTrue(shows(info, "24 dBm"));

        network.findViewById(R.id.cellularHandleTV).performClick();
        Activity cellular = next(network);
        // The APN rows are loaded from the device, so the test waits for the adapter to have items
        // before clicking.
        until(4000, () -> ((RecyclerView) cellular.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        click(cellular, 0);                                               // automatic -> custom APN
        click(cellular, 1);                                               // its name
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.configEditContentEt)).setText("");
        edit.findViewById(R.id.configEditOkTv).performClick();
        assertTrue(dialogShows(cellular.getString(R.string.apn_name_cannot_be_empty)));
        ((EditText) edit.findViewById(R.id.configEditContentEt)).setText("iot.example");
        edit.findViewById(R.id.configEditOkTv).performClick();
        shadowOf(cellular).clickMenuItem(R.id.menu1);
        // This confirms the save started from menu1.
        confirm();
        until(4000, () -> dialogShows(cellular.getString(R.string.common_save_success)));
        until(4000, () -> shows(cellular, "iot.example"));                // read back from the dongle
        assertTrue(shows(cellular, "iot.example"));
    }

    @Test
    public void firmwareListUpgradesTheDongleWhichRestartsOnTheNewVersion() throws Exception {
        // A downloaded V1.3.0 firmware for model WFGW-G1 is put in place before the console opens,
        // so that the list can offer it.
        FirmwareTest.downloaded("WFGW-G1", "main", "V1.3.0", "0000");
        Activity console = console();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        click(more, 4);                                                   // firmware
        Activity list = next(more);
        until(5000, () -> shows(list, "Version:V1.3.0"));
        assertTrue(shows(list, "V1.2.3"));                                // the version the dongle runs
        list.findViewById(R.id.start_upgrade_tv).performClick();
        Intent toUpgrade = shadowOf(list).getNextStartedActivity();
        Activity upgrade = open(toUpgrade);
        Intent[] reconnect = new Intent[1];
        // After sending the firmware, the upgrade screen starts a reconnect activity once the
        // device has restarted, within up to 40000 ms.
        until(40000, () -> (reconnect[0] = shadowOf(upgrade).getNextStartedActivity()) != null);   // sent, upgraded, restarted
        assertTrue(shows(upgrade, "V1.3.0"));                              // the version it goes to
        Activity again = open(reconnect[0]);
        until(8000, () -> shows(again, again.getString(R.string.dg_reconnect_success)));
        // Closing the reconnect screen with RESULT_CANCELED is still expected to bring up the
        // upgrade-success dialog.
        shadowOf(upgrade).receiveResult(reconnect[0], Activity.RESULT_CANCELED, null);
        assertTrue(dialogShows(upgrade.getString(R.string.common_firmware_upgrade_success)));
        // The list gets its result back and then reads the version again.
        shadowOf(list).receiveResult(toUpgrade, Activity.RESULT_CANCELED, null);
        until(4000, () -> shows(list, "V1.3.0"));
        assertTrue(shows(list, "V1.3.0"));                                // read again from the restarted dongle
    }

    /** The clock or time picker that shows: its columns (as shown, from the year or the hour) set, then OK. */
    public static void pickTime(int... values) {
        List<View> views = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
        int i = 0;
        for (View v : views) {
            // NumberPickers are set in tree order. Extra values are ignored and pickers with no
            // value keep theirs, so pickTime(2, 15) sets only the hour and minute columns.
            if (v instanceof NumberPicker && i < values.length) ((NumberPicker) v).setValue(values[i++]);
        }
        for (View v : views) {
            // The OK button is found by its common_ok text, which covers dialogs with their own
            // layout as well as standard buttons.
            if (v instanceof Button && ((Button) v).getText().toString().equals(v.getContext().getString(R.string.common_ok))) v.performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<View> into) {
        // Pre-order collection: a view comes before its children, giving the order in which
        // pickTime sets the pickers.
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /** Picks item in the single-choice dialog that shows and confirms. */
    private static void pick(int item) {
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item is checked on the list view before the positive button confirms it.
        shadowOf(choose.getListView()).performItemClick(item);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Until the dialog with text shows, then closes it. */
    private static boolean dialogShowsThenClose(String text) throws InterruptedException {
        until(4000, () -> dialogShows(text));
        boolean shown = dialogShows(text);
        // The latest dialog is dismissed whether or not the text showed. The returned flag carries
        // the result.
        ShadowDialog.getLatestDialog().dismiss();
        return shown;
    }

    @Test
    public void solar4SettingsOfA530Gateway() throws Exception {
        radio.stop();
        device.stop();
        advertise(Gateway.seeded().solar4());
        // The inverter is read from the gateway so the test can check the words the app writes.
        Solar4 inverter = device.gateway().solar4Inverter();
        Activity console = console();
        console.findViewById(R.id.invSettingBtn).performClick();
        Activity solar = next(console);
        assertEquals(Solar4InvActivity.class, solar.getClass());
        // Waits for the mode and the start of the second charge period to be read before editing.
        until(5000, () -> shows(solar, "Force Time Use") && shows(solar, "13:0"));   // the mode, its second charge period
        assertTrue(shows(solar, "IEEE1547") && shows(solar, "13:0"));
        String written = solar.getString(R.string.common_write_success);
        // an enumeration (safety), a charge period's start and the clock, each written and shown
        click(solar, 1);
        // Item 1 lands as 1 in word 0x05 and shows as RULE21.
        pick(1);
        assertTrue(dialogShowsThenClose(written));
        assertEquals(1, inverter.word(0x05));
        assertTrue(shows(solar, "RULE21"));
        click(solar, 5);
        // Hour 2 and minute 15 land in words 0x26 and 0x27 and show as 02:15.
        pickTime(2, 15);
        assertTrue(dialogShowsThenClose(written));
        assertEquals(2, inverter.word(0x26));
        assertEquals(15, inverter.word(0x27));
        assertTrue(shows(solar, "02:15"));
        click(solar, 0);
        // The year column lands as its last two digits in word 0x1e, and the month in word 0x1d.
        pickTime(2030, 6, 1, 8, 0, 0);
        assertTrue(dialogShowsThenClose(written));
        assertEquals(30, inverter.word(0x1e));
        assertEquals(6, inverter.word(0x1d));
        // the inverter's password was changed on its panel: the app's unlock fails until the password is reset
        inverter.setPassword(1111);
        click(solar, 1);
        pick(2);
        // With the changed password, writing item 2 brings up the try-again dialog, and word 0x05
        // keeps 1.
        assertTrue(dialogShowsThenClose(solar.getString(R.string.s4a_reset_try_again)));
        assertEquals(1, inverter.word(0x05));
        solar.findViewById(R.id.resetPasswordBtn).performClick();
        assertTrue(dialogShowsThenClose(solar.getString(R.string.password_reset_successfully)));
        // After the reset, word 0x58 holds 2018, the value the unlock menu then accepts.
        assertEquals(2018, inverter.word(0x58));
        // the unlock menu: a wrong password refused, the inverter's own accepted
        shadowOf(solar).clickMenuItem(R.id.unlock);
        editText(ShadowDialog.getLatestDialog().findViewById(R.id.password_view)).setText("0000");
        assertTrue(dialogShowsThenClose(solar.getString(R.string.lcd_password_incorrent)));
        shadowOf(solar).clickMenuItem(R.id.unlock);
        editText(ShadowDialog.getLatestDialog().findViewById(R.id.password_view)).setText("2018");
        assertTrue(dialogShowsThenClose(solar.getString(R.string.solar_unlocked)));
    }

    @Test
    public void solar4WritesWithThePasswordTheUnlockMenuTook() throws Exception {
        radio.stop();
        device.stop();
        advertise(Gateway.seeded().solar4());
        Solar4 inverter = device.gateway().solar4Inverter();
        inverter.setPassword(1111);                                        // changed on the inverter's panel
        Activity console = console();
        console.findViewById(R.id.invSettingBtn).performClick();
        Activity solar = next(console);
        until(5000, () -> shows(solar, "Force Time Use") && shows(solar, "IEEE1547"));
        shadowOf(solar).clickMenuItem(R.id.unlock);
        // Unlocking with the inverter's own password lets the later write through, so word 0x05
        // then holds 1.
        editText(ShadowDialog.getLatestDialog().findViewById(R.id.password_view)).setText("1111");
        assertTrue(dialogShowsThenClose(solar.getString(R.string.solar_unlocked)));
        click(solar, 1);
        pick(1);
        assertTrue(dialogShowsThenClose(solar.getString(R.string.common_write_success)));
        assertEquals(1, inverter.word(0x05));
    }
}
