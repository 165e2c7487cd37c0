/*
 * Follows the program's start from the launcher, online with a local CloudServer and offline
 * without one, and checks one entry of the home grid. Only the online test sets the cloud field,
 * so stopCloud skips the stop when it is null.
 */
package com.dordatia.operator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import androidx.viewpager.widget.ViewPager;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.stubs.cloud.CloudServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start path from the launcher, online and offline, and the home grid. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private CloudServer cloud;

    @After
    public void stopCloud() {
        if (cloud != null) cloud.stop();
    }

    @Test
    public void onlineStartSyncsAndReachesTheHome() throws Exception {
        cloud = ProgramStart.startCloud();
        ProgramStart.online(true);
        // The online path syncs before it reaches the home, so follow is given 8000 here against
        // 2000 for the offline path.
        Activity shown = ProgramStart.follow(ProgramStart.launch(), 8000);
        assertEquals(InstallerMainActivity.class, shown.getClass());
        assertTrue(ProgramStart.visibleTexts(shown.getWindow().getDecorView()).contains("Scan devices"));
    }

    @Test
    public void offlineStartShowsTheOfflineScreen() throws Exception {
        ProgramStart.online(false);
        Activity shown = ProgramStart.follow(ProgramStart.launch(), 2000);
        assertEquals(NoInternetActivity.class, shown.getClass());
        shown.findViewById(R.id.settingTV).performClick();
        // The offline screen's settings button starts the Wi-Fi settings action, which is recorded
        // on the application's shadow.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void homeEntryStartsItsScreen() {
        InstallerMainActivity home = Robolectric.buildActivity(InstallerMainActivity.class).setup().get();
        // The pager's first child is the grid of its first page.
        GridView grid = (GridView) ((ViewPager) home.findViewById(R.id.view_pager)).getChildAt(0);
        // Position and id 4 are the "Scan devices" entry, which starts ScanDevicesActivity.
        grid.performItemClick(grid, 4, 4);   // "Scan devices"
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ScanDevicesActivity.class.getName(), next.getComponent().getClassName());
    }
}
