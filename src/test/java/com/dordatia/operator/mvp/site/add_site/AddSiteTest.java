/*
 * Drives the site owner's add-site flow end to end under Robolectric, against the cloud that the
 * ProgramStart.Cloud rule provides. ownerHome logs in and builds the home activity. Each test then
 * clicks the add-site entry and opens the started intent with FirmwareTest's open helper. The
 * first test feeds a generated QR frame to the scanner's PreviewView and hands the scanner's
 * result back to the add-site screen by hand. It then submits and waits for the resumed home to
 * list the new site. The second test checks that an empty SN sends nothing and that the cloud's
 * refusal of an unknown SN is shown.
 */
package com.dordatia.operator.mvp.site.add_site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest.dialogShows;
import static com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest.logIn;
import static com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest.open;
import static com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest.shows;
import static com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import androidx.camera.view.PreviewView;
import com.dordatia.ProgramStart;
import com.dordatia.g3.ui.activity.HomePageActivity;
import com.dordatia.operator.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The site owner's drawer: add a site by its gateway SN, typed or scanned from a QR code. */
@RunWith(RobolectricTestRunner.class)
public class AddSiteTest {
    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    /** Logs in with the seeded site owner and opens the site owner's home (nothing in the login flow opens it). */
    public static ActivityController<HomePageActivity> ownerHome() throws Exception {
        logIn("owner@example.com");
        // setup() takes the activity through create, start and resume, so it is live and clickable
        // when returned.
        return Robolectric.buildActivity(HomePageActivity.class).setup();
    }

    /** A camera frame (luminance, 0 black, 255 white) showing a QR code of text in its middle. */
    public static byte[] qrFrame(String text, int size) throws Exception {
        // The code is requested at a third of the frame side, 200 for a 600 frame. The matrix can
        // come back wider when the code needs more room, which is why the offset reads getWidth
        // instead of size / 3.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size / 3, size / 3);
        byte[] frame = new byte[size * size];
        java.util.Arrays.fill(frame, (byte) 255);
        // This centres the code: with size 600 and a 200-wide matrix, the offset is (600 - 200) /
        // 2 = 200, so the code covers rows and columns 200 to 399.
        int offset = (size - code.getWidth()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[(offset + y) * size + offset + x] = 0;
        return frame;
    }

    @Test
    public void aScannedSnAddsTheSiteWhichTheSiteListThenShows() throws Exception {
        ActivityController<HomePageActivity> home = ownerHome();
        // until polls for up to 5000 ms. Waiting for the seeded PV site first means the list has
        // loaded before the ESS site's absence is asserted.
        until(5000, () -> shows(home.get(), "Demo PV Site"));
        assertFalse(shows(home.get(), "Demo ESS Site"));
        home.get().findViewById(R.id.addSite).performClick();
        Activity addSite = open(shadowOf(home.get()).getNextStartedActivity());
        // The home is paused while the add-site screen is in front and resumed after the success
        // dialog. The final check relies on the home showing the new site after that resume.
        home.pause();
        shadowOf(addSite.getApplication()).grantPermissions(Manifest.permission.CAMERA);   // the user lets the app use the camera
        addSite.findViewById(R.id.scanTV).performClick();
        // The scanner is started for a result, so its result has to be delivered to addSite by
        // hand with receiveResult below.
        Intent toScanner = shadowOf(addSite).getNextStartedActivityForResult().intent;
        Activity scanner = open(toScanner);
        ((PreviewView) scanner.findViewById(R.id.previewView)).showFrame(qrFrame("FG2024000002", 600), 600, 600);
        assertTrue(scanner.isFinishing());
        shadowOf(addSite).receiveResult(toScanner, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("FG2024000002", ((EditText) addSite.findViewById(R.id.searchSNET)).getText().toString());

        addSite.findViewById(R.id.addSiteTv).performClick();
        String added = addSite.getString(R.string.leftmenu_add_site_success);
        until(5000, () -> dialogShows(added));
        assertTrue(dialogShows(added));
        home.resume();
        until(5000, () -> shows(home.get(), "Demo ESS Site"));
        assertTrue(shows(home.get(), "Demo ESS Site"));
    }

    @Test
    public void anUnknownSnShowsTheCloudsMessageAndAnEmptyOneNeverLeaves() throws Exception {
        ActivityController<HomePageActivity> home = ownerHome();
        home.get().findViewById(R.id.addSite).performClick();
        Activity addSite = open(shadowOf(home.get()).getNextStartedActivity());
        addSite.findViewById(R.id.addSiteTv).performClick();   // nothing typed
        shadowOf(Looper.getMainLooper()).idle();
        // No loading dialog after an empty submit shows that no request went out.
        assertFalse(dialogShows(addSite.getString(R.string.common_loading)));
        ((EditText) addSite.findViewById(R.id.searchSNET)).setText("NOPE0001");
        addSite.findViewById(R.id.addSiteTv).performClick();
        // This text comes from the cloud's reply, not from a string resource, so it is matched
        // literally.
        until(5000, () -> dialogShows("no gateway with SN NOPE0001"));
        assertTrue(dialogShows("no gateway with SN NOPE0001"));
    }
}
