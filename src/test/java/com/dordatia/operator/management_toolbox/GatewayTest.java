/*
 * Covers the edge gateways under Robolectric against the gateway store of a ProgramStart.Cloud
 * rule. One test reaches the gateway list from the toolbox home and searches, renames and deletes
 * a gateway, checking the store after each change. Two tests open the seeded Roof gateway's
 * console from the Asset tab through openRoofGatewayConsole. One checks its details, the baud rate
 * dialog, the pages its buttons start and the inverter grid; the other checks that the online
 * status is still shown after the console rows are bound again.
 */
package com.dordatia.operator.management_toolbox;

import static com.dordatia.operator.management_toolbox.Toolbox.next;
import static com.dordatia.operator.management_toolbox.Toolbox.row;
import static com.dordatia.operator.management_toolbox.Toolbox.texts;
import static com.dordatia.operator.management_toolbox.Toolbox.untilTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.dordatia.ProgramStart;
import com.dordatia.g3.ui.activity.MySiteSettingDetailActivity;
import com.dordatia.g3.ui.activity.NewInverterSettingActivity;
import com.dordatia.operator.R;
import com.dordatia.operator.management_toolbox.asset.gateway.GatewayDetailActivity;
import com.dordatia.operator.management_toolbox.asset.gateway.InverterListActivity;
import com.dordatia.operator.mvp.power_station.gateway.ModbusIdRangeActivity;
import com.dordatia.operator.smart_link.ui.inv.InvMainActivity;
import com.google.android.material.tabs.TabLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** M8: the edge gateways (Asset tab and the home's gateway list), a gateway's console and its inverter grid. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    /**
     * A new Cloud per test, since the tests rename and delete gateways in its store.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    @Test
    public void gatewayListSearchesRenamesAndDeletes() throws Exception {
        ManagementActivity toolbox = Toolbox.openFromHome();
        // The gateway list is the management list's row with the common_Move_gateway label.
        row(toolbox.findViewById(R.id.managementList), toolbox.getString(R.string.common_Move_gateway)).performClick();
        Activity list = next(toolbox);
        RecyclerView rows = list.findViewById(R.id.pvSiteList);
        // Looks up the seeded Roof gateway's row before searching.
        row(rows, "Roof gateway");
        ((SearchView) list.findViewById(R.id.searchView)).setQuery("Battery", false);
        // Both the row count and the text are checked, so a stale list that happens to show
        // "Battery room" does not pass.
        untilTrue(() -> ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) rows.getAdapter()).getData().size() == 1
                && texts(rows).contains("Battery room"));
        ((SearchView) list.findViewById(R.id.searchView)).setQuery("", false);
        // After the search is cleared, both seeded gateways are listed again.
        untilTrue(() -> texts(rows).containsAll(java.util.List.of("Roof gateway", "Battery room")));   // the whole list again

        row(rows, "Battery room").findViewById(R.id.renameBtn).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configEditContentEt)).setText("Storage gateway");
        ShadowDialog.getLatestDialog().findViewById(R.id.configEditOkTv).performClick();
        // The new alias is stored in the second gateway's assetAlias field.
        untilTrue(() -> "Storage gateway".equals(cloud.store.gateways.get(1).get("assetAlias")));

        // Finding the row by its new name needs the list reloaded after the rename; deleting it
        // removes id g2 from the store.
        row(rows, "Storage gateway").findViewById(R.id.deleteSiteBtn).performClick();   // the list the rename reloaded
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        untilTrue(() -> cloud.store.gateways.stream().noneMatch(g -> "g2".equals(g.get("id"))));
    }

    @Test
    public void edgeGatewayConsoleAndInverterGrid() throws Exception {
        GatewayDetailActivity console = openRoofGatewayConsole();
        // The console lists the gateway's model, serial number and time.
        untilTrue(() -> texts(console).containsAll(java.util.List.of("FlexGateway", "FG2024000001", "2024-01-10 08:10:00")));

        // the baud rate dialog: 19200 saved to the stand-in
        console.findViewById(R.id.invSettingBtn).performClick();
        // The dialog's decor view is measured and laid out at a fixed size so its RecyclerView
        // creates item views; without this, withText finds no "19200" item.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        dialog.layout(0, 0, 480, 1600);
        Toolbox.tap(Toolbox.withText(dialog.findViewById(R.id.speedRV), "19200"));
        dialog.findViewById(R.id.sureTV).performClick();
        untilTrue(() -> Toolbox.dialogShows(console.getString(R.string.common_save_success)));
        // The store keeps the baud rate as a map inside the gateway, under the same key.
        assertEquals("19200", ((java.util.Map<?, ?>) cloud.store.gateways.get(0).get("baudRate")).get("baudRate"));

        console.findViewById(R.id.internetSettingBtn).performClick();   // the Modbus ID range of this gateway
        // Only the intent is checked; the started activity is not run.
        assertEquals(ModbusIdRangeActivity.class.getName(), shadowOf(console).getNextStartedActivity().getComponent().getClassName());

        console.findViewById(R.id.moreBtn).performClick();
        assertEquals(MySiteSettingDetailActivity.class.getName(), shadowOf(console).getNextStartedActivity().getComponent().getClassName());

        console.findViewById(R.id.fullscreenBtn).performClick();
        Activity grid = next(console);
        assertEquals(InverterListActivity.class, grid.getClass());
        RecyclerView chips = grid.findViewById(R.id.recyclerview);
        // Waits until the grid shows more than one child.
        Toolbox.until(() -> chips.getChildCount() > 1 ? chips : null);
        View chip = null;
        // The first child that holds an iv view is the chip tapped, which starts InvMainActivity.
        for (int i = 0; i < chips.getChildCount() && chip == null; i++) chip = chips.getChildAt(i).findViewById(R.id.iv);
        chip.performClick();
        assertEquals(InvMainActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        // The chip labelled "2" is the seeded inverter with Modbus ID 2, whose type opens
        // NewInverterSettingActivity.
        Toolbox.withText(chips, "2").performClick();   // the seed's brand-"2" inverter (Modbus ID 2): the settings of its type
        Activity settings = next(grid);
        assertEquals(NewInverterSettingActivity.class, settings.getClass());
        settings.findViewById(R.id.centerRB).performClick();
        // The center tab shows the register groups of that inverter type.
        Toolbox.shows(settings, "Grid protection");   // its register groups
    }

    @Test
    public void consoleCloudStatusShowsOnceWhenItsRowIsBoundAgain() throws Exception {
        GatewayDetailActivity console = openRoofGatewayConsole();
        String online = console.getString(R.string.common_online);
        RecyclerView rows = console.findViewById(R.id.consoleRv);
        untilTrue(() -> rows.getAdapter().getItemCount() > 0);
        // Scrolling to the last row and idling the main looper lets that row be bound and show the
        // cloud status.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        untilTrue(() -> texts(console).contains(online));
        // Rebinding every row as a relayout would; the status text must still be shown afterwards.
        console.getConsoleAdapter().notifyDataSetChanged();   // the rows bound again, as after a relayout
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(console).contains(online));
    }

    /** The toolbox's Asset tab, its gateway list, and the console of the seeded Roof gateway. */
    private static GatewayDetailActivity openRoofGatewayConsole() throws Exception {
        // Tab 1 of the bottom bar is Asset; tab 2 of its type tabs is Edge GW.
        ManagementActivity toolbox = Toolbox.openFromHome();
        ((TabLayout) toolbox.findViewById(R.id.navView)).getTabAt(1).select();
        // The type tabs exist only once the Asset page is built.
        untilTrue(() -> toolbox.findViewById(R.id.assetTabLayout) != null
                && ((TabLayout) toolbox.findViewById(R.id.assetTabLayout)).getTabCount() == 3);
        ((TabLayout) toolbox.findViewById(R.id.assetTabLayout)).getTabAt(2).select();
        // The gateway list sits inside the view pager, and the search is retried until that list
        // shows "Roof gateway".
        RecyclerView gateways = Toolbox.until(() -> {
            View v = toolbox.findViewById(R.id.assetViewPager2).findViewById(R.id.pvSiteList);
            return v != null && texts(v).contains("Roof gateway") ? (RecyclerView) v : null;
        });
        // The click goes to the row's contentView, not the row itself.
        row(gateways, "Roof gateway").findViewById(R.id.contentView).performClick();
        GatewayDetailActivity console = (GatewayDetailActivity) next(toolbox);
        return console;
    }
}
