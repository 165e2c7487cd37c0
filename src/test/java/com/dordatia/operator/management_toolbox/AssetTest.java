/*
 * Drives the toolbox's Asset tab under Robolectric against the store held by a ProgramStart.Cloud
 * rule. One test selects the Asset tab, checks its three site-type tabs and the PV summary
 * figures, then follows the summary card to the PV site list and loads its second page. The other
 * opens the PV site list directly and runs the search, the offline filter and a deletion. Both
 * enlarge the store with addPvSites before the list first loads, and both open the home through
 * Toolbox.openFromHome before anything else.
 */
package com.dordatia.operator.management_toolbox;

import static com.dordatia.operator.management_toolbox.Toolbox.dialogShows;
import static com.dordatia.operator.management_toolbox.Toolbox.next;
import static com.dordatia.operator.management_toolbox.Toolbox.texts;
import static com.dordatia.operator.management_toolbox.Toolbox.until;
import static com.dordatia.operator.management_toolbox.Toolbox.untilTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.management_toolbox.asset.pv_site.PvSiteListActivity;
import com.dordatia.operator.management_toolbox.home.AllEventActivity;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** M2: the Asset tab's pages by site type, a type's summary, and its site list against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssetTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Cloud; the
     * tests add and remove sites in cloud.store and count rows against what they added.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Eleven more PV sites of the installer, the last offline, so that the list has two pages. */
    private void addPvSites() {
        // Each copy starts from every field of the first seeded site; only id, name, owners and
        // status change. With the seeded "Demo PV Site" that makes twelve rows, so a ten-row first
        // page leaves two for the next load.
        Map<String, Object> s1 = cloud.store.sites.get(0);
        for (int n = 1; n <= 11; n++) {
            // The copy is shallow, so nested values other than userIds are still shared with the
            // seeded site.
            Map<String, Object> x = new LinkedHashMap<>(s1);
            x.put("id", "x" + n);
            x.put("siteName", "Extra site " + n);
            // A fresh list per copy, so the copies do not share the userIds list object copied
            // from the seeded site.
            x.put("userIds", new ArrayList<>(List.of("u1")));
            // Only site 11 gets status 0, which is why the offline filter later expects exactly
            // one row, "Extra site 11".
            x.put("status", n == 11 ? 0 : 1);
            cloud.store.sites.add(x);
        }
    }

    @Test
    public void assetTabsSummaryAndSiteList() throws Exception {
        // The asset tab's views appear only after the tab is selected, so findViewById may return
        // null until the three type tabs exist.
        ManagementActivity toolbox = Toolbox.openFromHome();
        ((TabLayout) toolbox.findViewById(R.id.navView)).getTabAt(1).select();
        untilTrue(() -> toolbox.findViewById(R.id.assetTabLayout) != null
                && ((TabLayout) toolbox.findViewById(R.id.assetTabLayout)).getTabCount() == 3);
        TabLayout types = toolbox.findViewById(R.id.assetTabLayout);
        assertEquals("PV site", types.getTabAt(0).getText().toString());
        assertEquals(toolbox.getString(R.string.common_ess_site), types.getTabAt(1).getText().toString());
        assertEquals("Edge GW", types.getTabAt(2).getText().toString());

        // the PV summary: the installer's PV site s1
        View pv = toolbox.findViewById(R.id.assetViewPager2);
        // Waits for the first summary figure before reading the rest, so all the figures checked
        // come from the loaded answer.
        untilTrue(() -> pv.findViewById(R.id.tv2) != null && text(pv, R.id.tv2).equals("10.00"));
        assertEquals("12.50", text(pv, R.id.onlineSiteTv));
        assertEquals("1520.00", text(pv, R.id.abnormalCountTv));
        assertEquals("1", text(pv, R.id.siteCountTv));
        assertEquals("4", text(pv, R.id.devCountTv));
        assertEquals("2", text(pv, R.id.userCountTv));
        assertEquals("1", text(pv, R.id.tv4));
        assertEquals("456.0", text(pv, R.id.alertsCountTv));
        pv.findViewById(R.id.event).performClick();
        // The event card only has to start AllEventActivity; its list is covered in EventsTest.
        assertEquals(AllEventActivity.class, next(toolbox).getClass());

        // the card opens the PV site list
        addPvSites();
        // The sites are added after the summary loaded but before the list opens, so only the list
        // sees twelve.
        pv.findViewById(R.id.gotoPvSiteList).performClick();
        PvSiteListActivity list = (PvSiteListActivity) next(toolbox);
        RecyclerView rows = list.findViewById(R.id.pvSiteList);
        // Ten rows is the first page of the twelve sites.
        untilTrue(() -> list.getAdapter().getData().size() == 10);
        assertEquals("Demo PV Site", list.getAdapter().getData().get(0).getName());
        // Starting the load-more module requests the next page; its two rows bring the data to
        // twelve.
        list.getAdapter().getLoadMoreModule().loadMoreToLoading();
        untilTrue(() -> list.getAdapter().getData().size() == 12);
        assertTrue(texts(list).contains("Demo PV Site"));
    }

    @Test
    public void siteListSearchesFiltersByStatusAndDeletes() throws Exception {
        addPvSites();
        Toolbox.openFromHome();
        // SITE_TYPE 1 opens the list without the Asset tab; addPvSites ran first, so the first
        // load already counts twelve sites.
        Activity start = Toolbox.start(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), PvSiteListActivity.class)
                .putExtra("SITE_TYPE", 1));
        PvSiteListActivity list = (PvSiteListActivity) start;
        untilTrue(() -> list.getAdapter().getData().size() == 10);

        ((SearchView) list.findViewById(R.id.searchView)).setQuery("site 1", false);
        // "Demo PV Site" does not contain "site 1", so three rows remain.
        untilTrue(() -> list.getAdapter().getData().size() == 3);   // Extra site 1, 10, 11

        ((SearchView) list.findViewById(R.id.searchView)).setQuery("", false);
        // Waiting for the cleared search to answer keeps that answer from arriving after the
        // offline filter and replacing its result.
        untilTrue(() -> list.getAdapter().getData().size() == 10);   // the cleared search's own answer first
        MenuItem offline = list.getMenu().getSubMenu().findItem(R.id.offline);
        // The handler is called with the submenu's item instead of opening the menu on screen.
        list.onOptionsItemSelected(offline);
        untilTrue(() -> list.getAdapter().getData().size() == 1);
        assertEquals("Extra site 11", list.getAdapter().getData().get(0).getName());

        // delete the one row shown: gone from the list and from the stand-in
        RecyclerView rows = list.findViewById(R.id.pvSiteList);
        // The row has a view holder only once the RecyclerView has laid it out.
        View row = until(() -> rows.findViewHolderForAdapterPosition(0)).itemView;
        Object shown = list.viewModel.getListLiveData().getValue();   // the filtered page on screen
        row.findViewById(R.id.deleteSiteBtn).performClick();
        // The right button of the confirmation dialog confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        untilTrue(() -> dialogShows(list.getString(R.string.common_execut_success)));
        untilTrue(() -> list.getAdapter().getData().isEmpty());
        untilTrue(() -> cloud.store.sites.stream().noneMatch(x -> "x11".equals(x.get("id"))));
        // The delete triggers a reload; waiting for a value other than the kept one makes sure
        // that reload has answered before the test ends.
        untilTrue(() -> list.viewModel.getListLiveData().getValue() != shown);   // its reload answered: none left in flight
    }
}
