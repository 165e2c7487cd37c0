/*
 * Exercises the all-sites event list under Robolectric against the event store of a
 * ProgramStart.Cloud rule. The first test reaches the list from the toolbox home, filters it by
 * alarm type and confirms one event. The second adds ten events, opens the list directly, loads a
 * second page, then narrows it by search, start date, status and site. The helpers read the
 * adapter's DateInfo contents and operate the drop-down filter row by tab label and list position,
 * and the site filter runs AllSiteNameActivity by hand and returns its result.
 */
package com.dordatia.operator.management_toolbox;

import static com.dordatia.operator.management_toolbox.Toolbox.texts;
import static com.dordatia.operator.management_toolbox.Toolbox.untilTrue;
import static com.dordatia.operator.management_toolbox.Toolbox.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.management_toolbox.home.AllEventActivity;
import com.dordatia.operator.management_toolbox.home.AllSiteNameActivity;
import com.dordatia.operator.mvp.assets_management.powerdetal.detail.DateInfo;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** M9: the event list of all sites, its filters and the confirmation of an event. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    private static String shown(Activity a) {
        return String.join("\n", texts(a));
    }

    /** The content of each event the list holds. */
    private static List<String> contents(Activity a) {
        List<String> out = new ArrayList<>();
        // Content order follows the adapter's data order, so equality checks against a List also
        // check the sort.
        for (Object e : ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) rows(a)).getData()) out.add(((DateInfo) e).getContent());
        return out;
    }

    private static RecyclerView.Adapter<?> rows(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.rv_event)).getAdapter();
    }

    /** Opens a drop-down of the filter row by its tab and picks the entry at position. */
    private static void pick(Activity a, String tab, int listIndex, int position) {
        // Clicking the tab label opens its drop-down before the lists are searched.
        withText(a.findViewById(R.id.dropDownMenu), tab).performClick();
        List<ListView> lists = new ArrayList<>();
        // ListViews are gathered depth-first in child order, so listIndex is a position in that
        // order across the whole menu, not within one tab.
        collect(a.findViewById(R.id.dropDownMenu), lists);
        ListView list = lists.get(listIndex);
        // The item view comes from a new getView call, and the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * A ListView is added but not searched further; any other ViewGroup has its children visited
     * in order.
     */
    private static void collect(View v, List<ListView> out) {
        if (v instanceof ListView) out.add((ListView) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void eventsFromTheHomeFilterByTypeAndAreConfirmed() throws Exception {
        ManagementActivity toolbox = Toolbox.openFromHome();
        toolbox.findViewById(R.id.event).performClick();
        Activity events = Toolbox.next(toolbox);
        assertEquals(AllEventActivity.class, events.getClass());
        // Three seeded events, in this order.
        untilTrue(() -> contents(events).equals(List.of("Battery over temperature", "Gateway reconnected", "Grid over voltage")));

        // Entry 2 of the first list picks the Fault type, which keeps one of the three events.
        pick(events, events.getString(R.string.cm_alarm_type), 0, 2);   // Fault
        untilTrue(() -> contents(events).equals(List.of("Battery over temperature")));

        // confirm it: the stand-in holds it checked, the row drops its mark
        View row = ((RecyclerView) events.findViewById(R.id.rv_event)).getChildAt(0);
        View mark = row.findViewById(R.id.checkTv);
        // A visible mark means the event is not yet confirmed.
        assertEquals(View.VISIBLE, mark.getVisibility());
        mark.setPressed(true);
        mark.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        // Confirmation is checked in the store: its third event holds checked set to true.
        untilTrue(() -> Boolean.TRUE.equals(cloud.store.events.get(2).get("checked")));
        // The row is read again because the list reloads, and the confirmed row's mark is then
        // gone.
        untilTrue(() -> ((RecyclerView) events.findViewById(R.id.rv_event)).getChildAt(0).findViewById(R.id.checkTv).getVisibility() == View.GONE);
    }

    @Test
    public void eventsPageSearchFilterByDateStateAndSite() throws Exception {
        // Ten copies of the first seeded event with new ids and contents; the day is 10 + n,
        // giving two-digit days 11 to 20.
        for (int n = 1; n <= 10; n++) {
            Map<String, Object> e = new LinkedHashMap<>(cloud.store.events.get(0));
            e.put("id", "x" + n);
            e.put("time", "2024-04-" + (10 + n) + " 09:00:00");
            e.put("content", "Extra event " + n);
            cloud.store.events.add(e);
        }
        Toolbox.openFromHome();
        Activity events = Toolbox.start(new Intent(RuntimeEnvironment.getApplication(), AllEventActivity.class).putExtra("SITE_TYPE", 0));
        // At least ten rows show that the first page has loaded.
        untilTrue(() -> rows(events).getItemCount() >= 10);
        com.chad.library.adapter.base.BaseQuickAdapter<?, ?> adapter = (com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) rows(events);
        adapter.getLoadMoreModule().loadMoreToLoading();
        // Thirteen is the three seeded events plus the ten added.
        untilTrue(() -> adapter.getData().size() == 13);

        ((SearchView) events.findViewById(R.id.searchView)).setQuery("Extra event 1", true);   // 1 and 10
        // The text "Extra event 1" is found in events 1 and 10 only.
        untilTrue(() -> adapter.getData().size() == 2);
        ((SearchView) events.findViewById(R.id.searchView)).setQuery("", false);
        // Clearing the search returns the first page of ten rows.
        untilTrue(() -> adapter.getData().size() == 10);

        // from 2 May 2024 on: the two events of May 2 and 3
        events.findViewById(R.id.start_time).performClick();
        DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May.
        from.updateDate(2024, 4, 2);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        untilTrue(() -> adapter.getData().size() == 2);

        // The status list is now the second list found under the menu; entry 1 keeps the
        // unconfirmed event only.
        pick(events, events.getString(R.string.fgmain_status), 1, 1);   // unconfirmed: not e2
        untilTrue(() -> contents(events).equals(List.of("Battery over temperature")));

        // the site filter: the picker lists every site after "all sites"
        pick(events, events.getString(R.string.cm_site_unconfirmed), 1, 0);
        untilTrue(() -> adapter.getData().size() == 2);
        withText(events.findViewById(R.id.dropDownMenu), events.getString(R.string.common_site)).performClick();
        // The site tab starts AllSiteNameActivity for a result; Robolectric only records the
        // intent, so the test starts it itself and later passes its result back.
        ShadowActivity.IntentForResult request = shadowOf(events).getNextStartedActivityForResult();
        Activity sites = Toolbox.start(request.intent);
        assertEquals(AllSiteNameActivity.class, sites.getClass());
        RecyclerView names = sites.findViewById(R.id.rv_homepage);
        // Three rows: the "all sites" entry followed by each seeded site.
        untilTrue(() -> names.getAdapter().getItemCount() == 3);
        assertTrue(texts(names).get(0).equals(sites.getString(R.string.leftevent_all_site)));
        Toolbox.row(names, "Demo PV Site").performClick();
        // Hands the picker's result code and intent to the event list as if the picker had
        // finished.
        shadowOf(events).receiveResult(request.intent, shadowOf(sites).getResultCode(), shadowOf(sites).getResultIntent());
        // With the date and the site filter applied, one event remains.
        untilTrue(() -> contents(events).equals(List.of("Gateway reconnected")));
    }
}
