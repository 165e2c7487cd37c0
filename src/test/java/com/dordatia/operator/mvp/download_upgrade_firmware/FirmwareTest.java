/*
 * Robolectric tests of the cloud firmware screens. The file also holds static helpers that other
 * test classes use for waiting, reading screens, opening started activities, logging in and
 * storing firmware. Because Robolectric never launches activities itself, flows pass along through
 * open(), which builds whichever activity the last screen asked for. until() is the one waiting
 * tool: it pumps the main looper while background work finishes, and callers assert after it
 * returns. downloaded() stores a firmware file and its record the way the firmware screen does, so
 * tests can start an upgrade without downloading anything first.
 */
package com.dordatia.operator.mvp.download_upgrade_firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.SPUtils;
import com.dordatia.operator.smart_link.data.repository.inv_repository.InvRepository;
import com.dordatia.operator.smart_link.data.repository.inv_repository.NetworkInvRepository;
import com.dordatia.operator.smart_link.ui.inv.setting.InvSettingActivity;
import com.dordatia.operator.smart_link.ui.scan_ble.CheckBeforeConnectActivity;
import com.dordatia.operator.ui.activity.AccountTest;
import com.dordatia.operator.ui.activity.InstallerMainActivity;
import com.dordatia.operator.ui.activity.MainActivity;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cloud firmware screens against the cloud stand-in: lists, download into the downloaded list, delete, BLE upgrade entry. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Runs the cloud server around every test in this class; helpers used from other classes do
     * not get it and start their own.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    /**
     * Polls done, running due main-looper tasks and sleeping 20 ms between checks. At the deadline
     * it returns without failing, so a condition that never holds costs the full wait, for example
     * about 250 rounds for 5000 ms. The last idle() runs anything the final check posted.
     */
    public static void until(long ms, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean shows(Activity activity, String text) {
        return ProgramStart.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /**
     * Builds the activity named in the intent and passes the intent along, so its extras arrive;
     * setup() takes it through create, start and resume.
     */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Logs in on the login screen with a seeded account (password Demo1234). */
    public static void logIn(String email) throws Exception {
        // Fails at once if the login does not succeed, so later steps never run logged out.
        assertTrue(AccountTest.logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), email, "Demo1234"));
    }

    /** Logs in with the seeded installer, then opens the home's grid entry (tab, position). */
    public static Activity fromHome(int tab, int position) throws Exception {
        logIn("installer@example.com");
        InstallerMainActivity home = Robolectric.buildActivity(InstallerMainActivity.class).setup().get();
        // Each pager child is one tab's grid; position is used as both the item position and its
        // id.
        GridView grid = (GridView) ((ViewPager) home.findViewById(R.id.view_pager)).getChildAt(tab);
        grid.performItemClick(grid, position, position);
        // Returns the activity the grid item started, already set up.
        return open(shadowOf(home).getNextStartedActivity());
    }

    /**
     * The released and downloaded containers each hold a list with the same id, so the lookup must
     * start at the container.
     */
    private static RecyclerView listIn(Activity activity, int container) {
        return activity.findViewById(container).findViewById(R.id.recyclerView);
    }

    @Test
    public void downloadPutsTheFileInTheDownloadedListWhichDeletesIt() throws Exception {
        // the database session outlives a test: a file another test downloaded would be listed
        com.dordatia.operator.mvp.data.datasource.local_datasource.DatabaseDataSource.INSTANCE.getDao(com.dordatia.operator.db.dao.FirmwareInfo.class).deleteAll();
        Activity firmware = fromHome(1, 1);   // O&M tab: "Firmware"
        // Confirms the O&M grid entry leads to FirmwareActivity and not to another screen.
        assertEquals(FirmwareActivity.class, firmware.getClass());
        RecyclerView cloudList = firmware.findViewById(R.id.firmwareListRv);
        until(5000, () -> shows(firmware, "SUN-5K:DSP"));
        assertTrue(shows(firmware, "FlexGateway:main"));
        cloudList.findViewHolderForAdapterPosition(1).itemView.performClick();   // SUN-5K:DSP
        // The container and its list appear only after the model row is tapped.
        until(2000, () -> firmware.findViewById(R.id.releasedContainer) != null && listIn(firmware, R.id.releasedContainer) != null);
        RecyclerView released = listIn(firmware, R.id.releasedContainer);
        RecyclerView downloaded = listIn(firmware, R.id.downloadedContainer);
        until(2000, () -> released.getAdapter().getItemCount() == 1);
        assertTrue(shows(firmware, "V2.0.2"));
        // The downloaded list starts empty only because the stored records were deleted at the
        // start.
        assertEquals(0, downloaded.getAdapter().getItemCount());

        released.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.download_icon_tv).performClick();
        until(5000, () -> downloaded.getAdapter().getItemCount() == 1);
        assertEquals(1, downloaded.getAdapter().getItemCount());
        // The download lands in a subdirectory of files/firmware; the test takes the first
        // directory and its first file.
        File[] stored = new File(firmware.getFilesDir(), "firmware").listFiles(File::isDirectory);
        File file = stored[0].listFiles()[0];
        // The saved bytes must match the cloud's file exactly.
        assertEquals("SUN-5K DSP FIRMWARE V2.0.2", new String(java.nio.file.Files.readAllBytes(file.toPath())));

        View row = downloaded.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.upgrade_tv).performClick();   // Bluetooth off: the pre-connection check first
        assertEquals(CheckBeforeConnectActivity.class.getName(), shadowOf(firmware).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.delete_tv).performClick();
        until(2000, () -> downloaded.getAdapter().getItemCount() == 0);
        assertEquals(0, downloaded.getAdapter().getItemCount());
        // Deleting the row also removes the file from disk, not only the record.
        assertFalse(file.exists());
    }

    @Test
    public void installerListSearchesByModel() throws Exception {
        Activity firmware = fromHome(0, 6);   // installation tab: "Firmware"
        until(5000, () -> shows(firmware, "SUN-5K:DSP"));
        assertTrue(shows(firmware, "FlexGateway:main"));
        EditText search = firmware.findViewById(R.id.searchModelET);
        search.setText("FlexGateway");
        // The search runs on the keyboard's search action, not on each change to the text.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        until(5000, () -> !shows(firmware, "SUN-5K:DSP"));
        assertFalse(shows(firmware, "SUN-5K:DSP"));
        assertTrue(shows(firmware, "FlexGateway:main"));
    }

    @Test
    public void onlineUpgradeOfANetworkedInverterRunsTheCloudTask() throws Exception {
        // Installs a network-backed repository for the device with this serial and model, so the
        // settings screen works through the cloud instead of BLE.
        InvRepository.Companion.setRepository(new NetworkInvRepository(1, "FG2024000001", "SUN-5K", "INV2024000001", "1", "i1"));
        Activity settings = Robolectric.buildActivity(InvSettingActivity.class).setup().get();
        settings.findViewById(R.id.firmwareUpgradeTv).performClick();
        Activity offers = open(shadowOf(settings).getNextStartedActivity());
        until(5000, () -> shows(offers, "SUN-5K   dsp"));
        assertFalse(shows(offers, "FlexGateway   main"));   // only the firmware for the device's model
        RecyclerView offerList = offers.findViewById(R.id.fbufRecyclerView);
        // The first offer is the SUN-5K DSP entry shown above.
        offerList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity versions = open(shadowOf(offers).getNextStartedActivity());
        RecyclerView versionList = versions.findViewById(R.id.recyclerView);
        until(2000, () -> versionList.getAdapter().getItemCount() == 1);
        assertTrue(shows(versions, "V2.0.2"));
        versionList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.upgrade_tv).performClick();
        // The upgrade screen opens straight after the tap and shows the target version before the
        // cloud task ends.
        Activity status = open(shadowOf(versions).getNextStartedActivity());
        assertTrue(shows(status, "To:V2.0.2"));
        String done = status.getString(R.string.common_firmware_upgrade_success);
        until(15000, () -> dialogShows(done));
        // The dialog must hold only the success message and an OK button.
        assertEquals("[" + done + ", OK]", ProgramStart.visibleTexts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
    }

    /**
     * Checks only the newest dialog, which must still be showing; text in a dismissed or older
     * dialog counts as not shown.
     */
    public static boolean dialogShows(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && ProgramStart.visibleTexts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** A downloaded firmware file (stored as the firmware screen stores one, for the installer); its record id. */
    public static String downloaded(String model, String module, String version, String productCode) {
        byte[] bytes = new byte[1200];   // more than two of the DG's 512-byte parts
        // Fills the buffer by repeating the characters of model, module and version; with model
        // "M", module "x" and version "1" the bytes read "Mx1Mx1…". The cast keeps the low 8 bits
        // of each character.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (model + module + version).charAt(i % (model + module + version).length());
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(bytes);
        com.dordatia.operator.db.dao.FirmwareInfo info = new com.dordatia.operator.db.dao.FirmwareInfo();
        // The CRC is stored as lowercase hex with no leading zeros.
        info.setCrc32(Long.toHexString(crc.getValue()));
        info.setHardwareModel(model);
        info.setModule(module);
        info.setFirmwareVersion(version);
        // For example, "SUN-5K", "DSP" and "V2.0.2" give SUN-5K_DSP_V2.0.2.bin.
        info.setFileName(model + "_" + module + "_" + version + ".bin");
        info.setProductCode(productCode);
        info.setFirmwareParameter("");
        com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository repository =
                com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository.INSTANCE;
        // The file is written first, so the record saved next already carries its local path.
        info.setLocalPath(repository.saveFirmware(info, bytes, "INSTALLER"));
        repository.saveFirmwareInfo("INSTALLER", info);
        // The id is read after the record has been saved for the installer role.
        return info.get_id();
    }
}
