/*
 * Checks the toolbox home's counts, refresh and entries, and its account tab, after
 * Toolbox.openFromHome has logged in as the installer. The first count is polled because the home
 * fills the counts only when the reply arrives. Refresh is triggered by calling
 * SwipeRefreshLayout's private listener through reflection, after the test marks every event
 * checked in the rule's store. The account test checks the user shown, opens the change-password
 * screen, then quits and checks that the token is cleared and the installer home is started.
 */
package com.dordatia.operator.management_toolbox;

import static com.dordatia.operator.management_toolbox.Toolbox.next;
import static com.dordatia.operator.management_toolbox.Toolbox.shows;
import static com.dordatia.operator.management_toolbox.Toolbox.texts;
import static com.dordatia.operator.management_toolbox.Toolbox.untilTrue;
import static com.dordatia.operator.management_toolbox.Toolbox.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.dordatia.ProgramStart;
import com.dordatia.g3.ui.activity.ChangePasswordActivity;
import com.dordatia.operator.R;
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.SPUtils;
import com.dordatia.operator.management_toolbox.asset.gateway.GatewayListActivity;
import com.dordatia.operator.management_toolbox.asset.pv_site.PvSiteListActivity;
import com.dordatia.operator.management_toolbox.home.AllEventActivity;
import com.dordatia.operator.ui.activity.InstallerMainActivity;
import com.google.android.material.tabs.TabLayout;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** M1: the toolbox home's counts and entries, and its account page, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ToolboxHomeTest {
    /**
     * Holds the store that the refresh step changes; there is one per test.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not on screen.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void homeCountsRefreshAndEntries() throws Exception {
        ManagementActivity toolbox = Toolbox.openFromHome();
        // the installer's two sites: one online, none abnormal, 2 gateways + 4 inverters, 2 unconfirmed events
        untilTrue(() -> text(toolbox, R.id.siteCountTv).equals("2"));
        // These are read directly once the site count has arrived.
        assertEquals("1", text(toolbox, R.id.onlineSiteTv));
        assertEquals("0", text(toolbox, R.id.abnormalCountTv));
        assertEquals("6", text(toolbox, R.id.devCountTv));
        assertEquals("2", text(toolbox, R.id.alertsCountTv));

        // pull to refresh reads the stand-in again
        for (Map<String, Object> e : cloud.store.events) e.put("checked", true);
        SwipeRefreshLayout refresh = toolbox.findViewById(R.id.swipe_refresh);
        // The listener field is private and has no getter, so it is read through reflection. If
        // the library renames the field, this line throws NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // With every event checked, the alerts count falls from 2 to 0.
        untilTrue(() -> text(toolbox, R.id.alertsCountTv).equals("0"));

        // an installer (a customer) gets both entries
        assertTrue(texts(toolbox).contains(toolbox.getString(R.string.common_Move_site)));
        // next() takes the last started intent, so each tap is checked before the next tap.
        Toolbox.row(toolbox.findViewById(R.id.managementList), toolbox.getString(R.string.common_Move_gateway)).performClick();
        assertEquals(GatewayListActivity.class, next(toolbox).getClass());
        Toolbox.row(toolbox.findViewById(R.id.managementList), toolbox.getString(R.string.common_Move_site)).performClick();
        assertEquals(PvSiteListActivity.class, next(toolbox).getClass());
        toolbox.findViewById(R.id.event).performClick();
        assertEquals(AllEventActivity.class, next(toolbox).getClass());
        // The site card moves the home's ViewPager2 to page 1 instead of starting a screen.
        toolbox.findViewById(R.id.site).performClick();
        assertEquals(1, ((ViewPager2) toolbox.findViewById(R.id.viewPager2)).getCurrentItem());
    }

    @Test
    public void accountPageShowsTheUserChangesPasswordAndQuits() throws Exception {
        ManagementActivity toolbox = Toolbox.openFromHome();
        ((TabLayout) toolbox.findViewById(R.id.navView)).getTabAt(2).select();
        // shows waits until the account tab has bound the user's data.
        shows(toolbox, "installer@example.com");
        assertTrue(texts(toolbox).contains("installer"));
        assertTrue(texts(toolbox).contains("CUSTOMER"));

        toolbox.findViewById(R.id.tv_change_password).performClick();
        assertEquals(ChangePasswordActivity.class, next(toolbox).getClass());

        toolbox.findViewById(R.id.setting_item_quit).performClick();
        // Runs pending main-looper tasks so the quit's effects are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty default is passed, so "" means the stored token is empty or absent.
        assertEquals("", SPUtils.get(toolbox, Constant.USER_TOKEN, ""));
        assertEquals(InstallerMainActivity.class, next(toolbox).getClass());
    }
}
