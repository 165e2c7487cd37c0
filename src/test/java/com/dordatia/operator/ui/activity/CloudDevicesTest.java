/*
 * Checks the device lookup by SN, the gateway details list and the gateway SN transfer against the
 * cloud server that the Cloud rule provides. Helpers from FirmwareTest and AddSiteTest reach the
 * screens from the home and log in first. Replies arrive asynchronously, so each check waits with
 * FirmwareTest.until and then asserts again, because the wait's result is not checked. The
 * transfer test ends by looking up the new SN on the scan screen, which ties the transfer to the
 * lookup.
 */
package com.dordatia.operator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import com.dordatia.ProgramStart;
import com.dordatia.g3.ui.activity.HomePageActivity;
import com.dordatia.operator.R;
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest;
import com.dordatia.operator.mvp.site.add_site.AddSiteTest;
import com.dordatia.operator.mvp.smart_link.gateway_details.GatewayDetailsActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Device lookup by SN, gateway details and gateway transfer against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudDevicesTest {
    /**
     * As a JUnit rule, the cloud server's setup and teardown run around every test of the class.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    @Test
    public void scanDevicesLooksUpATypedSn() throws Exception {
        Activity scan = FirmwareTest.fromHome(0, 4);   // "Scan devices"
        scan.findViewById(R.id.nextTV).performClick();   // nothing typed: no lookup
        // An empty SN field starts no activity, so no intent is recorded.
        assertNull(shadowOf(scan).getNextStartedActivity());
        ((EditText) scan.findViewById(R.id.searchSNET)).setText("FG2024000001");
        scan.findViewById(R.id.nextTV).performClick();
        Activity gateway = FirmwareTest.open(shadowOf(scan).getNextStartedActivity());
        TextView info = gateway.findViewById(R.id.scanInfoTV);
        // FG2024000001 is a known gateway; its page fills the info text once the reply names its
        // site.
        FirmwareTest.until(5000, () -> info.getText().toString().contains("Demo PV Site"));
        assertTrue(info.getText().toString().contains("\"versionNumber\": \"V1.2.3\""));

        ((EditText) scan.findViewById(R.id.searchSNET)).setText("NOPE0001");
        scan.findViewById(R.id.nextTV).performClick();
        // An unknown SN still opens the gateway page, and the refusal comes back as a toast.
        FirmwareTest.open(shadowOf(scan).getNextStartedActivity());
        FirmwareTest.until(5000, () -> "no device with SN NOPE0001".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("no device with SN NOPE0001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gatewayDetailsListTheUsersGatewayLinks() throws Exception {
        FirmwareTest.fromHome(0, 4);   // logs the installer in
        Activity details = Robolectric.buildActivity(GatewayDetailsActivity.class).setup().get();
        // The details screen is built directly and relies on the login that fromHome did.
        FirmwareTest.until(5000, () -> FirmwareTest.shows(details, "a1f3c9e07b2d4e58"));
        assertTrue(FirmwareTest.shows(details, "g2"));
        assertTrue(FirmwareTest.shows(details, "mqtt.cloud.example 1883"));
    }

    @Test
    public void gatewayTransferMovesTheSn() throws Exception {
        HomePageActivity home = AddSiteTest.ownerHome().get();
        home.findViewById(R.id.changeGatewayRB).performClick();
        Activity change = FirmwareTest.open(shadowOf(home).getNextStartedActivity());
        ((EditText) change.findViewById(R.id.oldSnET)).setText("FG2024000009");
        ((EditText) change.findViewById(R.id.newSnET)).setText("FG2024000077");
        // The first attempt uses old SN FG2024000009, and the toast that comes back must name that
        // SN.
        change.findViewById(R.id.changeTV).performClick();
        FirmwareTest.until(5000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("FG2024000009"));
        ((EditText) change.findViewById(R.id.oldSnET)).setText("FG2024000001");
        change.findViewById(R.id.changeTV).performClick();
        String ok = change.getString(R.string.common_execut_success);
        FirmwareTest.until(5000, () -> ok.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ok, ShadowToast.getTextOfLatestToast());
        // the cloud now knows the gateway by its new SN
        Activity scan = FirmwareTest.open(new android.content.Intent(home, ScanDevicesActivity.class));
        ((EditText) scan.findViewById(R.id.searchSNET)).setText("FG2024000077");
        // Looking up FG2024000077 now reaches the same gateway's site, which shows that the cloud
        // moved the SN.
        scan.findViewById(R.id.nextTV).performClick();
        Activity gateway = FirmwareTest.open(shadowOf(scan).getNextStartedActivity());
        TextView info = gateway.findViewById(R.id.scanInfoTV);
        FirmwareTest.until(5000, () -> info.getText().toString().contains("Demo PV Site"));
        assertTrue(info.getText().toString().contains("Demo PV Site"));
    }
}
