/*
 * Opens site details through Toolbox.siteDetails, which logs in, starts the site list for a site
 * type and taps the named row. The tests then check what the details screens show and what they
 * start. The PV test reads the header figures, the tabs and every options-menu entry, and asserts
 * only the class of each activity started, because Robolectric records started intents without
 * launching them. A second test walks the older edit form's grid-type picker and checks the saved
 * value. The ESS test first changes the rule's store, adding power and a spare gateway, so the
 * figures and the gateway search have known values to find.
 */
package com.dordatia.operator.management_toolbox;

import static com.dordatia.operator.management_toolbox.Toolbox.shows;
import static com.dordatia.operator.management_toolbox.Toolbox.texts;
import static com.dordatia.operator.management_toolbox.Toolbox.untilTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.dordatia.ProgramStart;
import com.dordatia.g3.ui.activity.MySiteInfoChartActivity;
import com.dordatia.operator.R;
import com.dordatia.operator.management_toolbox.asset.MoveSiteActivity;
import com.dordatia.operator.management_toolbox.asset.ess_site.ESSSiteDetailsActivity;
import com.dordatia.operator.management_toolbox.asset.gateway.GatewayDetailActivity;
import com.dordatia.operator.management_toolbox.asset.pv_site.PvSiteListActivity;
import com.dordatia.operator.management_toolbox.asset.pv_site.details.ActivityImgUpload;
import com.dordatia.operator.management_toolbox.asset.pv_site.details.PvSiteDetailsActivity;
import com.dordatia.operator.management_toolbox.asset.pv_site.details.profile_setting.ProfileSettingsActivity;
import com.dordatia.operator.mvp.assets_management.powerdetal.SiteSettingAssetActivity;
import com.dordatia.operator.ui.activity.MySiteGoogleMapsActivity;
import com.google.android.material.tabs.TabLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** M4: a PV site's and an ESS site's details, opened from the site list of their type. */
@RunWith(RobolectricTestRunner.class)
public class SiteDetailsTest {
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    /**
     * Pops the next intent the screen recorded as started and returns its class name, so each call
     * sees the following intent. It throws NullPointerException when nothing was started.
     */
    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void pvSiteDetailsShowTheSiteItsEventsAndMenuScreens() throws Exception {
        // Site type 1 selects the PV list. The cast fails if the tapped row opens a different
        // details screen.
        PvSiteDetailsActivity pv = (PvSiteDetailsActivity) Toolbox.siteDetails(1, "Demo PV Site");
        shows(pv, "Solarweg 1, Berlin");
        shows(pv, "10.0 kWp");
        shows(pv, "0.3 EUR/kWh");

        TabLayout tabs = pv.findViewById(R.id.navView);
        // Tab 1 does not switch content in place; it starts the chart screen.
        tabs.getTabAt(1).select();
        assertEquals(MySiteInfoChartActivity.class.getName(), started(pv));
        tabs.getTabAt(2).select();
        // The null check covers the first polls, before tab 2 has put the event list on screen.
        // The adapter is cast to the quick adapter so that its bound data size can be read.
        untilTrue(() -> pv.findViewById(R.id.rv_event) != null   // the site's two events
                && ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) ((RecyclerView) pv.findViewById(R.id.rv_event)).getAdapter()).getData().size() == 2);

        // entries and screens are parallel arrays: entries[i] must start screens[i], so both must
        // change together. The address and location entries both open the maps screen.
        int[] entries = {R.id.editSite, R.id.siteProfile, R.id.siteAddress, R.id.siteLocation, R.id.sitePhoto, R.id.moveSite};
        Class<?>[] screens = {SiteSettingAssetActivity.class, ProfileSettingsActivity.class, MySiteGoogleMapsActivity.class,
            MySiteGoogleMapsActivity.class, ActivityImgUpload.class, MoveSiteActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // Passing a fake menu item to onOptionsItemSelected skips inflating and opening the
            // menu.
            pv.onOptionsItemSelected(new RoboMenuItem(entries[i]));
            assertEquals(screens[i].getName(), started(pv));
        }
    }

    @Test
    public void olderSiteFormSavesTheGridTypePickedByItsName() throws Exception {
        PvSiteDetailsActivity pv = (PvSiteDetailsActivity) Toolbox.siteDetails(1, "Demo PV Site");
        shows(pv, "10.0 kWp");   // the loaded details, which the form is handed
        pv.onOptionsItemSelected(new RoboMenuItem(R.id.editSite));
        Activity form = Toolbox.next(pv);
        shows(form, "Distributed and All to the Grid");   // the site's grid type 1, by its name
        form.findViewById(R.id.siteNetTV).performClick();
        android.widget.ListView types = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        // The picker offers four grid types. Tapping position 2 shows "Off Grid", and the store
        // then holds "3", one more than the position.
        assertEquals(4, types.getAdapter().getCount());
        types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2);
        shows(form, "Off Grid");
        form.findViewById(R.id.saveTV).performClick();
        untilTrue(form::isFinishing);
        // The stored value is compared as text through Store.str.
        assertEquals("3", com.dordatia.stubs.cloud.Store.str(cloud.store.sites.get(0).get("gridType")));
    }

    @Test
    public void essSiteDetailsShowFiguresFlowAndGateways() throws Exception {
        // Index 1 is the ESS site. Setting its currentPower to 5.0 gives the "5.00kW" and the
        // flow's "5.0" checked below.
        Map<String, Object> s2 = cloud.store.sites.get(1);
        s2.put("currentPower", 5.0);
        // The spare is copied into a new LinkedHashMap so it gets its own entries. Only the id,
        // serial, location id and alias differ from gateway index 1.
        Map<String, Object> spare = new LinkedHashMap<>(cloud.store.gateways.get(1));
        spare.put("id", "g9");
        spare.put("sn", "FG2024000009");
        spare.put("gatewayLocationId", "FG2024000009");
        spare.put("assetAlias", "Spare gateway");
        cloud.store.gateways.add(spare);

        // Site type 5 opens the ESS site list.
        ESSSiteDetailsActivity ess = (ESSSiteDetailsActivity) Toolbox.siteDetails(5, "Demo ESS Site");
        shows(ess, "88 Sunny Road, Shanghai");
        shows(ess, "5.00kW");
        shows(ess, "30.00kW");
        shows(ess, "5.0");      // PV now, in the flow
        shows(ess, "1.50");     // grid now
        // This is polled because the interval text may be bound later than the other figures. The
        // surrounding spaces stop "5" from matching inside other numbers.
        untilTrue(() -> texts(ess).stream().anyMatch(t -> t.contains(" 5 mins ")));   // the upload interval, read in seconds
        shows(ess, "FG2024000002");
        shows(ess, "FG2024000009");

        ((SearchView) ess.findViewById(R.id.searchView)).setQuery("Spare", true);
        RecyclerView gateways = ess.findViewById(R.id.gwRv);
        // Both conditions are needed: the spare must show and FG2024000002 must be gone. Together
        // they prove the query "Spare" filtered the list by alias and did not leave it as it was.
        untilTrue(() -> !texts(gateways).contains("FG2024000002") && texts(gateways).contains("FG2024000009"));
        // After filtering only the spare remains, so child 0 is its row.
        gateways.getChildAt(0).performClick();
        Intent open = shadowOf(ess).getNextStartedActivity();
        assertEquals(GatewayDetailActivity.class.getName(), open.getComponent().getClassName());
        // The "id" extra carries the store id g9, not the serial number.
        assertEquals("g9", open.getStringExtra("id"));
    }
}
