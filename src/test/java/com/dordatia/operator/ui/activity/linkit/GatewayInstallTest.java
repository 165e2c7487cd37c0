/*
 * These tests drive the LinKIT console's installation flows under Robolectric, against a loopback
 * gateway stub and a stub cloud. The flows are activating a G2 gateway through the site-owner
 * check, validating the install form, sending or saving the commissioning log, syncing a recorded
 * factory reset, and installing a gateway on a new site whose upload waits for the network. Each
 * test gets a freshly seeded gateway and cloud from start, and stop tears both down. The helpers
 * logIn and openLog supply a stored user token and the send-log screen. ProgramStart.online
 * switches the network state to reach offline branches, and results are checked in cloud.store, in
 * the local ORM lists or on the gateway itself.
 */
package com.dordatia.operator.ui.activity.linkit;

import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.click;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.clickText;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.dialogShows;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.enter;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.open;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.util.Map;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.SPUtils;
import com.dordatia.operator.model.ToInstallModel;
import com.dordatia.operator.ui.activity.MainActivity;
import com.dordatia.operator.ui.activity.ActivateSiteDialogActivity;
import com.dordatia.operator.ui.activity.CheckSiteownerActivity;
import com.dordatia.operator.ui.activity.NewGatewayActivity;
import com.dordatia.operator.ui.activity.ResetGatewayDialogActivity;
import com.dordatia.operator.ui.activity.SendEditLogActivity;
import com.dordatia.operator.ui.activity.SendEditLogErrorActivity;
import com.dordatia.operator.util.Constants;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.MyUserLiteOrm;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** New-gateway installation over LinKIT: the G2 console hands a gateway of no site to the site owner's install. */
@RunWith(RobolectricTestRunner.class)
public class GatewayInstallTest {
    /**
     * Gateway stub for the current test; it is rebuilt from Gateway.seeded() before every test, so
     * changes such as setModel never carry over.
     */
    private DeviceServer device;
    /**
     * Cloud stub started per test; its store is where uploaded logs, devices and sites are
     * asserted.
     */
    private CloudServer cloud;

