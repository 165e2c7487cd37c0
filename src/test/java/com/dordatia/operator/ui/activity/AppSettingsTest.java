/*
 * Drives the settings screen under Robolectric and checks what its actions leave behind. The
 * language test checks the chosen language in StaticCache and which activities finish and start.
 * The sync tests start a local CloudServer and set the program online, then check the synced
 * protocol and country data and the sync time shown on the settings page. Activities that a click
 * starts are built from the recorded intent by open. The sync is awaited by polling the stored
 * update time through waitForTheSync. Both sync tests stop the cloud in finally blocks, so a
 * failed assertion does not leave it running.
 */
package com.dordatia.operator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import com.blankj.utilcode.util.Utils;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.StaticCache;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.mvp.sync_data.SyncDataActivity;
import com.dordatia.operator.mvp.sync_data.SyncDataViewModel;
import com.dordatia.operator.util.Constants;
import com.dordatia.operator.util.SharedPrefUtil;
import com.dordatia.stubs.cloud.CloudServer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app settings: language choice and data sync from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * Picking Portuguese must store "pt", finish both the settings screen and the language screen,
     * and start InstallerMainActivity as the new home.
     */
    @Test
    public void languageChoiceRestartsToTheHomeInThatLanguage() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());   // blankj's Utils would keep an earlier test's application
        BaseActivity.closeAllActivities();   // the first open activity takes the language event; earlier tests' are done
        AppIndexSettingActivity settings = Robolectric.buildActivity(AppIndexSettingActivity.class).setup().get();
        // The page starts in English, so the switch to "pt" below is a real change.
        assertEquals("English", ((TextView) settings.findViewById(R.id.langTV)).getText().toString());
        settings.findViewById(R.id.selectLangRL).performClick();
        // Under Robolectric the click only records an intent; open builds the language screen from
        // it.
        Activity languages = open(shadowOf(settings).getNextStartedActivity());
        assertEquals("Portuguese", ((TextView) languages.findViewById(R.id.langPtTV)).getText().toString());
        languages.findViewById(R.id.langPtTV).performClick();
        // Runs the posted main-looper work, so the language change has gone through before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pt", StaticCache.INSTANCE.getAppLanguage());
        assertTrue(settings.isFinishing() && languages.isFinishing());
        // The home is started from the language screen, so that screen's shadow holds the recorded
        // intent.
        assertEquals(InstallerMainActivity.class.getName(),
                shadowOf(languages).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opening the sync screen from settings runs a full sync against the cloud; afterwards
     * protocol "19043360" and the country and timezone are stored.
     */
    @Test
    public void syncStoresTheDataAndTheSettingsShowTheNewSyncTime() throws Exception {
        CloudServer cloud = ProgramStart.startCloud();
        ProgramStart.online(true);
        try {
            ActivityController<AppIndexSettingActivity> settings = Robolectric.buildActivity(AppIndexSettingActivity.class).setup();
            settings.get().findViewById(R.id.syncRL).performClick();
            // The sync screen is built but not kept; waitForTheSync reads the time through
            // SharedPrefUtil, so the settings activity serves as its context.
            open(shadowOf(settings.get()).getNextStartedActivity());
            waitForTheSync(settings.get());
            assertNotNull(ProtocolRepository.INSTANCE.takeProtocolContent("19043360"));
            assertNotNull(StaticCache.INSTANCE.getCountryAndTimezone());
            // Pause and resume take the settings page through onResume again, after the sync has
            // stored its time.
            settings.pause().resume();
            // Only the date part is compared: the shown time must start with today's date in
            // yyyy-MM-dd, and the time of day after it is ignored.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            assertTrue(((TextView) settings.get().findViewById(R.id.syncTimeTV)).getText().toString().startsWith(today));
        } finally {
            cloud.stop();
        }
    }

    /**
     * After the sync has finished, recreating the sync screen must deliver no progress beyond the
     * one "100%" already held.
     */
    @Test
    public void rotatingTheSyncScreenStartsNoSecondSync() throws Exception {
        CloudServer cloud = ProgramStart.startCloud();
        ProgramStart.online(true);
        try {
            ActivityController<SyncDataActivity> sync = Robolectric.buildActivity(SyncDataActivity.class).setup();
            waitForTheSync(sync.get());
            // The progress LiveData belongs to the page fragment's ViewModel, so the fragment in
            // R.id.container is looked up first.
            Fragment page = sync.get().getSupportFragmentManager().findFragmentById(R.id.container);
            List<String> progress = new ArrayList<>();
            ViewModelProviders.of(page).get(SyncDataViewModel.class).getProcess().observeForever(progress::add);   // the finished sync's 100% at once
            // ViewModels survive a recreate, so the observer above stays on the same progress
            // LiveData and would see anything a second sync posted.
            sync.recreate();
            // Polls up to 40 times with 50 ms sleeps, about 2 s, and stops early once a second
            // value arrives; any value after the first makes the list differ from the single
            // "100%".
            for (int i = 0; i < 40 && progress.size() < 2; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(Collections.singletonList("100%"), progress);
        } finally {
            cloud.stop();
        }
    }

    /** Runs the main looper until the sync has stored its time, for up to 10 s. */
    private static void waitForTheSync(Context context) throws InterruptedException {
        // The loop ends once UPDATE_TIME reads non-zero or after 200 passes; a timeout returns
        // quietly, leaving the failure to the caller's assertions.
        for (int i = 0; i < 200 && SharedPrefUtil.Companion.with(context).getLongEntity(Constants.Companion.getUPDATE_TIME()) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Builds and sets up the activity an intent names, passing the intent along so its extras
     * reach the activity; the class is loaded by reflection from the component's name.
     */
    private static Activity open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException when the named class is not an Activity, and a null
        // intent or one without a component fails here with NullPointerException.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
