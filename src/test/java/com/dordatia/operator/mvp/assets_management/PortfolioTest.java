/*
 * Drives the legacy asset-management screens under Robolectric against the in-process cloud from
 * ProgramStart.Cloud, whose store lists the tests seed beforehand and read back after each UI
 * action. Each test builds screens with build or open, acts through press, manage, row and the
 * dialog helpers, and waits with waitFor, which advances the main looper until a condition holds
 * or fails after a bounded number of rounds. The logIn step always runs first, so every screen
 * starts with the installer session. The static field shown is set by build and read only by
 * waitFor, to name the last screen and its texts when a wait fails.
 */
package com.dordatia.operator.mvp.assets_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.dordatia.ProgramStart;
import com.dordatia.g3.ui.activity.MySiteInfoChartActivity;
import com.dordatia.g3.ui.activity.NewInverterSettingActivity;
import com.dordatia.operator.R;
import com.dordatia.operator.mvp.assets_management.gatewaycenter.AllotGatewayActivity;
import com.dordatia.operator.mvp.assets_management.gatewaycenter.GatewayCenterActivity;
import com.dordatia.operator.mvp.assets_management.gatewaycenter.GatewayDetailActivity;
import com.dordatia.operator.mvp.assets_management.homepage.BottomHomePageActivity;
import com.dordatia.operator.mvp.assets_management.homepage.FlexBoxActivity;
import com.dordatia.operator.mvp.assets_management.homepage.FlexBoxListFragment;
import com.dordatia.operator.mvp.assets_management.invertercenter.InverterCenterActivity;
import com.dordatia.operator.mvp.assets_management.invertercenter.InverterDetail;
import com.dordatia.operator.mvp.assets_management.powercenter.PowerCenterActivity;
import com.dordatia.operator.mvp.assets_management.powerdetal.PowerDetalActivity;
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.report.ReportActivity;
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.report.ReportCreatActivity;
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber.SubCreatActivity;
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.subscriber.SubscribeActivity;
import com.dordatia.operator.management_toolbox.asset.OldMoveSiteActivity;
import com.dordatia.operator.ui.activity.AccountTest;
import com.dordatia.operator.ui.activity.ActivityImgUpload;
import com.dordatia.operator.ui.activity.MainActivity;
import com.dordatia.stubs.cloud.Store;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The legacy portfolio screens against the cloud stand-in. Nothing in the code starts their home,
 * BottomHomePageActivity: each test logs in as the seeded installer and starts it by intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")   // a phone's height: the centers show their list below the figures