    /**
     * Runs before each test, so every test sees a seeded gateway, a running cloud and the online
     * state.
     */
    @Before
    public void start() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        System.setProperty("device.host", "127.0.0.1");
        // The port passed is 0 and start returns the number that goes into device.port, so the
        // property is set only once the stub is listening and is in place before any test opens
        // the console.
        System.setProperty("device.port", String.valueOf(device.start(0)));
        cloud = ProgramStart.startCloud();
        // Starts each test online; tests that go offline switch it themselves.
        ProgramStart.online(true);
    }

    @After
    public void stop() throws InterruptedException {
        // The device is stopped through ProgramStart rather than directly, and the cloud after it.
        ProgramStart.stopDevice(device);
        cloud.stop();
    }

    @Test
    public void installerActivatesAGatewayOnTheOwnersSite() throws Exception {
        // The model must be set before the console opens, since open reads the gateway at connect
        // time.
        device.gateway().setModel("FlexGateway-G2");
        // a gateway that no site holds yet
        device.gateway().agent(LinKitProtocol.TYPE_SET_MS_INFO, "setmsinfo {\"siteName\":\"\"}\r\n".getBytes(StandardCharsets.US_ASCII));
        // ONLY_B4E_TYPE is the start type that opens the console for the Flex gateway.
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Activate"));
        // The test button must report the server connection before nextTV moves on to saving.
        click(fg, R.id.testTV);
        assertTrue(shows(fg, "Connected to the server"));
        click(fg, R.id.nextTV);
        // save and reboot (2 s later), then the site owner's check
        assertTrue(ProgramStart.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        // follow yields the activity that fg starts, allowing up to 1000 ms for it.
        Activity owner = ProgramStart.follow(fg, 1000);
        assertEquals(CheckSiteownerActivity.class, owner.getClass());
        ((EditText) owner.findViewById(R.id.site_owner_et)).setText("nobody@example.com");
        owner.findViewById(R.id.next_tv).performClick();
        // The screen's visible texts serve as the failure message, so a wrong reply shows what was
        // on screen.
        assertTrue(ProgramStart.visibleTexts(owner.getWindow().getDecorView()).toString(), shows(owner, "no site owner nobody@example.com"));
        ((EditText) owner.findViewById(R.id.site_owner_et)).setText("owner@example.com");
        // A second attempt on the same screen with a known owner; only this one leads on to the
        // install form.
        owner.findViewById(R.id.next_tv).performClick();
        Activity install = ProgramStart.follow(owner, 2000);
        assertEquals(NewGatewayActivity.class, install.getClass());
        // the owner's sites from the cloud
        clickText(install, install.getString(R.string.common_site_name) + " :");
        // The site list here is the owner's sites as served by the cloud stub.
        clickText(install, "Demo PV Site");
        // The right icon confirms the picked site.
        click(install, R.id.tv_right_icon);
        clickText(install, install.getString(R.string.common_gateway) + " :");
        // enter types into the open edit dialog and confirms it with configEditOkTv.
        enter("Barn gateway", R.id.configEditOkTv);
        click(install, R.id.tv_active);
        Activity activate = ProgramStart.follow(install, 2000);
        assertEquals(ActivateSiteDialogActivity.class, activate.getClass());
        assertTrue(dialogShows(activate.getString(R.string.activation_success_string)));
        // The alias typed in the form must reach the cloud record of the seeded gateway's serial.
        assertEquals("Barn gateway", cloud.store.device("FG2024000001").get("assetAlias"));
    }

    @Test
    public void ownersInstallFormWithOnlyATimeZoneIsNotSent() throws Exception {
        // The launch must finish before the install form is built, or it has no zones to list.
        ProgramStart.follow(ProgramStart.launch(), 3000);   // the synced time zones
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewGatewayActivity.class)
                .putExtra("installModel", new ToInstallModel());
        // setup runs the activity through create, start and resume, so its views can be clicked at
        // once.
        Activity install = Robolectric.buildActivity(NewGatewayActivity.class, intent).setup().get();
        clickText(install, install.getString(R.string.siteEdit_time_zone) + " :");
        ListView zones = (ListView) FlexGatewayTest.firstOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Position 1 of the zone list, the entry the next assertion expects to see shown.
        zones.performItemClick(null, 1, 1);
        assertTrue(shows(install, "Berlin (UTC+1)"));
        // With a zone but no site or gateway name, activation must not close the screen.
        click(install, R.id.tv_active);
        // no site and no gateway name: the form stays
        assertFalse(install.isFinishing());
    }

    /** The seeded installer logs in. */
    private static void logIn() throws Exception {
        // Login goes through the real login screen rather than a planted token.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account_et)).setText("installer@example.com");
        ((EditText) login.findViewById(R.id.login_pwd_et)).setText("Demo1234");
        login.findViewById(R.id.login_tv).performClick();
        // The token's default is empty, so the wait ends only once the login reply has stored a
        // token.
        assertTrue(ProgramStart.waitFor(() -> !((String) SPUtils.get(login, Constant.USER_TOKEN, "")).isEmpty()));
    }

    /** The console's send-log entry: the Wi-Fi settings, then the log of the console's rows. */
    private Activity openLog() throws Exception {
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        click(fg, R.id.sendLogTV);
        // Confirming the hint opens the Wi-Fi settings for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.hintSureTv).performClick();
        ShadowActivity shadow = shadowOf(fg);
        // A cancelled result stands in for returning from the Wi-Fi settings; only after it does
        // the console open the log screen.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Activity log = ProgramStart.follow(fg, 1000);
        assertEquals(SendEditLogActivity.class, log.getClass());
        return log;
    }

    @Test
    public void commissioningLogIsSentToTheCloudOrSavedOffline() throws Exception {
        logIn();   // the log goes with the user's token
        Activity log = openLog();
        log.findViewById(R.id.sendTV).performClick();
        // Sending closes the screen, so finishing marks the send as done.
        assertTrue(ProgramStart.waitFor(log::isFinishing));
        // Exactly one log is expected, so a duplicate upload fails the test.
        assertEquals(1, cloud.store.logs.size());
        assertTrue(cloud.store.logs.get(0).toString(), cloud.store.logs.get(0).toString().contains("FG2024000001"));
        // without a network the log is saved on the device
        log = openLog();
        // Switched after the screen is open, so only the send itself meets no network.
        ProgramStart.online(false);
        log.findViewById(R.id.sendTV).performClick();
        Activity error = ProgramStart.follow(log, 1000);
        assertEquals(SendEditLogErrorActivity.class, error.getClass());
        error.findViewById(R.id.saveTV).performClick();
        // Where the error screen's save button writes the log.
        File dir = new File(Environment.getExternalStorageDirectory(), Constants.Companion.getAPP_PIC_PATH() + "/log");
        String[] saved = dir.list();
        // list returns null when the folder does not exist, hence the null check before the count.
        assertTrue(saved != null && saved.length == 1);
    }

    @Test
    public void g2FactoryResetIsRecordedAndSyncedWhenOnlineAgain() throws Exception {
        logIn();   // the reset goes with the user's token
        device.gateway().setModel("FlexGateway-G2");
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Activated"));
        click(fg, R.id.moreTV);
        clickText(fg, fg.getString(R.string.common_reset));
        // Confirms the reset question.
        ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
        // the gateway restarts: the reset is recorded and its upload asked for
        assertTrue(ProgramStart.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Activity reset = ProgramStart.follow(fg, 1000);
        assertEquals(ResetGatewayDialogActivity.class, reset.getClass());
        // offline: the Wi-Fi settings; back online, the record is sent
        ProgramStart.online(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
        ShadowActivity shadow = shadowOf(reset);
        // get, unlike peek, takes the started intent off the queue so it can be answered below.
        Intent wifi = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());
        ProgramStart.online(true);
        // Online again before the cancelled result arrives, so the retry that follows can reach
        // the cloud.
        shadow.receiveResult(wifi, Activity.RESULT_CANCELED, null);
        assertTrue(dialogShows(reset.getString(R.string.string_sync_success)));
        // resetAt on the cloud record shows the recorded reset was synced.
        assertTrue(cloud.store.device("FG2024000001").get("resetAt") != null);
        // this gateway's record is deleted once its request succeeds (an earlier test may have left others)
        assertTrue(ProgramStart.waitFor(() -> MyUserLiteOrm.getInstance(reset).getRestFactoryList().stream()
                .noneMatch(r -> "FG2024000001".equals(r.getGatewaySn()))));
    }

    @Test
    public void newGatewayIsInstalledOnANewSiteAndUploadedWhenOnline() throws Exception {
        // The launch syncs the time zones and the server before login, both needed by the form and
        // the gateway write.
        ProgramStart.follow(ProgramStart.launch(), 3000);   // the synced time zones and server
        logIn();
        device.gateway().setModel("FlexGateway-G2");
        device.gateway().agent(LinKitProtocol.TYPE_SET_MS_INFO, "setmsinfo {\"siteName\":\"\"}\r\n".getBytes(StandardCharsets.US_ASCII));
        // a role other than the installer's gets the new-gateway form (nothing starts it so)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkitMainActivity.class)
                .putExtra("type", "ONLY_B4E_TYPE").putExtra("roleType", 1);
        // Built by hand because no screen in the app starts the console with roleType 1.
        LinkitMainActivity fg = Robolectric.buildActivity(LinkitMainActivity.class, intent).setup().get();
        assertTrue(shows(fg, "Activate"));
        click(fg, R.id.testTV);
        assertTrue(shows(fg, "Connected to the server"));
        click(fg, R.id.nextTV);
        assertTrue(shows(fg, fg.getString(R.string.fgnew_creat_gateway)));
        // the form is checked before anything is sent
        click(fg, R.id.tv_active);
        assertTrue(dialogShows(fg.getString(R.string.input_complete_tip)));
        // Dismissed so later getLatestDialog calls find the next dialog, not this tip.
        ShadowDialog.getLatestDialog().dismiss();
        clickText(fg, fg.getString(R.string.common_site_name) + " :");
        ((EditText) FlexGatewayTest.visible(fg.getWindow().getDecorView(), R.id.et_content)).setText("Barn Site");
        click(fg, R.id.tv_right_icon);
        assertTrue(shows(fg, "Barn Site"));
        clickText(fg, fg.getString(R.string.common_gateway) + " :");
        enter("Barn gateway", R.id.configEditOkTv);
        clickText(fg, fg.getString(R.string.siteEdit_time_zone) + " :");
        ListView zones = (ListView) FlexGatewayTest.firstOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Position 1 again, the entry shown next as Berlin.
        zones.performItemClick(null, 1, 1);
        assertTrue(shows(fg, "Berlin (UTC+1)"));
        click(fg, R.id.tv_active);
        // sent, saved, rebooted, read again: the install is recorded, then its upload asked for
        assertTrue(dialogShows(fg.getString(R.string.sync_action_tip)));
        // The install is stored locally before any upload, keyed here by the site name.
        assertTrue(MyUserLiteOrm.getInstance(fg).getToInstallList().stream().anyMatch(m -> "Barn Site".equals(m.getSiteName())));
        // The server setting is read back from the gateway; the reply text is turned back into raw
        // bytes, decoded again and trimmed.
        assertEquals("mqtt0.server mqtt.cloud.example 1883", new String(device.gateway().agent(LinKitProtocol.TYPE_GET,
                "get mqtt0.server\r\n".getBytes(StandardCharsets.US_ASCII)).get(0).text().getBytes(StandardCharsets.ISO_8859_1)).trim());
        // offline it waits (the Wi-Fi settings are opened); back online, the install is uploaded
        ProgramStart.online(false);
        // Confirming while offline leads to the activation screen instead of an upload.
        ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
        Activity activate = ProgramStart.follow(fg, 1000);
        assertEquals(ActivateSiteDialogActivity.class, activate.getClass());
        assertTrue(MyUserLiteOrm.getInstance(fg).getToInstallList().stream().anyMatch(m -> "Barn Site".equals(m.getSiteName())));   // kept while offline
        ProgramStart.online(true);
        // A pause and resume of the activation screen is how the test has it try again now that
        // the network is back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activate);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activate);
        assertTrue(dialogShows(activate.getString(R.string.activation_success_string)));
        // Once uploaded, the local install record is removed.
        assertTrue(MyUserLiteOrm.getInstance(fg).getToInstallList().stream().noneMatch(m -> "Barn Site".equals(m.getSiteName())));
        Map<String, Object> gateway = cloud.store.device("FG2024000001");
        assertEquals("Barn gateway", gateway.get("assetAlias"));
        // The new site must match the gateway's siteId and carry the typed name and the Berlin
        // zone.
        assertTrue(cloud.store.sites.stream().anyMatch(x -> x.get("id").equals(gateway.get("siteId"))
                && "Barn Site".equals(x.get("siteName")) && "Europe/Berlin".equals(x.get("timeZone"))));
    }
}
