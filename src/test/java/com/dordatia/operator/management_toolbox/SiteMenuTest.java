/*
 * Tests three screens reached from the PV site's details menu through fromMenu. Each test checks
 * the result code the screen sets when it finishes and the change in the rule's store. The photo
 * test plays the picker chain by hand: Robolectric records each startActivityForResult, and the
 * test starts the next screen itself and feeds results back with receiveResult. The map test moves
 * the camera inside getMapAsync before saving, and the form test edits the site name through its
 * dialog. Each flow ends by pressing a toolbar or save control and waiting for isFinishing.
 */
package com.dordatia.operator.management_toolbox;

import static com.dordatia.operator.management_toolbox.Toolbox.shows;
import static com.dordatia.operator.management_toolbox.Toolbox.untilTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.stubs.cloud.Store;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** M6, M7, M10: the PV site menu's site photo, map location and older settings form. */
@RunWith(RobolectricTestRunner.class)
public class SiteMenuTest {
    /**
     * Holds the store the assertions read; there is one per test.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    /** The PV site's details once loaded, and the screen its menu entry opens. */
    private Activity fromMenu(int entry) throws Exception {
        Activity pv = Toolbox.siteDetails(1, "Demo PV Site");
        // Seeing the address confirms the site's reply is bound before the menu entry is selected.
        shows(pv, "Solarweg 1, Berlin");
        pv.onOptionsItemSelected(new RoboMenuItem(entry));
        return Toolbox.next(pv);
    }

    @Test
    public void sitePhotoFromThePickerIsUploaded() throws Exception {
        Activity upload = fromMenu(R.id.sitePhoto);
        upload.findViewById(R.id.albumBtn).performClick();
        // The upload screen starts the picker for a result. The record is kept so its intent can
        // be matched when the result is delivered back.
        ShadowActivity.IntentForResult toPicker = shadowOf(upload).getNextStartedActivityForResult();
        // Building the picker from that recorded intent gives a live screen with the same extras.
        Activity picker = Toolbox.start(toPicker.intent);
        Intent album = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The picker in turn asks an album for a result, and the test answers it with a file Uri
        // pointing to the generated JPEG.
        shadowOf(picker).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(SiteProfileTest.picture())));
        untilTrue(picker::isFinishing);
        // Passes the picker's own result code and data to the upload screen, as the framework does
        // when the picker returns.
        shadowOf(upload).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((EditText) upload.findViewById(R.id.et_description)).setText("Inverter room");
        ((MyToolBar) upload.findViewById(com.zeninfor.operator.googleMapChint.R.id.toolbar)).getViewByPosition(2).performClick();
        untilTrue(upload::isFinishing);
        assertEquals(2002, shadowOf(upload).getResultCode());
        // Takes the first stored picture, so this check relies on the store holding only the one
        // just uploaded.
        Map<String, Object> stored = cloud.store.pictures.values().iterator().next();
        assertEquals("s1", stored.get("siteId"));
        assertEquals("Inverter room", stored.get("description"));
        // Checks only that bytes arrived, not what they contain.
        assertTrue(((byte[]) stored.get("bytes")).length > 0);
    }

    @Test
    public void mapLocationShowsTheSiteAndSavesTheNewPosition() throws Exception {
        FragmentActivity map = (FragmentActivity) fromMenu(R.id.siteLocation);
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        List<Object> moved = new ArrayList<>();
        // The callback runs on the main looper once the map is ready, so it fills the list and the
        // test polls the list below.
        fragment.getMapAsync(googleMap -> {
            // The latitude 48.14 set here is the value expected in the store after saving.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.14, 11.58), 15));   // the user pans
            moved.add(googleMap);
        });
        untilTrue(() -> !moved.isEmpty());
        ((EditText) map.findViewById(R.id.address_edit_view)).setText("Marienplatz 1, Munich");
        ((MyToolBar) map.findViewById(com.zeninfor.operator.googleMapChint.R.id.toolbar)).getViewByPosition(2).performClick();
        // Saving asks for confirmation in a dialog, and its OK view commits the change.
        ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
        untilTrue(map::isFinishing);
        assertEquals(2033, shadowOf(map).getResultCode());
        Map<String, Object> s1 = cloud.store.sites.get(0);
        // Compared with a 1e-6 tolerance because the latitude is a Double.
        assertEquals(48.14, (Double) s1.get("latitude"), 1e-6);
        assertEquals("Marienplatz 1, Munich", s1.get("address"));
    }

    @Test
    public void olderSettingsFormSavesTheSite() throws Exception {
        Activity form = fromMenu(R.id.editSite);
        shows(form, "Demo PV Site");
        // The stored interval of 5 is shown as "5" followed by the minute unit.
        shows(form, "5" + form.getString(R.string.common_unit_minute));   // the upload interval, read in seconds
        form.findViewById(R.id.siteNameTV).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configEditContentEt)).setText("Form PV");
        // Confirming the name dialog only updates the form; nothing is saved until saveTV is
        // pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.configEditOkTv).performClick();
        form.findViewById(R.id.saveTV).performClick();
        untilTrue(form::isFinishing);
        assertEquals(2001, shadowOf(form).getResultCode());
        assertEquals("Form PV", cloud.store.sites.get(0).get("siteName"));
        // Compared as text, the saved interval must still be "5", so saving the form must leave
        // its unit unchanged.
        assertEquals("5", Store.str(cloud.store.sites.get(0).get("gatewayInterval")));   // sent in seconds, kept as it was
    }
}
