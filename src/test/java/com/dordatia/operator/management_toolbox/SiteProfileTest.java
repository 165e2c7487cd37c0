/*
 * Walks a PV site's profile screen: it edits two fields through the same text dialog, replaces the
 * header picture through the album and the upload screen, and changes the upload interval from a
 * list dialog, checking the rule's store after each step. The profile is a RecyclerView that binds
 * only rows near the visible area, so the test scrolls before looking a row up. The picture path
 * needs the read-storage permission granted, a bottom sheet measured and laid out by hand, and the
 * album result fed back with receiveResult. SiteMenuTest also uses picture() as the file its album
 * returns.
 */
package com.dordatia.operator.management_toolbox;

import static com.dordatia.operator.management_toolbox.Toolbox.dialogShows;
import static com.dordatia.operator.management_toolbox.Toolbox.shows;
import static com.dordatia.operator.management_toolbox.Toolbox.untilTrue;
import static com.dordatia.operator.management_toolbox.Toolbox.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting.upload_image.UploadImageActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** M5: a site's profile page, two fields saved through its dialog, and a new site picture uploaded. */
@RunWith(RobolectricTestRunner.class)
public class SiteProfileTest {
    /**
     * Holds the store the assertions read; there is one per test.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    /** A small JPEG the album hands over. */
    static File picture() throws Exception {
        // Creates a temporary file and writes it with ImageIO, which is plain Java and so runs
        // under Robolectric.
        File file = File.createTempFile("album", ".jpg");
        // The image is 32 by 24 pixels of the default black fill, since only a decodable JPEG is
        // needed.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void profileFieldIsSavedAndANewPictureUploaded() throws Exception {
        Activity pv = Toolbox.siteDetails(1, "Demo PV Site");
        shows(pv, "Solarweg 1, Berlin");
        pv.onOptionsItemSelected(new RoboMenuItem(R.id.siteProfile));
        Activity profile = Toolbox.next(pv);
        shows(profile, "Demo PV Site");

        // the site name's dialog: saved to the stand-in, shown again
        RecyclerView rows = profile.findViewById(R.id.profileListRv);
        Toolbox.row(rows, "Demo PV Site").performClick();
        // The latest dialog is the one that the row tap just opened.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et)).setText("Renamed PV");
        ((androidx.appcompat.app.AlertDialog) edit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row shows the new name only after the save's reply is handled, which is why shows
        // polls.
        shows(profile, "Renamed PV");
        assertEquals("Renamed PV", cloud.store.sites.get(0).get("siteName"));
        rows.scrollToPosition(7);   // the address, below the picture and six rows: a second field through the same dialog
        // Without the scroll above, the address row might not be bound, and row() would time out
        // after about 5 s.
        Toolbox.row(rows, "Solarweg 1, Berlin").performClick();
        edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et)).setText("Solarweg 2, Berlin");
        ((androidx.appcompat.app.AlertDialog) edit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows(profile, "Solarweg 2, Berlin");
        assertEquals("Solarweg 2, Berlin", cloud.store.sites.get(0).get("address"));
        rows.scrollToPosition(0);
        // Looking the renamed row up again waits until the top rows are bound after scrolling
        // back, before the header is tapped.
        Toolbox.row(rows, "Renamed PV");   // back at the top, below the picture

        // the header picture from the album, to the upload page
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ((android.view.ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();   // the picture in the list's header
        // Polls until the latest dialog is a bottom sheet and returns its decor view. Any other
        // dialog gives null, so waiting goes on.
        android.view.View sheet = Toolbox.until(() -> ShadowDialog.getLatestDialog() instanceof com.google.android.material.bottomsheet.BottomSheetDialog
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : null);
        // The sheet is measured and laid out at 480 by 800 so its views have sizes and positions
        // before the tap.
        sheet.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        sheet.layout(0, 0, 480, 800);   // the sheet as the screen lays it out
        // tap clicks the enclosing list row when the label sits in a RecyclerView, and the label
        // itself otherwise.
        Toolbox.tap(withText(sheet, profile.getString(R.string.sitelist_select_album)));
        ShadowActivity.IntentForResult album = shadowOf(profile).getNextStartedActivityForResult();
        // The album is requested with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        shadowOf(profile).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // Once the picked file arrives, the profile screen starts the upload screen.
        Activity upload = Toolbox.next(profile);
        assertEquals(UploadImageActivity.class, upload.getClass());
        ((EditText) upload.findViewById(R.id.describeEt)).setText("Roof view");
        upload.onOptionsItemSelected(new RoboMenuItem(R.id.saveMenuItem));
        // Success is reported in a dialog and not by finishing, so the test polls for the dialog
        // text.
        untilTrue(() -> dialogShows(upload.getString(R.string.upload_success)));
        Map<String, Object> stored = cloud.store.pictures.values().iterator().next();
        assertEquals("s1", stored.get("siteId"));
        assertEquals("Roof view", stored.get("description"));
        assertTrue(((byte[]) stored.get("bytes")).length > 0);

        // the upload interval's dialog, in the lower part of the list: read and saved in seconds, kept in minutes
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        // The interval row shows "5 " followed by the minute unit.
        Toolbox.row(rows, "5 " + profile.getString(R.string.common_unit_minute)).performClick();
        androidx.appcompat.app.AlertDialog minutes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        minutes.getListView().performItemClick(minutes.getListView().getAdapter().getView(2, null, minutes.getListView()), 2, 2);   // 10 minutes
        minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the store because the save's reply arrives on the main looper. After picking 10
        // minutes the test expects "10" there.
        untilTrue(() -> "10".equals(com.dordatia.stubs.cloud.Store.str(cloud.store.sites.get(0).get("gatewayInterval"))));
    }
}
