/*
 * Drives two move flows through the real screens under Robolectric and checks the outcome in the
 * rule's store rather than on screen. Each test logs in with Toolbox.openFromHome, taps an entry
 * on the toolbox home, picks a row in the list that opens, and follows Toolbox.next to the screen
 * that row starts. The site test picks a target user and waits for the success dialog. The gateway
 * test filters the target sites, confirms a dialog and waits for the screen to finish.
 */
package com.dordatia.operator.management_toolbox;

import static com.dordatia.operator.management_toolbox.Toolbox.dialogShows;
import static com.dordatia.operator.management_toolbox.Toolbox.next;
import static com.dordatia.operator.management_toolbox.Toolbox.shows;
import static com.dordatia.operator.management_toolbox.Toolbox.untilTrue;
import static com.dordatia.operator.management_toolbox.Toolbox.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.management_toolbox.asset.MoveSiteActivity;
import com.dordatia.operator.mvp.assets_management.gatewaycenter.AllotGatewayActivity;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** M3: moving a site to another user and a gateway to another site, from the toolbox home's entries. */
@RunWith(RobolectricTestRunner.class)
public class MoveTest {
    /**
     * JUnit makes a new test instance, and so a new rule, for each test method; its store holds
     * the sites, gateways and inverters that the assertions read.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    /**
     * Finds the list by id on the given screen, then waits through Toolbox.row until a direct
     * child showing exactly this text is bound. It throws AssertionError after about 5 s.
     */
    private static View row(Activity activity, int listId, String text) throws InterruptedException {
        return Toolbox.row(activity.findViewById(listId), text);
    }

    /**
     * Returns the first store row whose "id" equals the given id. The final get() throws
     * NoSuchElementException when none matches, which fails the test.
     */
    private Map<String, Object> byId(List<Map<String, Object>> rows, String id) {
        return rows.stream().filter(x -> id.equals(x.get("id"))).findFirst().get();
    }

    @Test
    public void siteMovesToAnEndUser() throws Exception {
        ManagementActivity toolbox = Toolbox.openFromHome();
        Toolbox.row(toolbox.findViewById(R.id.managementList), toolbox.getString(R.string.common_Move_site)).performClick();
        Activity list = next(toolbox);
        // The move button is looked up inside the matched row, so the button of that site is
        // pressed and not the first one on screen.
        row(list, R.id.pvSiteList, "Demo ESS Site").findViewById(R.id.moveSiteBtn).performClick();
        MoveSiteActivity move = (MoveSiteActivity) next(list);
        // an installer (a customer) picks among its end users
        shows(move, "End user");
        withText(move.findViewById(R.id.linkList), "owner").performClick();
        move.findViewById(R.id.okBtn).performClick();
        // The success dialog only appears once the reply is handled on the main looper, so the
        // test polls for it instead of asserting at once.
        untilTrue(() -> dialogShows(move.getString(R.string.common_execut_success)));
        // The test expects the site picked above to be s2, and the user row "owner" to add u2 to
        // that site's userIds.
        assertTrue(((List<?>) byId(cloud.store.sites, "s2").get("userIds")).contains("u2"));
    }

    @Test
    public void gatewayMovesToAnotherSite() throws Exception {
        ManagementActivity toolbox = Toolbox.openFromHome();
        Toolbox.row(toolbox.findViewById(R.id.managementList), toolbox.getString(R.string.common_Move_gateway)).performClick();
        Activity list = next(toolbox);
        // The gateway list reuses the pvSiteList and moveSiteBtn ids for its rows.
        row(list, R.id.pvSiteList, "Roof gateway").findViewById(R.id.moveSiteBtn).performClick();
        AllotGatewayActivity allot = (AllotGatewayActivity) next(list);
        ((EditText) allot.findViewById(R.id.searchSiteNameET)).setText("ESS");
        row(allot, R.id.rv_homepage, "Demo ESS Site").performClick();
        // Tapping the site row opens a confirm dialog, and its right button carries out the move.
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogRightButton).performClick();
        // Waiting for isFinishing first means the result code is read after the screen has set it.
        untilTrue(allot::isFinishing);
        assertEquals(600, shadowOf(allot).getResultCode());
        assertEquals("s2", byId(cloud.store.gateways, "g1").get("siteId"));
        // Inverter i1 is expected to follow gateway g1 to s2, so the move also carries the
        // inverters attached to the gateway.
        assertEquals("s2", byId(cloud.store.inverters, "i1").get("siteId"));
    }
}