public class PortfolioTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Cloud rule
     * instance; the tests reach its data only through cloud.store.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    @Before
    public void logIn() throws Exception {
        // The login result is asserted, so a failed login stops the test before any portfolio
        // screen is opened.
        assertTrue(AccountTest.logIn(build(MainActivity.class, null), "installer@example.com", "Demo1234"));
    }

    @Test
    public void homeShowsTheTotalsAndRenamesMovesAndDeletesASite() throws Exception {
        site("s1").put("installedCapacity", 1.15);   // its nearest double is a shade below 1.15
        Activity home = build(BottomHomePageActivity.class, null);
        RecyclerView sites = home.findViewById(R.id.rv_homepage);
        waitFor(() -> has(sites, "Demo ESS Site") && has(sites, "Demo PV Site"));
        // Because the stored capacity sits just under 1.15, a format that cuts off digits would
        // print 1.14 kWp; only a format that rounds yields the 1.15 kWp that this assertion needs.
        assertTrue(has(sites, "1.15 kWp"));
        waitFor(() -> !text(home, R.id.totalSite).isEmpty());   // the totals come in their own answer
        // Both figures are read after the totals arrive, which is why the wait above comes first;
        // reading earlier would compare against an empty view.
        assertEquals("2", text(home, R.id.totalSite));
        assertEquals("3", text(home, R.id.daily_notices));

        // In the manage sheet, tv2 is the entry that opens the rename dialog whose edit field and
        // OK button are used next.
        manage(home, sites, "Demo ESS Site", R.id.tv2);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.configEditContentEt)).setText("Storage Park");
        rename.findViewById(R.id.configEditOkTv).performClick();
        waitFor(() -> has(sites, "Storage Park"));
        // The store is checked as well as the list, so a rename that only changes the row's text
        // fails here.
        assertEquals("Storage Park", site("s2").get("siteName"));

        // The rtv entry opens the right-hand user panel (rightRV); picking owner and confirming
        // must add u2 to the site's userIds.
        manage(home, sites, "Storage Park", R.id.rtv);
        RecyclerView users = home.findViewById(R.id.rightRV);
        waitFor(() -> has(users, "owner"));
        press(row(users, "owner"));
        home.findViewById(R.id.confirm).performClick();
        // Both the store change and the success dialog must hold in the same poll, so neither one
        // alone ends the wait.
        waitFor(() -> ((List<?>) site("s2").get("userIds")).contains("u2") && dialogShows(home.getString(R.string.common_execut_success)));

        // The tv1 entry asks for confirmation; the right button of that dialog confirms the
        // delete.
        manage(home, sites, "Storage Park", R.id.tv1);
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        // The total drops from 2 to 1 only after the delete reply arrives, so the row and the
        // total are awaited together.
        waitFor(() -> !has(sites, "Storage Park") && "1".equals(text(home, R.id.totalSite)));

        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        // The notifications tab shows the signed-in account, so the seeded login address must
        // appear among the visible texts.
        waitFor(() -> ProgramStart.visibleTexts(home.getWindow().getDecorView()).contains("installer@example.com"));
    }

    @Test
    public void gatewayFilterPanelLeftOpenOverARotationStillResets() throws Exception {
        BottomHomePageActivity home = build(BottomHomePageActivity.class, null);
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        // The dashboard's income figure ends with " EUR" only once its data has loaded, so this is
        // the sign that the cards can be used.
        waitFor(() -> text(home, R.id.totalIncome).endsWith(" EUR"));
        home.findViewById(R.id.mc_5).performClick();
        // The gateway center is built with an ActivityController, not build, so that recreate can
        // be called on it below.
        ActivityController<GatewayCenterActivity> gateways = Robolectric.buildActivity(GatewayCenterActivity.class,
                started(home, GatewayCenterActivity.class)).setup();
        shadowOf(gateways.get()).clickMenuItem(R.id.filtrate);
        // The Offline choice appears only after the filter panel has loaded its options.
        waitFor(() -> has(gateways.get().findViewById(R.id.rightRV), "Offline"));
        gateways.recreate();   // as on a rotation: the open panel comes back shown, through its no-argument constructor
        // The loop counts the shown filter panels and presses reset on each one; exactly one must
        // be found, so a duplicate panel after recreation, or a missing one, fails the count.
        int reset = 0;
        for (Fragment panel : gateways.get().getSupportFragmentManager().getFragments()) {
            if (panel instanceof FlexBoxListFragment && !panel.isHidden()) {
                panel.requireView().findViewById(R.id.reset).performClick();
                reset++;
            }
        }
        assertEquals(1, reset);
    }

    @Test
    public void assetCardsOpenThePowerInverterAndGatewayCenters() throws Exception {
        BottomHomePageActivity home = build(BottomHomePageActivity.class, null);
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        waitFor(() -> text(home, R.id.totalIncome).endsWith(" EUR"));
        // One online site is expected from the seeded data once the dashboard has loaded.
        assertEquals("1", text(home, R.id.onlineSite));

        // The mc_4 card starts the inverter center; open checks that the started intent names that
        // class.
        home.findViewById(R.id.mc_4).performClick();
        Activity inverters = open(home, InverterCenterActivity.class);
        RecyclerView invRows = inverters.findViewById(R.id.rv_homepage);
        waitFor(() -> has(invRows, "INV2024000002"));
        row(invRows, "INV2024000002").performClick();   // brand "2": the settings of its type
        Activity settings = open(inverters, NewInverterSettingActivity.class);
        // centerRB switches the settings page to its middle tab, whose register groups are awaited
        // next.
        settings.findViewById(R.id.centerRB).performClick();
        waitFor(() -> ProgramStart.visibleTexts(settings.getWindow().getDecorView()).contains("Grid protection"));   // its register groups
        // Back on the inverter list, ticking the ESS row's box selects it for the manager's delete
        // entry.
        press(row(invRows, "ESS2024000002").findViewById(R.id.state_checkbox));
        inverters.findViewById(R.id.manager).performClick();
        row(dialogList(), inverters.getString(R.string.common_delete)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        // The delete must reach both the list and the store: the record with id i4 must be gone.
        waitFor(() -> !has(invRows, "ESS2024000002") && Store.find(cloud.store.inverters, i -> "i4".equals(i.get("id"))) == null);

        // The home screen is still alive, so its gateway card can be clicked after the inverter
        // screens.
        home.findViewById(R.id.mc_5).performClick();
        Activity gateways = open(home, GatewayCenterActivity.class);
        RecyclerView gwRows = gateways.findViewById(R.id.rv_homepage);
        waitFor(() -> has(gwRows, "Roof gateway"));
        row(gwRows, "Roof gateway").performClick();
        Activity detail = open(gateways, GatewayDetailActivity.class);
        RecyclerView detailRows = detail.findViewById(R.id.rv_homepage);
        // Both inverters attached to the gateway must be listed before the detail's header texts
        // are checked.
        waitFor(() -> has(detailRows, "INV2024000001") && has(detailRows, "INV2024000002"));
        assertTrue(ProgramStart.visibleTexts(detail.getWindow().getDecorView()).toString().contains("V1.2.3"));
        assertTrue(ProgramStart.visibleTexts(detail.getWindow().getDecorView()).contains("：300s"));   // the site's upload interval, in seconds
        row(detailRows, "INV2024000001").findViewById(R.id.cl_root).performClick();   // another brand: the expert page
        Activity expert = open(detail, NewInverterSettingActivity.class);
        waitFor(() -> expert.findViewById(R.id.readRegisterTV) != null);
        // Ticking INV2024000002 selects it, so the rename from the manager dialog applies to the
        // record with id i2.
        press(row(detailRows, "INV2024000002").findViewById(R.id.state_checkbox));
        detail.findViewById(R.id.manager).performClick();
        row(dialogList(), detail.getString(R.string.cm_rename)).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.configEditContentEt)).setText("West inverter");
        rename.findViewById(R.id.configEditOkTv).performClick();
        // The new alias is read from the store record of i2, not from the list.
        waitFor(() -> "West inverter".equals(Store.find(cloud.store.inverters, i -> "i2".equals(i.get("id"))).get("assetAlias")));

        // The gateway list is filtered to Offline: Battery room must remain and Roof gateway must
        // leave it.
        shadowOf(gateways).clickMenuItem(R.id.filtrate);
        RecyclerView choices = gateways.findViewById(R.id.rightRV);
        waitFor(() -> has(choices, "Offline"));
        press(row(choices, "Offline"));
        gateways.findViewById(R.id.confirm).performClick();
        waitFor(() -> has(gwRows, "Battery room") && !has(gwRows, "Roof gateway"));

        // The mc_3 card opens the power center, where a ticked site is deleted through the manager
        // dialog.
        home.findViewById(R.id.mc_3).performClick();
        Activity power = open(home, PowerCenterActivity.class);
        RecyclerView sites = power.findViewById(R.id.rv_homepage);
        waitFor(() -> has(sites, "Demo ESS Site"));
        press(row(sites, "Demo ESS Site").findViewById(R.id.state_checkbox));
        power.findViewById(R.id.manager).performClick();
        row(dialogList(), power.getString(R.string.common_delete)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        // site returns null once s2 is gone from the store, and the row must also leave the list.
        waitFor(() -> site("s2") == null && !has(sites, "Demo ESS Site"));
    }

    @Test
    public void gatewayFilterUntickedAgainListsEveryGateway() throws Exception {
        BottomHomePageActivity home = build(BottomHomePageActivity.class, null);
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        waitFor(() -> text(home, R.id.totalIncome).endsWith(" EUR"));
        home.findViewById(R.id.mc_5).performClick();
        Activity gateways = open(home, GatewayCenterActivity.class);
        RecyclerView gwRows = gateways.findViewById(R.id.rv_homepage);
        waitFor(() -> has(gwRows, "Roof gateway"));
        // The filter list is looked up before the menu opens, so it is already in the screen's
        // layout and the same view is used for both passes.
        RecyclerView choices = gateways.findViewById(R.id.rightRV);
        shadowOf(gateways).clickMenuItem(R.id.filtrate);
        waitFor(() -> has(choices, "Offline"));
        press(row(choices, "Offline"));
        gateways.findViewById(R.id.confirm).performClick();
        waitFor(() -> has(gwRows, "Battery room") && !has(gwRows, "Roof gateway"));

        shadowOf(gateways).clickMenuItem(R.id.filtrate);
        // Waiting until the panel is shown again keeps the second tap from landing on a hidden
        // list.
        waitFor(choices::isShown);
        press(row(choices, "Offline"));   // unticked: no status filter any more
        gateways.findViewById(R.id.confirm).performClick();
        waitFor(() -> has(gwRows, "Battery room") && has(gwRows, "Roof gateway"));
    }

    @Test
    public void siteDetailShowsFiguresGatewaysAndPagesThroughItsStats() throws Exception {
        PowerDetalActivity detail = openSite("Demo PV Site");
        RecyclerView gateways = detail.findViewById(R.id.rv_homepage);
        // Gateway rows on the site detail read serial, colon, name.
        waitFor(() -> has(gateways, "FG2024000001:Roof gateway"));
        // The label uses a full-width colon before the figure, so the expected text includes it.
        assertEquals("：12.50", text(detail, R.id.totalSite));
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the stats pager turns every 5 s

        // The same manage helper works here because the site detail also has a managerBtn and the
        // same sheet entries.
        manage(detail, gateways, "FG2024000001:Roof gateway", R.id.tv2);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.configEditContentEt)).setText("Roof GW");
        rename.findViewById(R.id.configEditOkTv).performClick();
        waitFor(() -> has(gateways, "FG2024000001:Roof GW"));

        manage(detail, gateways, "FG2024000001:Roof GW", R.id.rtv);
        // The rtv entry starts AllotGatewayActivity for a result; its intent carries the gateway
        // id g1 under "id".
        Intent move = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AllotGatewayActivity.class.getName(), move.getComponent().getClassName());
        assertEquals("g1", move.getStringExtra("id"));
    }

    @Test
    public void sitePictureIsReplacedFromTheAlbum() throws Exception {
        // Granting both permissions up front lets the app's permission checks pass, so the album
        // choice goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        PowerDetalActivity detail = openSite("Demo PV Site");
        waitFor(() -> has(detail.findViewById(R.id.rv_homepage), "FG2024000001:Roof gateway"));
        // The outer pager's child 0 is its internal RecyclerView; the stats pager with the same id
        // is looked up inside it, which skips the outer pager itself.
        ViewPager2 stats = ((ViewGroup) ((ViewPager2) detail.findViewById(R.id.view_pager)).getChildAt(0)).findViewById(R.id.view_pager);
        // Page 1 of the stats pager holds the site picture; false jumps there without a smooth
        // scroll.
        stats.setCurrentItem(1, false);
        waitFor(() -> stats.findViewById(R.id.image) != null);
        ((View) stats.findViewById(R.id.image).getParent()).findViewById(R.id.manager).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 1, 1);   // the album
        shadowOf(Looper.getMainLooper()).idle();
        // The album choice starts a picker for a result; its intent is kept to send the result
        // back.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        // A real 40 by 30 JPEG is written to the cache directory, so the upload screen gets a
        // readable file path.
        File photo = new File(detail.getCacheDir(), "roof.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries the photo path and site s1, which the detail passes on when it starts
        // the upload screen.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(List.of(photo.getPath()))).putExtra("SITE_ID", "s1"));
        Intent toUpload = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The upload screen is built from the intent the detail started, so it receives the same
        // extras.
        Activity upload = build(ActivityImgUpload.class, toUpload);
        ((EditText) upload.findViewById(R.id.et_description)).setText("New roof");
        clickText(upload.getWindow().getDecorView(), upload.getString(R.string.action_done));
        waitFor(upload::isFinishing);
        // The stored picture record must carry the description typed on the upload screen.
        assertEquals("New roof", cloud.store.pictures.values().iterator().next().get("description"));
        assertTrue(site("s1").get("picture").toString().contains("site/config/picture/"));
    }

    @Test
    public void siteChartAndEventsWithConfirmAndExportByMail() throws Exception {
        event("e1").put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));   // the tab lists the last three days
        PowerDetalActivity detail = openSite("Demo PV Site");
        BottomNavigationView nav = detail.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_dashboard);
        // pacTV exists only after the dashboard tab is inflated, and text would fail on a missing
        // view, so the null check comes first in the same condition.
        waitFor(() -> detail.findViewById(R.id.pacTV) != null && "3.20 kW".equals(text(detail, R.id.pacTV)));
        // For example, on the 10th of the month this expects 125.00 kWh, at 12.5 kWh per day;
        // Locale.ROOT keeps the decimal point a dot.
        String month = String.format(Locale.ROOT, "%.2f kWh", 12.5 * java.time.LocalDate.now().getDayOfMonth());   // the tab's range: this month so far
        waitFor(() -> month.equals(text(detail, R.id.totalTV)));
        View chart = detail.findViewById(R.id.mSelfWebView);
        // A single ACTION_UP at (5, 5) counts as a tap on the chart view and must start the chart
        // screen.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(MySiteInfoChartActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        nav.setSelectedItemId(R.id.navigation_notifications);
        // The events list is read only once the tab's type row exists, since events finds the list
        // through that row.
        waitFor(() -> detail.findViewById(R.id.ll_type) != null && has(events(detail), "Grid over voltage"));
        detail.findViewById(R.id.cb_place).performClick();   // the type filter: Alarm
        pickInPopup(detail.getString(R.string.common_alarm));
        waitFor(() -> has(events(detail), "Grid over voltage"));
        // Pressing the row's check box asks for confirmation, and the right button confirms the
        // event.
        press(row(events(detail), "Grid over voltage").findViewById(R.id.check));
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        waitFor(() -> Boolean.TRUE.equals(event("e1").get("checked")));

        shadowOf(detail).clickMenuItem(R.id.download);
        // The dtv entry of the download sheet leads to a dialog that asks for a mail address.
        ShadowDialog.getLatestDialog().findViewById(R.id.dtv).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(ask.getWindow().getDecorView()).setText("me@example.com");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The export counts as sent once the store's outbox holds a message addressed to the
        // entered address.
        waitFor(() -> cloud.store.outbox.stream().anyMatch(m -> "me@example.com".equals(m.get("to"))));
    }

    @Test
    public void confirmedEventLeavesTheUnconfirmedEventList() throws Exception {
        event("e1").put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));   // the tab lists the last three days
        PowerDetalActivity detail = openSite("Demo PV Site");
        ((BottomNavigationView) detail.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        waitFor(() -> detail.findViewById(R.id.ll_type) != null && has(events(detail), "Grid over voltage"));
        detail.findViewById(R.id.cb_type).performClick();   // the state filter: Unconfirmed
        pickInPopup(detail.getString(R.string.cm_site_unconfirmed));
        waitFor(() -> has(events(detail), "Grid over voltage"));
        press(row(events(detail), "Grid over voltage").findViewById(R.id.check));
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        // Under the Unconfirmed filter, a confirmed event must be marked checked in the store and
        // also leave the list.
        waitFor(() -> Boolean.TRUE.equals(event("e1").get("checked")) && !has(events(detail), "Grid over voltage"));
    }

    @Test
    public void reportIsCreatedListedAndDeleted() throws Exception {
        PowerDetalActivity detail = openSite("Demo PV Site");
        waitFor(() -> has(detail.findViewById(R.id.rv_homepage), "FG2024000001:Roof gateway"));
        // The manager2 button on the site detail opens the report list.
        detail.findViewById(R.id.manager2).performClick();
        Activity reports = open(detail, ReportActivity.class);
        // On the report list the filtrate menu item starts the create screen for a result, not a
        // filter.
        shadowOf(reports).clickMenuItem(R.id.filtrate);
        Intent toCreate = shadowOf(reports).getNextStartedActivityForResult().intent;
        Activity create = build(ReportCreatActivity.class, toCreate);
        RecyclerView devices = create.findViewById(R.id.rv_homepage);
        waitFor(() -> has(devices, "FG2024000001"));
        ((EditText) create.findViewById(R.id.name_etit)).setText("May report");
        ((EditText) create.findViewById(R.id.email_etit)).setText("not-an-address");
        press(row(devices, "FG2024000001").findViewById(R.id.state_checkbox));
        create.findViewById(R.id.confirm).performClick();
        // The error dialog is checked right after the click, with no wait, so the check must run
        // before any request is sent.
        assertTrue(dialogShows(create.getString(R.string.error_email_format_incorrect)));
        ((EditText) create.findViewById(R.id.email_etit)).setText("boss@example.com");
        create.findViewById(R.id.confirm).performClick();
        waitFor(create::isFinishing);
        // Robolectric does not return the result on its own, so the create screen's result code is
        // handed back to the list by hand.
        shadowOf(reports).receiveResult(toCreate, shadowOf(create).getResultCode(), null);
        RecyclerView list = reports.findViewById(R.id.rv_homepage);
        waitFor(() -> has(list, "boss@example.com"));
        // Ticking the gateway row saves the device id g1 on the new report.
        assertEquals(List.of("g1"), cloud.store.reports.get(0).get("deviceIds"));

        row(list, "boss@example.com").findViewById(R.id.delete_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        waitFor(() -> cloud.store.reports.isEmpty() && !has(list, "boss@example.com"));   // the last one: the list empties
    }

    @Test
    public void dailyAlarmSubscriptionIsSavedListedAndDeleted() throws Exception {
        PowerDetalActivity detail = openSite("Demo PV Site");
        waitFor(() -> has(detail.findViewById(R.id.rv_homepage), "FG2024000001:Roof gateway"));
        shadowOf(detail).clickMenuItem(R.id.subscribe);
        Activity subs = open(detail, SubscribeActivity.class);
        subs.findViewById(R.id.confirm).performClick();
        Intent toCreate = shadowOf(subs).getNextStartedActivityForResult().intent;
        Activity create = build(SubCreatActivity.class, toCreate);

        // Send type is set to the daily time option through the list dialog that tv_1 opens.
        create.findViewById(R.id.tv_1).performClick();
        row(dialogList(), create.getString(R.string.cm_daily_time)).performClick();
        // tv_2 opens a time picker; pressing its OK button keeps the time it shows, which is why
        // only its format is checked later.
        create.findViewById(R.id.tv_2).performClick();
        clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), create.getString(R.string.common_ok));
        // tv_4 opens the edit dialog for the receiving address.
        create.findViewById(R.id.tv_4).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configEditContentEt)).setText("night@example.com");
        ShadowDialog.getLatestDialog().findViewById(R.id.configEditOkTv).performClick();
        // tv_6 opens the notification type list; Fault is picked and confirmed.
        create.findViewById(R.id.tv_6).performClick();
        RecyclerView types = dialogList();
        row(types, create.getString(R.string.common_fault)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        // clickableDevices taps tv_7 on every poll, so the wait retries opening the device dialog
        // until it shows its confirm button.
        waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle() && clickableDevices(create));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmTV).performClick();
        create.findViewById(R.id.confirm).performClick();
        waitFor(create::isFinishing);

        Map<String, Object> sub = cloud.store.subscriptions.get(0);
        assertEquals("s1", sub.get("siteId"));
        // The send time is stored as a list whose first entry is hours and minutes, two digits
        // each.
        assertTrue(((List<?>) sub.get("sendTime")).get(0).toString().matches("\\d\\d:\\d\\d"));
        // As with reports, the create screen's result is passed back by hand so the list reloads.
        shadowOf(subs).receiveResult(toCreate, shadowOf(create).getResultCode(), null);
        RecyclerView list = subs.findViewById(R.id.rv_homepage);
        waitFor(() -> has(list, "night@example.com"));

        row(list, "night@example.com").findViewById(R.id.delete_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        waitFor(() -> cloud.store.subscriptions.isEmpty() && !has(list, "night@example.com"));
    }

    @Test
    public void subscriptionPageThatFailedToLoadIsLoadedOnRetry() throws Exception {
        for (int i = 1; i <= 11; i++) {   // two pages of ten; the app cannot read page 2 at first
            cloud.store.subscriptions.add(new HashMap<>(Map.of("id", "n" + i, "siteId", "s1", "email", "sub" + i + "@example.com",
                    "sendType", "sendInTime", "createdAt", "2024-05-01 08:00:00", "notificationType", i == 11 ? "unreadable" : List.of(1))));
        }
        PowerDetalActivity detail = openSite("Demo PV Site");
        waitFor(() -> has(detail.findViewById(R.id.rv_homepage), "FG2024000001:Roof gateway"));
        shadowOf(detail).clickMenuItem(R.id.subscribe);
        Activity subs = open(detail, SubscribeActivity.class);
        RecyclerView list = subs.findViewById(R.id.rv_homepage);
        // sub10 is the last entry of page 1, so its presence means the first page is shown.
        waitFor(() -> has(list, "sub10@example.com"));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);   // the load-more row asks for page 2
        // The failed page shows the server busy message in a dialog.
        waitFor(() -> dialogShows(subs.getString(R.string.server_is_busy)));
        // Repairing the entry at index 10 gives it a list value, so the next request for page 2
        // can be read.
        cloud.store.subscriptions.get(10).put("notificationType", List.of(1));
        press(list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView);   // tap to retry
        // The eleventh address appearing shows that the retry loaded page 2.
        waitFor(() -> has(list, "sub11@example.com"));
    }

    @Test
    public void registeredLegacyScreensOpen() throws Exception {
        Activity move = build(OldMoveSiteActivity.class, null);
        // The old move screen must load the user list, including owner.
        waitFor(() -> has(move.findViewById(R.id.userListRv), "owner"));
        Activity flex = build(FlexBoxActivity.class, null);
        // The flex box screen must have at least one item in its list right after setup.
        assertTrue(((RecyclerView) flex.findViewById(R.id.rv_homepage)).getAdapter().getItemCount() > 0);
        Activity inverter = build(InverterDetail.class, null);
        // The inverter detail only needs its toolbar shown after setup.
        assertTrue(inverter.findViewById(R.id.toolbar).isShown());
    }

    @Test
    public void flexBoxItemTappedLeavesTheList() throws Exception {
        Activity flex = build(FlexBoxActivity.class, null);
        RecyclerView items = flex.findViewById(R.id.rv_homepage);
        int count = items.getAdapter().getItemCount();
        // Tapping an item removes it from the list instead of opening another screen.
        row(items, "screen for reuse").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the count must be exactly one less than before the tap.
        assertEquals(count - 1, items.getAdapter().getItemCount());
        assertTrue(!has(items, "screen for reuse"));
    }

    // ---- helpers

    /** The legacy home, a site row tapped, and the site detail it opens. */
    private PowerDetalActivity openSite(String name) throws Exception {
        // Each call builds a new home screen, so the site list is loaded again before the row is
        // tapped.
        Activity home = build(BottomHomePageActivity.class, null);
        RecyclerView sites = home.findViewById(R.id.rv_homepage);
        waitFor(() -> has(sites, name));
        // The click goes to the row's cl_root, the view that starts the detail screen.
        row(sites, name).findViewById(R.id.cl_root).performClick();
        return (PowerDetalActivity) open(home, PowerDetalActivity.class);
    }

    /** Ticks the row's box, presses the manage button and taps an entry of the bottom sheet. */
    private static void manage(Activity screen, RecyclerView list, String rowText, int entry) throws Exception {
        waitFor(() -> !((CheckBox) row(list, rowText).findViewById(R.id.state_checkbox)).isChecked());   // the list after the last action
        press(row(list, rowText).findViewById(R.id.state_checkbox));
        screen.findViewById(R.id.managerBtn).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // A missing entry fails with the sheet's visible texts, instead of a null pointer on the
        // click below.
        if (sheet.findViewById(entry) == null) throw new AssertionError("no such entry in " + ProgramStart.visibleTexts(sheet.getWindow().getDecorView()));
        sheet.findViewById(entry).performClick();
        // Idling lets the entry's posted work, such as opening a dialog, run before the caller
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView events(Activity detail) {
        // The events list is the rv_homepage two levels above the type row; searching from there
        // avoids the other rv_homepage on the same screen.
        return (RecyclerView) ((View) detail.findViewById(R.id.ll_type).getParent().getParent()).findViewById(R.id.rv_homepage);
    }

    private static boolean clickableDevices(Activity create) {
        // This taps tv_7 each time it is called; it returns true only when the newest dialog is
        // showing and has its confirmTV button.
        create.findViewById(R.id.tv_7).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.confirmTV) != null;
    }

    /** The list of the drop-down shown last (the content of the top window). */
    private static ListView popupList() {
        // WindowManagerGlobal lists the window views in the order they were added, so the last one
        // is the newest drop-down.
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        // The drop-down's ListView is taken to be the first child of that window's view.
        return (ListView) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
    }

    /** Picks the entry with this text in the drop-down shown last. */
    private static void pickInPopup(String entry) {
        ListView list = popupList();
        int i = 0;
        while (!entry.equals(list.getAdapter().getItem(i))) i++;
        // A row view is built with getView to pass as the clicked view, with position and id both
        // set to the index.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static RecyclerView dialogList() {
        // The list sits in whichever dialog was shown last, so it must be called right after the
        // dialog opens.
        return ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
    }

    private static void press(View view) {
        // Setting pressed around the click matches a real tap for views that check their pressed
        // state.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        // Idling runs the work the click posted, such as list refreshes, before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last screen opened, named when a wait fails. */
    private static Activity shown;

    private static <T extends Activity> T build(Class<T> cls, Intent intent) {
        // setup runs create, start and resume and makes the screen visible, so its views are ready
        // for findViewById.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        // Recording the screen here lets waitFor report what was on screen when a wait times out.
        shown = a;
        return a;
    }

    private static Activity open(Activity from, Class<? extends Activity> expected) {
        // The expected class is both checked against the started intent and used to build the new
        // screen.
        return build(expected, started(from, expected));
    }

    /** The intent of the screen just started from this one, which must be of the expected class. */
    private static Intent started(Activity from, Class<? extends Activity> expected) {
        // Idling first lets posted startActivity calls happen before the started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is looked up on the application first, then on the source activity; if
        // neither has one, next is null and the check below fails.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The row of a list that shows the text, scrolled into view. */
    private static View row(RecyclerView list, String text) {
        // find scrolls each row into view, so a row that is off screen is still found.
        View row = find(list, text);
        if (row == null) throw new AssertionError("no row shows " + text + " in " + ProgramStart.visibleTexts(list));
        return row;
    }

    private static boolean has(RecyclerView list, String text) {
        return find(list, text) != null;
    }

    private static View find(RecyclerView list, String text) {
        // A list with no adapter yet counts as empty, so the search returns null instead of
        // failing.
        int n = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < n; i++) {
            // A position with no bound holder is scrolled to, and the looper runs 20 ms so the row
            // is laid out before it is read.
            if (list.findViewHolderForAdapterPosition(i) == null) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Matching is by substring, so "FG2024000001" matches the row "FG2024000001:Roof
            // gateway"; the first matching row is returned.
            if (holder != null && ProgramStart.visibleTexts(holder.itemView).stream().anyMatch(t -> t.contains(text))) return holder.itemView;
        }
        return null;
    }

    private static String text(Activity a, int id) {
        // The cast fails if the id is not a TextView, and a missing view throws, which is why some
        // waits check for null first.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static EditText findEdit(View v) {
        // The search is depth-first and returns the first EditText found in the tree.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void clickText(View v, String label) {
        // contentEquals compares the label with any CharSequence text; the walk does not stop at a
        // match, so every view with that text is clicked.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) v.performClick();
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickText(((ViewGroup) v).getChildAt(i), label);
    }

    private static void clickButton(View v, String label) {
        // Like clickText but only Button views match, so a label that also appears as plain text
        // is not clicked.
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) v.performClick();
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickButton(((ViewGroup) v).getChildAt(i), label);
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked; joining texts with newlines keeps a search
        // string from matching across two views.
        return dialog != null && dialog.isShowing()
                && String.join("\n", ProgramStart.visibleTexts(dialog.getWindow().getDecorView())).contains(text);
    }

    private Map<String, Object> site(String id) {
        // The tests treat a null result as a site that is no longer in the store.
        return Store.find(cloud.store.sites, s -> id.equals(s.get("id")));
    }

    private Map<String, Object> event(String id) {
        // The returned map is the stored event itself, so putting a value changes what the cloud
        // serves.
        return Store.find(cloud.store.events, e -> id.equals(e.get("id")));
    }

    /** Runs the main looper until the condition holds (replies come back on it), at most 8 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper by 50 ms of simulated time, then sleeps 50 ms of real
        // time for replies from other threads; 160 rounds make 8 s.
        for (int i = 0; i < 160; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // The message names the last built screen and its visible texts, or is left empty when no
        // screen was built.
        throw new AssertionError("not reached in 8 s; " + (shown == null ? "" : shown.getClass().getSimpleName()
                + " shows " + ProgramStart.visibleTexts(shown.getWindow().getDecorView())));
    }
}
