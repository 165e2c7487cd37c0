/*
 * Drives the FlexGateway console under Robolectric against a local cloud server and a simulated
 * gateway reached over BLE, then checks what each flow left in the cloud store or in the gateway's
 * own settings. Each test builds a Gateway, sets its model where needed and calls advertise; start
 * brings up the cloud before that, and stop tears down the link, radio, device and cloud in that
 * order. The UI is driven through the shared helpers (click, enter, next, shows, dialogShows), and
 * every asynchronous reply is awaited with until before the assertion that reads it.
 */
package com.dordatia.operator.smart_link.ui;

import static com.dordatia.operator.smart_link.ui.DgConsoleTest.click;
import static com.dordatia.operator.smart_link.ui.DgConsoleTest.dialogShows;
import static com.dordatia.operator.smart_link.ui.DgConsoleTest.enter;
import static com.dordatia.operator.smart_link.ui.DgConsoleTest.next;
import static com.dordatia.operator.smart_link.ui.SmartLinkTest.open;
import static com.dordatia.operator.smart_link.ui.SmartLinkTest.shows;
import static com.dordatia.operator.smart_link.ui.SmartLinkTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dordatia.BleRadio;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.smart_link.data.repository.LinkRepository;
import com.dordatia.operator.smart_link.ui.fg.FgInfo;
import com.dordatia.operator.smart_link.ui.fg.fg_g2_activation.FgG2ActivatedActivity;
import com.dordatia.operator.smart_link.ui.fg.next.FgG3CreateSuccessActivity;
import com.dordatia.operator.ui.activity.AccountTest;
import com.dordatia.operator.ui.activity.MainActivity;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The FlexGateway console with the cloud: a G2 gateway's activation and reset, a G3 gateway's site. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FgActivationTest {
    /**
     * Set only by advertise, which every test here calls; stop dereferences both without a null
     * check.
     */
    private DeviceServer device;
    private BleRadio radio;
    /**
     * Started fresh in start for each test and stopped in stop, so store contents never carry over
     * between tests.
     */
    private CloudServer cloud;

    @Before
    public void start() throws Exception {
        FgInfo.INSTANCE.clear();   // a fresh app: no gateway's information from an earlier test
        cloud = ProgramStart.startCloud();
        // Puts the app online before any screen opens, so the console's requests go to the cloud
        // server just started.
        ProgramStart.online(true);
        // Turns location services on through Robolectric's LocationManager shadow before any
        // console connects over BLE.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).setLocationEnabled(true);
    }

    /**
     * Starts the gateway's DeviceServer with start(0) and advertises it on the simulated radio
     * with what start returns; it must run before SmartLinkTest.connect, which links to the
     * advertised gateway.
     */
    private void advertise(Gateway gateway) throws Exception {
        device = new DeviceServer(gateway);
        radio = BleRadio.advertise(device.start(0), gateway);
    }

    @After
    public void stop() {
        // The repository may be absent when a test never connected, hence the null check; the link
        // is closed before the radio and device it runs over are stopped.
        LinkRepository repository = LinkRepository.Companion.getRepository();
        if (repository != null) repository.disconnect();
        radio.stop();
        device.stop();
        cloud.stop();
    }

    /** The console, once its menu (activate / activated / next) is enabled by the status it read. */
    private Activity console() throws Exception {
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.showStatusBtn).performClick();   // test the connection: the server link it reports
        until(15000, () -> menu(console).isEnabled());
        assertTrue(ProgramStart.visibleTexts(console.getWindow().getDecorView()).toString(), menu(console).isEnabled());
        return console;
    }

    /** The console's menu item as its title bar shows it now. */
    private static android.view.MenuItem menu(Activity console) {
        // Looked up afresh on each call, because until polls it repeatedly while the toolbar's
        // menu state changes.
        return ((androidx.appcompat.widget.Toolbar) console.findViewById(R.id.titleBar)).getMenu().findItem(R.id.menu1);
    }

    @Test
    public void g2GatewayIsActivatedOnTheCloud() throws Exception {
        // An unactivated G2, so the menu leads into the activation flow starting with the
        // installer's email.
        Gateway gateway = Gateway.seeded().unactivated();
        gateway.setModel("LinKIT-G2");
        advertise(gateway);
        Activity console = console();
        shadowOf(console).clickMenuItem(R.id.menu1);
        Activity email = next(console);
        ((EditText) email.findViewById(R.id.emailEt)).setText("installer");
        email.findViewById(R.id.nextBtn).performClick();
        assertTrue(dialogShows(email.getString(R.string.error_email_format_incorrect)));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // past the button's debounce
        ((EditText) email.findViewById(R.id.emailEt)).setText("installer@example.com");
        email.findViewById(R.id.nextBtn).performClick();
        Activity settings = next(email);

        click(settings, 0);                                   // the site: the installer's sites on the cloud
        // The pick intent is kept so the sites screen's result can be handed back to settings
        // further down.
        Intent pick = shadowOf(settings).getNextStartedActivity();
        Activity sites = open(pick);
        RecyclerView list = sites.findViewById(R.id.recyclerView);
        // Waits for at least two rows, since the row at position 1 is the one read and clicked.
        until(5000, () -> list.getAdapter().getItemCount() > 1);
        String siteName = ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nameTv)).getText().toString();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Robolectric does not route a finished activity's result back by itself, so the sites
        // screen's result code and intent are delivered to settings by hand.
        shadowOf(settings).receiveResult(pick, shadowOf(sites).getResultCode(), shadowOf(sites).getResultIntent());
        until(3000, () -> shows(settings, siteName));
        assertTrue(shows(settings, siteName));
        click(settings, 1);                                   // the gateway's name
        enter("Carport gateway");
        settings.findViewById(R.id.nextBtn).performClick();
        // Waits up to 5 s for the cloud's reply to the activation request.
        until(5000, () -> dialogShows(settings.getString(R.string.fg_activate_success)));
        assertTrue(dialogShows(settings.getString(R.string.fg_activate_success)));

        // Scans the cloud store for the gateway's serial; if none matches, stored stays null and
        // the next assertion throws.
        Map<String, Object> stored = null;
        for (Map<String, Object> g : cloud.store.gateways) if ("FG2024000001".equals(g.get("sn"))) stored = g;
        assertEquals("Carport gateway", stored.get("assetAlias"));
        Map<String, Object> site = null;
        for (Map<String, Object> s : cloud.store.sites) if (siteName.equals(s.get("siteName"))) site = s;
        // The site chosen in the UI must be linked by its cloud id, not just by name.
        assertEquals(site.get("id"), stored.get("siteId"));
    }

    @Test
    public void g2ResetRestoresTheGatewayAndTellsTheCloud() throws Exception {
        // Logs in before connecting, so the reset report reaches the cloud under the installer's
        // account.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AccountTest.logIn(login, "installer@example.com", "Demo1234"));
        Gateway gateway = Gateway.seeded();
        gateway.setModel("LinKIT-G2");
        advertise(gateway);
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        click(more, 7);                                       // reset: factory settings, restart
        // Accepts the confirmation prompt; the reset request is sent only after it.
        DgConsoleTest.confirm();
        until(15000, () -> dialogShows(more.getString(R.string.common_reset_success)));
        assertTrue(dialogShows(more.getString(R.string.common_reset_success)));
        Map<String, Object> stored = null;
        for (Map<String, Object> g : cloud.store.gateways) if ("FG2024000001".equals(g.get("sn"))) stored = g;
        assertTrue(stored.get("resetAt") != null);           // the cloud told of the reset
    }

    @Test
    public void g2ModbusRangeIsSavedAndReadBack() throws Exception {
        Gateway gateway = Gateway.seeded();
        gateway.setModel("LinKIT-G2");
        advertise(gateway);
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.modbusRangeBtn).performClick();
        Activity range = next(console);
        until(8000, () -> shows(range, "1 ~ 3:"));           // the IDs of the gateway's Modbus master
        assertTrue(shows(range, "1 ~ 3:"));
        RecyclerView list = range.findViewById(R.id.recyclerView);
        // Opens the add dialog, whose confirm at its default start ID is refused.
        FgConsoleTest.textIn(list, range.getString(R.string.fgmodbus_nes_device_id)).performClick();   // "add": 1 is taken
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmTV).performClick();
        assertTrue(dialogShows(range.getString(R.string.fgmodbus_id_occupied)));
        // Deletes the first row, the one holding IDs 1 ~ 3, so the saved list is left empty.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteIv).performClick();
        DgConsoleTest.confirm();
        shadowOf(range).clickMenuItem(R.id.menu1);
        until(15000, () -> dialogShows(range.getString(R.string.save_config_success)));
        assertTrue(dialogShows(range.getString(R.string.save_config_success)));
        assertEquals("", gateway.setting("modm0.List"));      // saved, kept over the restart
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // past the button's debounce
        console.findViewById(R.id.modbusRangeBtn).performClick();
        Activity again = next(console);
        // A condition that is never true makes until wait its full 3 s; the absence checked next
        // cannot be polled for, because it also holds before the list has loaded.
        until(3000, () -> false);                             // time for the gateway's list to load
        assertTrue(!shows(again, "1 ~ 3:"));
    }

    @Test
    public void g2EthernetAddressIsSavedAndReadBack() throws Exception {
        Gateway gateway = Gateway.seeded();
        gateway.setModel("LinKIT-G2");
        advertise(gateway);
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.internetSettingBtn).performClick();   // a G2: straight to its Ethernet
        Activity ethernet = next(console);
        until(5000, () -> shows(ethernet, "192.168.1.120"));
        click(ethernet, 1);                                   // its IP address
        enter("192.168.1.140");
        shadowOf(ethernet).clickMenuItem(R.id.menu1);
        until(15000, () -> dialogShows(ethernet.getString(R.string.common_save_success)));
        assertTrue(dialogShows(ethernet.getString(R.string.common_save_success)));
        // The stored value carries more after the address, and the trailing space keeps a longer
        // address such as 192.168.1.1400 from matching.
        assertTrue(gateway.setting("eth0.ip").startsWith("192.168.1.140 "));   // saved, kept over the restart
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // past the button's debounce
        console.findViewById(R.id.internetSettingBtn).performClick();
        Activity again = next(console);
        until(5000, () -> shows(again, "192.168.1.140"));
        assertTrue(shows(again, "192.168.1.140"));
    }

    @Test
    public void activatedG2ShowsItsActivation() throws Exception {
        Gateway gateway = Gateway.seeded();
        gateway.setModel("LinKIT-G2");
        advertise(gateway);
        Activity console = console();
        // On an activated G2 the same menu item opens the activation details instead of the email
        // step.
        shadowOf(console).clickMenuItem(R.id.menu1);
        Activity activated = next(console);
        assertEquals(FgG2ActivatedActivity.class, activated.getClass());
        // The title is filled in only after the gateway's reply, so it is awaited before being
        // compared.
        until(5000, () -> "FG2024000001".contentEquals(activated.getTitle()));
        assertEquals("FG2024000001", activated.getTitle().toString());   // the card the gateway reports
        assertTrue(shows(activated, "Site Name: Demo+PV+Site"));   // its site, URL-encoded as the app writes it to a gateway
        assertTrue(shows(activated, "Server Connection: CONNECT"));   // MQTT on, HTTPS push off
        assertTrue(shows(activated, "HTTPS Server: DISCONNECT"));
        assertTrue(shows(activated, "Last Upload: NoTime"));
    }
    @Test
    public void g3SiteIsCreatedOnTheGateway() throws Exception {
        ProgramStart.follow(ProgramStart.launch(), 3000);      // the start syncs the countries and time zones
        // The seeded gateway keeps its own model here, unlike the G2 tests, which set LinKIT-G2.
        advertise(Gateway.seeded());
        Activity console = console();
        shadowOf(console).clickMenuItem(R.id.menu1);
        Activity create = next(console);
        // With every field empty the next button must be refused with the completion tip.
        create.findViewById(R.id.nextBtn).performClick();
        assertTrue(dialogShows(create.getString(R.string.input_complete_tip)));
        click(create, 0);
        enter("Lake site");
        click(create, 1);
        enter("Lake gateway");
        for (int row = 2; row <= 3; row++) {                  // country, time zone: the first of the synced lists
            click(create, row);
            RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.listRv);
            options.findViewHolderForAdapterPosition(0).itemView.performClick();
            // Runs the main looper so the dialog's choice reaches the form before the next row is
            // clicked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        create.findViewById(R.id.nextBtn).performClick();
        Activity success = next(create);
        assertEquals(FgG3CreateSuccessActivity.class, success.getClass());
        // Checked on the gateway itself, where the G3 site is written, rather than in the cloud
        // store.
        assertEquals("Lake site", device.gateway().siteInfo().get("siteName"));
        assertEquals("Lake gateway", device.gateway().siteInfo().get("assetAlias"));
    }
}
