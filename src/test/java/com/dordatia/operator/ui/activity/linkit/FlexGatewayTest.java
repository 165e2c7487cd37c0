/*
 * Configures a FlexGateway through LinkitMainActivity against a local DeviceServer seeded by
 * Gateway.seeded, with a CloudServer also running. Before each test the device server starts on a
 * free port, and its host and port go into the system properties device.host and device.port;
 * after each test both servers stop. Each test opens the console and steps through it with the
 * view helpers, which search only visible views and run the main looper. It then reads the result
 * straight from the gateway through agent calls such as deviceSetting and configTable. Tests that
 * call setModel with FlexGateway-G2 drive the G2 console; the others drive the G3 console.
 */
package com.dordatia.operator.ui.activity.linkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dordatia.ProgramStart.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * FlexGateway configuration over LinKIT against the device stand-in: LinkitMainActivity started with
 * ONLY_B4E_TYPE as InstallerMainActivity.connectFlexGateway starts it (no home entry calls that method).
 */
@RunWith(RobolectricTestRunner.class)
public class FlexGatewayTest {
    /**
     * Rebuilt before each test, so every test starts from the seeded gateway's settings.
     */
    private DeviceServer device;
    private CloudServer cloud;

    @Before
    public void startDevice() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        System.setProperty("device.host", "127.0.0.1");
        // Port 0 lets the server take any free port; the port that start returns is the one
        // published.
        System.setProperty("device.port", String.valueOf(device.start(0)));
        // the G2 console fetches the platform's server
        cloud = ProgramStart.startCloud();
    }

    @After
    public void stopDevice() throws InterruptedException {
        // The device server is stopped through ProgramStart before the cloud is stopped.
        ProgramStart.stopDevice(device);
        cloud.stop();
    }

    /**
     * Waits for the text among the visible texts; when the wait fails, it prints what was visible
     * and returns false, leaving the assertion to the caller.
     */
    static boolean shows(Activity activity, String text) throws InterruptedException {
        boolean shown = waitFor(() -> ProgramStart.visibleTexts(activity.getWindow().getDecorView()).contains(text));
        if (!shown) {
            System.out.println("not shown: " + text + " in " + ProgramStart.visibleTexts(activity.getWindow().getDecorView()));
        }
        return shown;
    }

    /**
     * The type extra picks the console flavour and roleType is 0 in every test; setup takes the
     * activity through create, start and resume.
     */
    static LinkitMainActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkitMainActivity.class)
                .putExtra("type", type).putExtra("roleType", 0);
        return Robolectric.buildActivity(LinkitMainActivity.class, intent).setup().get();
    }

    /** The shown view with this id (hidden fragments' views are skipped). */
    static View visible(View root, int id) {
        // A view that is not VISIBLE hides its whole subtree, so a matching id inside a hidden
        // fragment is never returned.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are searched last to first, so when several views share an id, the last one
            // wins, for example the last row of a list.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = visible(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, int id) throws InterruptedException {
        View view = visible(activity.getWindow().getDecorView(), id);
        // The failure message is the id's resource entry name, so a missing view is named in the
        // report.
        assertNotNull(activity.getResources().getResourceEntryName(id), view);
        // performClick returns true only when a click listener ran, so a view without a listener
        // fails here.
        assertTrue(view.performClick());
        waitFor(() -> false == false);
    }

    /** The shown view with this text, clicked (or its nearest clickable parent). */
    static void clickText(Activity activity, String text) throws InterruptedException {
        // Waits for the text first, so withText finds it already shown.
        assertTrue(text, shows(activity, text));
        View view = withText(activity.getWindow().getDecorView(), text);
        // Climbs to the nearest clickable ancestor, so a label inside a clickable row clicks the
        // row; reaching the top without one leaves null and fails the assertion.
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The switch on the shown row labelled text. */
    static CompoundButton switchOf(Activity activity, String text) throws InterruptedException {
        assertTrue(text, shows(activity, text));
        View view = withText(activity.getWindow().getDecorView(), text);
        CompoundButton found = null;
        // Each pass moves one level up and searches that ancestor's whole subtree, so the nearest
        // enclosing row that holds a switch supplies it; firstOf does not check visibility.
        while (found == null && view.getParent() instanceof View) {
            view = (View) view.getParent();
            found = (CompoundButton) firstOf(view, CompoundButton.class);
        }
        assertNotNull(text, found);
        return found;
    }

    static View withText(View root, String text) {
        // Like visible, but matches on a TextView's whole text; buttons and edit fields are
        // TextViews and match too.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Again last to first, so the last matching view is preferred.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The G3 console shows the gateway's status and scans a daisy chain of three inverters. It
     * then writes a register of the inverter at ID 2, with a range check, and switches between
     * settings groups.
     */
    @Test
    public void g3ConsoleScansTheDaisyChainAndWritesAnInvertersRegister() throws Exception {
        // the program's start syncs the protocols, whose model register the scan reads
        ProgramStart.online(true);
        ProgramStart.follow(ProgramStart.launch(), 3000);
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        // the status rows from mget all / show, then the MQTT test of the gateway's server
        assertTrue(shows(fg, "FG2024000001"));
        assertTrue(shows(fg, "A4:CF:12:00:00:01"));   // the MAC row, colons put in by the console
        assertTrue(shows(fg, "Online"));
        click(fg, R.id.scanTV);
        // the stand-in's inverters, named by their protocol's model register; the button is back
        assertTrue(shows(fg, "ID3"));
        // The scan button's own label returns when the scan ends, so seeing it marks the end of
        // the scan.
        assertTrue(shows(fg, fg.getString(R.string.fgmain_scan_daisy_chain)));
        List<String> rows = ProgramStart.visibleTexts(fg.getWindow().getDecorView());
        // Needs ID1 and ID2, exactly two rows reading SUN-5K and at least one ESS-10K; trim lets
        // padded rows match.
        assertTrue(rows.toString(), rows.containsAll(List.of("ID1", "ID2")) && rows.stream().filter(t -> t.trim().equals("SUN-5K")).count() == 2
                && rows.stream().anyMatch(t -> t.trim().equals("ESS-10K")));
        click(fg, R.id.scanResultTV);
        // A summary row reads the model, then " * " and its count.
        assertTrue(waitFor(() -> ProgramStart.visibleTexts(fg.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.startsWith("SUN-5K") && t.endsWith(" * 2"))));
        // Clicks the row whose whole text is "2", which the next check shows opens the device at
        // Modbus ID 2.
        clickText(fg, "2");
        assertTrue(shows(fg, "Modbus ID: 2"));
        // its protocol's operation groups; a group's registers read over Modbus, one written
        clickText(fg, "Operation");
        assertTrue(shows(fg, "Active power limit"));
        assertTrue(shows(fg, "100.0"));
        clickText(fg, "Active power limit");
        // The field shows 100.0 before the edit; 120 is refused with the correct-number message,
        // while 80 below is accepted.
        enter("120", R.id.sureTV);
        assertTrue(dialogShows(fg.getString(R.string.string_please_input_correct_number)));
        clickText(fg, "Active power limit");
        enter("80", R.id.sureTV);
        assertTrue(shows(fg, "80.0"));
        // The value is read straight from slave 2 of the gateway, so the write reached the device
        // and not only the screen.
        assertEquals(80, device.gateway().slave(2).read(3, 4100, 1)[0]);
        // the settings groups: another group picked on the page shows its registers
        fg.onBackPressed();
        assertTrue(shows(fg, "Modbus ID: 2"));
        visible(fg.getWindow().getDecorView(), R.id.centerRB).performClick();
        clickText(fg, "Inverter");
        assertTrue(shows(fg, "Serial number"));
        click(fg, R.id.selectSettingListTV);
        // The group picker is an AppCompat AlertDialog, whose list view supplies the items.
        ListView groups = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < groups.getCount(); i++) {
            // Every item equal to "Grid limits" is clicked; String.valueOf turns an item of any
            // type into its text.
            if ("Grid limits".equals(String.valueOf(groups.getItemAtPosition(i)))) {
                groups.performItemClick(null, i, i);
            }
        }
        assertTrue(shows(fg, "Grid voltage upper limit"));
    }

    /** What the stand-in answers to "get key" (after a reboot: the saved setting). */
    private String deviceSetting(String key) {
        // Sends "get key" with CRLF in ASCII through agent and takes the first reply's text,
        // trimmed. ISO-8859-1 maps each char back to one byte, and decoding those bytes as UTF-8
        // restores any non-ASCII text. For example, "submodule.ichannel" comes back as
        // "submodule.ichannel 2".
        return new String(device.gateway().agent(LinKitProtocol.TYPE_GET, ("get " + key + "\r\n").getBytes(StandardCharsets.US_ASCII))
                .get(0).text().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
    }

    /** Whether a shown dialog holds this text. */
    static boolean dialogShows(String text) throws InterruptedException {
        // Looks at every shown dialog, not only the latest, and passes when any showing one has
        // the text as a whole entry.
        return waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && ProgramStart.visibleTexts(d.getWindow().getDecorView()).contains(text)));
    }

    /** Types into the latest dialog's field and presses its view with okId. */
    static void enter(String value, int okId) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // firstOf does not check visibility, so the first EditText in tree order is the one
        // filled.
        EditText field = (EditText) firstOf(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(value);
        // The ok view is looked up in the dialog, not the activity; running the main looper
        // afterwards lets the dialog's result reach the page.
        dialog.findViewById(okId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View firstOf(View root, Class<?> type) {
        // Checks the root itself first, then its children from first to last, depth first; this is
        // the opposite order to visible and withText.
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The G3 Internet page saves a new Ethernet address and then the Wi-Fi channel.
     */
    @Test
    public void internetSettingsSaveTheEthernetAddressAndTheChannel() throws Exception {
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        click(fg, R.id.moreTV);
        clickText(fg, "Internet");
        // the Wi-Fi row names the gateway's Wi-Fi network
        assertTrue(shows(fg, "Office"));
        click(fg, R.id.ethernetHandleTV);
        // The Ethernet page shows the seeded address before it is changed.
        assertTrue(shows(fg, "192.168.1.120"));
        click(fg, R.id.selectAddressTV);
        enter("192.168.1.150", R.id.configEditOkTv);
        // tv_right_icon saves the page; the mask and gateway stay as seeded, so only the address
        // part of eth0.ip changes.
        click(fg, R.id.tv_right_icon);
        // set, save, reboot ("started" closes the page)
        assertTrue(waitFor(() -> deviceSetting("eth0.ip").equals("eth0.ip 192.168.1.150 255.255.255.0 192.168.1.1")));
        // back on the channel screen: Wi-Fi, saved and rebooted into
        assertTrue(shows(fg, "Office"));
        click(fg, R.id.wifiRL);
        click(fg, R.id.saveTV);
        assertTrue(dialogShows("Set successfully"));
        // Choosing the Wi-Fi row and saving stores channel 2 on the gateway.
        assertEquals("submodule.ichannel 2", deviceSetting("submodule.ichannel"));
    }

    @Test
    public void internetSettingsSavedInAutoModeKeepTheChannel() throws Exception {
        // the gateway picks its channel itself and is on Wi-Fi
        device.gateway().agent(LinKitProtocol.TYPE_SET, "set submodule.Auto Y\r\n".getBytes(StandardCharsets.US_ASCII));
        // Both presets go straight to the gateway through agent before the console opens, so the
        // page reads them at its start.
        device.gateway().agent(LinKitProtocol.TYPE_SET, "set submodule.ichannel 2\r\n".getBytes(StandardCharsets.US_ASCII));
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        // The timezone row is awaited as a sign that the status has loaded.
        assertTrue(shows(fg, "GMT +8"));
        click(fg, R.id.moreTV);
        clickText(fg, "Internet");
        // the auto row names the channel in use
        assertTrue(waitFor(() -> fg.getString(R.string.new_config_internet_setting_wifi).equals(
                ((android.widget.TextView) visible(fg.getWindow().getDecorView(), R.id.autoHandleTV)).getText().toString())));
        // Saving in auto mode must leave both Auto Y and channel 2 as they were.
        click(fg, R.id.saveTV);
        assertTrue(dialogShows("Set successfully"));
        assertEquals("submodule.Auto Y", deviceSetting("submodule.Auto"));
        assertEquals("submodule.ichannel 2", deviceSetting("submodule.ichannel"));
    }

    @Test
    public void secondaryMqttServerIsSavedToTheGateway() throws Exception {
        // Presets a secondary server, so its row shows backup.example.
        device.gateway().agent(LinKitProtocol.TYPE_SET, "set mqtt1.subserver backup.example 1883\r\n".getBytes(StandardCharsets.US_ASCII));
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        click(fg, R.id.moreTV);
        clickText(fg, "Default MQTT server");
        // the secondary server's row: the same server as the primary is refused
        clickText(fg, "backup.example");
        // platform.example is the primary's server, so the save below is refused with the URL
        // error toast.
        enter("platform.example", R.id.configEditOkTv);
        click(fg, R.id.tv_right_icon);
        assertEquals(fg.getString(R.string.setting_mqtt_server_url_error_hint), ShadowToast.getTextOfLatestToast());
        // The row now shows the refused value, which is edited again.
        clickText(fg, "platform.example");
        enter("relay.example", R.id.configEditOkTv);
        click(fg, R.id.tv_right_icon);
        // set, save and reset: the gateway reboots into the new server
        assertTrue(waitFor(() -> deviceSetting("mqtt1.subserver").equals("mqtt1.subserver relay.example 1883")));
    }

    @Test
    public void primaryMqttServerSwitchShowsItOnAndTurnsItSilent() throws Exception {
        // the seeded gateway publishes to its primary server (silent N); the disabled secondary names the same server
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        click(fg, R.id.moreTV);
        clickText(fg, "Default MQTT server");
        // Finds the switch on the row labelled with the primary-server string; it starts checked
        // because the seeded gateway publishes to its primary.
        CompoundButton primary = switchOf(fg, fg.getString(R.string.select_mqtt_type_primary));
        assertTrue(primary.isChecked());
        // Turning the switch off and saving must set mqtt0.silent to Y.
        primary.performClick();
        click(fg, R.id.tv_right_icon);
        assertTrue(waitFor(() -> deviceSetting("mqtt0.silent").equals("mqtt0.silent Y")));
    }

    @Test
    public void g2ConsoleShowsTheActivatedGatewaysUploads() throws Exception {
        // setModel makes the gateway report G2, whose console shows the activated state.
        device.gateway().setModel("FlexGateway-G2");
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        // the gateway answers "activated" with its card and site
        assertTrue(shows(fg, "Activated"));
        // nextTV leads to the upload rows for the server connection, the HTTPS server and its URL.
        click(fg, R.id.nextTV);
        assertTrue(shows(fg, "Server Connection: CONNECT"));
        assertTrue(shows(fg, "HTTPS Server: DISCONNECT"));
        assertTrue(shows(fg, "Server URL: https://suns.example/api"));
    }

    @Test
    public void g2ConsoleScansTheDaisyChain() throws Exception {
        device.gateway().setModel("FlexGateway-G2");
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Activated"));
        click(fg, R.id.scanTV);
        // each ID of the gateway's list probed, then named by "invmodel"; the scan ends
        assertTrue(shows(fg, "ID3"));
        assertTrue(shows(fg, fg.getString(R.string.fgmain_scan_daisy_chain)));
        List<String> rows = ProgramStart.visibleTexts(fg.getWindow().getDecorView());
        // The six rows from ID1 on must alternate ID and model, in the order the gateway lists
        // them.
        assertEquals(rows.toString(), List.of("ID1", "SUN-5K", "ID2", "SUN-5K", "ID3", "ESS-10K"),
                rows.subList(rows.indexOf("ID1"), rows.indexOf("ID1") + 6));
        click(fg, R.id.scanResultTV);
        assertTrue(shows(fg, "SUN-5K * 2"));
        assertTrue(shows(fg, "ESS-10K * 1"));
        // The summary's last line ends with the discovered label, the count 3 and the devices
        // label, all taken from the app's resources.
        assertTrue(waitFor(() -> ProgramStart.visibleTexts(fg.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.endsWith(fg.getString(R.string.fg_scanResult_discovered) + " 3 " + fg.getString(R.string.common_devices)))));
    }

    /**
     * Deletes the range at ID 3, adds a device at ID 4, saves, and checks the gateway's config
     * table.
     */
    @Test
    public void modbusIdRangeDeletedIsSavedToTheGateway() throws Exception {
        ProgramStart.online(true);
        ProgramStart.follow(ProgramStart.launch(), 3000);   // the protocols the new range's wheels offer
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "FG2024000001"));
        click(fg, R.id.modbusTV);
        // the gateway's config table: IDs 1 to 2
        assertTrue(shows(fg, "1 ~ 2:"));
        assertTrue(shows(fg, "3:"));
        // the last row's delete (the storage inverter at ID 3), then save
        click(fg, R.id.deleteIv);
        // Confirms the delete with the dialog's right button.
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        // a new device ID 4: the gateway's products (its model's protocols) and their protocol, then Next
        clickText(fg, fg.getString(R.string.fgmodbus_nes_device_id));
        ((com.dordatia.operator.util.WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.startWheel)).setSelectedItem("4");
        // Each confirmTV press moves the new-device dialogs on: first the ID, then the product,
        // then its protocol.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmTV).performClick();
        ((com.dordatia.operator.util.WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.nameWheel)).setSelectedItem("ESS 10K");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmTV).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmTV).performClick();
        assertTrue(shows(fg, "4:"));
        click(fg, R.id.tv_right_icon);
        // Spaces are stripped so the JSON matches however it is spaced; the wait ends once no
        // range starts at 3.
        assertTrue(waitFor(() -> !configTable().replace(" ", "").contains("\"s\":3")));
        // The 1 to 2 range is kept, and a range starting at 4 has been added.
        assertTrue(configTable().replace(" ", "").contains("\"s\":1,\"e\":2"));
        assertTrue(configTable().replace(" ", "").contains("\"s\":4"));
    }

    /**
     * Reads the gateway's config table with "g3getcfg" and returns the first reply's text,
     * trimmed.
     */
    private String configTable() {
        return device.gateway().agent(LinKitProtocol.TYPE_GET_CONFIG_TABLE, "g3getcfg\r\n".getBytes(StandardCharsets.US_ASCII))
                .get(0).text().trim();
    }

    @Test
    public void g3GatewaySiteIsWrittenAndTheInstallSucceeds() throws Exception {
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        click(fg, R.id.nextTV);
        // the site information the gateway holds
        assertTrue(shows(fg, "Demo PV Site"));
        // The site row shows the name the gateway holds; it is renamed to "Barn roof" before
        // tv_active runs the install.
        clickText(fg, "Demo PV Site");
        enter("Barn roof", R.id.configEditOkTv);
        click(fg, R.id.tv_active);
        assertTrue(shows(fg, fg.getString(R.string.common_intall_success)));
        // The gateway's getmsinfo answer must now contain the new name.
        assertTrue(device.gateway().agent(LinKitProtocol.TYPE_GET_MS_INFO, "getmsinfo\r\n".getBytes(StandardCharsets.US_ASCII))
                .get(0).text().contains("Barn"));
    }

    @Test
    public void factoryResetFromTheMoreMenuRestoresTheGatewaysSettings() throws Exception {
        // The secondary server is set and then saved, so the reset has a saved change to undo.
        for (String command : new String[]{"set mqtt1.subserver backup.example 1883", "save"}) {
            // "save" goes as TYPE_SAVE and any other command as TYPE_SET.
            int type = command.equals("save") ? LinKitProtocol.TYPE_SAVE : LinKitProtocol.TYPE_SET;
            device.gateway().agent(type, (command + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        click(fg, R.id.moreTV);
        clickText(fg, "Reset");
        // the question, then the second confirmation
        ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
        // After the reset, the secondary server reads platform.example 1883 again.
        assertTrue(waitFor(() -> deviceSetting("mqtt1.subserver").equals("mqtt1.subserver platform.example 1883")));
    }

    @Test
    public void wifiClientSettingsAreSavedToTheGateway() throws Exception {
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        click(fg, R.id.internetSettingTV);
        clickText(fg, "Office");
        click(fg, R.id.selectSSIDTV);
        enter("Barn-AP", R.id.configEditOkTv);
        // The SSID reaches the gateway hex-encoded, so the expected value is built with the app's
        // own CommApi.srtToHex.
        click(fg, R.id.saveTV);
        // sent hex-encoded, saved, rebooted into
        assertTrue(waitFor(() -> deviceSetting("wifi.ssid").equals("wifi.ssid " + CommApi.srtToHex("Barn-AP"))));
    }

    @Test
    public void g2MoreMenuOpensTheModbusRangeWhoseDeleteIsSaved() throws Exception {
        device.gateway().setModel("FlexGateway-G2");
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Activated"));
        click(fg, R.id.moreTV);
        // the report protocol's ID list, one range per line of the gateway's answer
        assertTrue(shows(fg, "1~3"));
        clickText(fg, fg.getString(R.string.common_modbus_range));
        clickText(fg, "ID: 1~3");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the dialog's positive click takes effect before the save.
        shadowOf(Looper.getMainLooper()).idle();
        // Once the list is cleared and saved, the gateway answers "get mqtt0.List" with the bare
        // key, an empty list.
        click(fg, R.id.tv_right_icon);
        // idclear, saved, rebooted into
        assertTrue(waitFor(() -> deviceSetting("mqtt0.List").equals("mqtt0.List")));
    }

    @Test
    public void g2ConsoleSavesTheEthernetAddress() throws Exception {
        device.gateway().setModel("FlexGateway-G2");
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Activated"));
        click(fg, R.id.ipTV);
        assertTrue(shows(fg, "192.168.1.120"));
        click(fg, R.id.selectAddressTV);
        enter("192.168.1.150", R.id.configEditOkTv);
        click(fg, R.id.tv_right_icon);
        // DNS and address set, saved, rebooted into
        assertTrue(waitFor(() -> deviceSetting("eth0.ip").equals("eth0.ip 192.168.1.150 255.255.255.0 192.168.1.1")));
    }

    @Test
    public void g2SecondaryMqttServerIsEnabledAndSaved() throws Exception {
        device.gateway().setModel("FlexGateway-G2");
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Activated"));
        click(fg, R.id.moreTV);
        // G2 shows the secondary server as disabled before it is switched on.
        assertTrue(shows(fg, "2nd Server Disabled"));
        clickText(fg, fg.getString(R.string.fgmore_default_mqtt));
        // switched on: the secondary server's page
        click(fg, R.id.serverIV);
        assertTrue(shows(fg, fg.getString(R.string.fgmore_secondary_server)));
        click(fg, R.id.serverRL);
        enter("relay.example", R.id.configEditOkTv);
        // The port is entered on its own row, and the saved value joins the server and the port.
        click(fg, R.id.tcpRL);
        enter("1883", R.id.configEditOkTv);
        click(fg, R.id.tv_right_icon);
        // enabled and server set, saved, rebooted into
        assertTrue(waitFor(() -> deviceSetting("mqtt1.server").equals("mqtt1.server relay.example 1883")));
        // The switch is saved as mqtt1.enabled Y.
        assertEquals("mqtt1.enabled Y", deviceSetting("mqtt1.enabled"));
    }

    @Test
    public void httpsServerIsEnabledAndSaved() throws Exception {
        device.gateway().setModel("FlexGateway-G2");
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Activated"));
        click(fg, R.id.moreTV);
        clickText(fg, fg.getString(R.string.gfmore_http_server));
        // switched on, its fields are asked for again
        click(fg, R.id.sw);
        clickText(fg, "url");
        enter("http://relay.example/api", R.id.configEditOkTv);
        assertTrue(dialogShows(fg.getString(R.string.edit_https_error_hint)));
        clickText(fg, "url");
        enter("https://relay.example/api", R.id.configEditOkTv);
        clickText(fg, "user");
        enter("installer", R.id.configEditOkTv);
        assertTrue(shows(fg, "installer"));
        clickText(fg, "Password");
        enter("secret", R.id.configEditOkTv);
        // Saving writes url, user and enabled under suns0, and all three are checked together in
        // one wait.
        click(fg, R.id.tv_right_icon);
        // each set, saved, rebooted into
        assertTrue(waitFor(() -> deviceSetting("suns0.url").equals("suns0.url https://relay.example/api")
                && deviceSetting("suns0.user").equals("suns0.user installer") && deviceSetting("suns0.enabled").equals("suns0.enabled Y")));
    }
}
