/*
 * Exercises the site owner's settings screens: the site profile, the gateway's remote settings,
 * inverter register groups, raw register reads and writes, and the older inverter pager with its
 * update prompt. They are reached through the home and dashboard helpers of SiteOwnerHomeTest, and
 * each write is checked in the CloudServer store, then often read back on a newly built screen.
 * Edit rows open dialogs; the helpers here fill in each dialog and press OK. next takes the intent
 * a screen started, and FirmwareTest.open builds it. Some tests run the launcher path first so the
 * splash loads data that later screens look up, and others change privileges or register groups in
 * the store before logging in.
 */
package com.dordatia.g3.ui.activity;

import static com.dordatia.g3.ui.activity.SiteOwnerHomeTest.ownerHome;
import static com.dordatia.g3.ui.activity.SiteOwnerHomeTest.shows;
import static com.dordatia.g3.ui.activity.SiteOwnerHomeTest.showsPart;
import static com.dordatia.g3.ui.activity.SiteOwnerHomeTest.texts;
import static com.dordatia.ProgramStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dordatia.ProgramStart;
import com.dordatia.g3.ui.fragment.MyInverterSettingFragment;
import com.dordatia.operator.R;
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest;
import com.dordatia.operator.mvp.power_station.gateway.ModbusIdRangeActivity;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The site owner's settings, reached from the site-owner home, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SiteOwnerSettingsTest {
    /**
     * Each test gets a newly seeded store, so the edits made here do not reach other tests.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    @Test
    public void siteProfileIsSavedAndTheListShowsIt() throws Exception {
        // Running the start path for up to 3 s lets the splash fill the country data the profile
        // page uses to name the country and time zone.
        ProgramStart.follow(ProgramStart.launch(), 3000);   // the splash syncs the country data
        HomePageActivity home = ownerHome();
        assertTrue(shows(home, "Demo PV Site"));
        ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.settingIV).performClick();
        // The intent is kept so the profile's result can later be delivered back to the home
        // against the same request.
        Intent toProfile = next(home);
        Activity profile = FirmwareTest.open(toProfile);
        assertEquals(MySiteSettingActivity.class, profile.getClass());
        assertTrue(texts(profile).toString(), texts(profile).contains("Germany") && texts(profile).contains("Berlin (UTC+1)"));
        edit(profile, R.id.siteNameTV, "Roof Plant");
        edit(profile, R.id.capacityTV, "12.5");
        profile.findViewById(R.id.saveTV).performClick();
        // The profile closes once the save has been handled, and only then are the store's fields
        // checked.
        assertTrue(waitFor(profile::isFinishing));
        Map<String, Object> site = cloud.store.sites.get(0);
        assertEquals("Roof Plant", site.get("siteName"));
        // String.valueOf compares the same way whether the store kept the capacity as a number or
        // as a string.
        assertEquals("12.5", String.valueOf(site.get("installedCapacity")));
        assertEquals("5", com.dordatia.stubs.cloud.Store.str(site.get("gatewayInterval")));   // sent in seconds, kept as it was
        // Robolectric does not route the result by itself, so it is passed to the home, which then
        // shows the new name.
        shadowOf(home).receiveResult(toProfile, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertTrue(shows(home, "Roof Plant"));
    }

    @Test
    public void gatewaySettingsChangeTheBaudRateRebootAndSaveTheHttpsPush() throws Exception {
        ProgramStart.follow(ProgramStart.launch(), 3000);   // the splash syncs the protocols the range page names
        // The model is changed before login so the gateway screens read it as they open; the HTTPS
        // push option depends on it.
        cloud.store.gateways.get(0).put("model", "FG4-G3");   // HTTPS push is offered on FG4 gateways
        Activity detail = gatewaySettings();
        assertTrue(shows(detail, "9600N1"));
        detail.findViewById(R.id.baudTV).performClick();
        Dialog baud = ShadowDialog.getLatestDialog();
        // The looper runs first so anything the dialog posted while showing is done before clickIn
        // searches its options.
        shadowOf(Looper.getMainLooper()).idle();
        clickIn(baud.getWindow().getDecorView(), "19200");
        clickIn(baud.getWindow().getDecorView(), "EVEN");
        baud.findViewById(R.id.sureTV).performClick();
        // The label joins the baud rate, the parity initial and the stop bits: the seeded "9600N1"
        // becomes "19200E1" after picking 19200 and EVEN.
        assertTrue(shows(detail, "19200E1"));
        // The store keeps the baud settings as a nested map, and the rate inside it is a string.
        assertEquals("19200", ((Map<?, ?>) cloud.store.gateways.get(0).get("baudRate")).get("baudRate"));

        detail.findViewById(R.id.rebootTV).performClick();
        // OK in the confirmation dialog sends the reboot, which the store records under
        // rebootedAt.
        ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
        assertTrue(waitFor(() -> cloud.store.gateways.get(0).get("rebootedAt") != null));

        detail.findViewById(R.id.modbusTV).performClick();
        Intent toRange = next(detail);
        assertEquals(ModbusIdRangeActivity.class.getName(), toRange.getComponent().getClassName());
        // The protocol names come from the data the splash loaded at the start of this test.
        Activity range = FirmwareTest.open(toRange);   // the seeded ranges: inverters 1 ~ 2 on the SUN 5K protocol, 3 on the ESS one
        assertTrue(shows(range, "1 ~ 2:") && shows(range, "SUN 5K") && shows(range, "3:") && shows(range, "ESS 10K"));

        detail.findViewById(R.id.httpsTV).performClick();
        Activity https = FirmwareTest.open(next(detail));
        https.findViewById(R.id.enableTV).performClick();   // turns pushing on: its fields show
        assertTrue(shows(https, "https://suns.example/api"));
        edit(https, R.id.httpsUrlTV, "");
        // The refusal tip can appear either on the screen or in a dialog, so the wait accepts
        // both.
        https.findViewById(R.id.saveTV).performClick();   // enabled with an empty URL: refused by the screen
        String tip = https.getString(R.string.input_complete_tip);
        assertTrue(waitFor(() -> texts(https).contains(tip) || dialogTexts().contains(tip)));
        edit(https, R.id.httpsUrlTV, "https://push.example/in");
        https.findViewById(R.id.httpsUPTV).performClick();
        android.widget.ListView minutes = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second entry, index 1, is picked, and the store then keeps the interval as the
        // string "2".
        minutes.performItemClick(minutes.getAdapter().getView(1, null, minutes), 1, 1);   // 2 minutes
        https.findViewById(R.id.saveTV).performClick();
        assertTrue(waitFor(() -> "https://push.example/in".equals(((Map<?, ?>) cloud.store.gateways.get(0).get("httpsConfig")).get("url"))));
        assertEquals(true, ((Map<?, ?>) cloud.store.gateways.get(0).get("httpsConfig")).get("enable"));
        assertEquals("2", ((Map<?, ?>) cloud.store.gateways.get(0).get("httpsConfig")).get("interval"));
        // gatewaySettings logs in again and opens a new dashboard, so "Enabled" here comes from
        // the cloud, not from the screen that saved it.
        Activity again = gatewaySettings();   // read back
        assertTrue(waitFor(() -> "Enabled".contentEquals(((TextView) again.findViewById(R.id.httpsStateTV)).getText())));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void brandTwoInverterFromTheDashboardWritesItsRegistersAndReadsThemBack() throws Exception {
        // Both privileges are set before login, since the screens read them when they open.
        cloud.store.map("privileges").put("limitedReadRegisters", true);   // the basic page reads and writes with these
        cloud.store.map("privileges").put("limitedReadWriteRegisters", true);
        // Only the group with id grp-set is changed; its rows are all made writable so the edit
        // dialogs accept input.
        for (Map<String, Object> g : cloud.store.groups("19040909")) {
            if (!"grp-set".equals(g.get("id"))) continue;
            g.put("groupType", 4);   // the basic settings of a brand-"2" inverter
            for (Object r : (List<?>) g.get("templateList")) ((Map<String, Object>) r).put("rw", "rw");   // writable as these screens read it
        }
        Activity site = dashboard();
        // The inverter row text is "SN " followed by the serial, and the match must be exact.
        clickIn(site.getWindow().getDecorView(), "SN INV2024000002");   // the seed's brand-"2" inverter
        Activity inverter = FirmwareTest.open(next(site));
        assertEquals(NewInverterSettingActivity.class, inverter.getClass());
        assertTrue(shows(inverter, "SUN-5K"));
        // page returns the root view of the first fragment of that class, so the checks stay
        // inside the basic settings page.
        View basic = page(inverter, MyInverterSettingFragment.class);
        assertTrue(waitFor(() -> ProgramStart.visibleTexts(basic).contains("100 %")));
        clickIn(basic, "Power limit");
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.newEditContentEt)).setText("80");
        edit.findViewById(R.id.newEditOkTv).performClick();
        Map<String, String> regs = cloud.store.registersOf("FG2024000001-2");
        // The store's register map is polled until the written value shows up, because the write
        // is answered on the looper.
        assertTrue(waitFor(() -> "80".equals(regs.get("r-limit"))));
        assertTrue(waitFor(() -> ProgramStart.visibleTexts(basic).contains("80 %")));

        // The center button switches the pager to the register-group page.
        inverter.findViewById(R.id.centerRB).performClick();   // the register groups it reads and writes
        View groups = page(inverter, com.dordatia.g3.ui.fragment.MyInverterSettingRWRegisterFragment.class);
        assertTrue(waitFor(() -> ProgramStart.visibleTexts(groups).contains("Grid protection")));
        clickIn(groups, "Grid protection");
        Intent toGroup = next(inverter);
        Activity group = FirmwareTest.open(toGroup);
        assertTrue(shows(group, "60 s") && shows(group, "Arc detection"));
        // The dialog keeps the value out of range: the tip shows and the stored register keeps its
        // old 60.
        editRegister(group, "Reconnect time", "5");   // out of the register's range: refused by the screen
        assertTrue(shows(group, group.getString(R.string.string_please_input_correct_number)));
        assertEquals("60", regs.get("r-reconnect"));
        editRegister(group, "Reconnect time", "120");
        assertTrue(waitFor(() -> "120".equals(regs.get("r-reconnect"))));
        clickIn(group.getWindow().getDecorView(), "Arc detection");
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser's list is the second child of the first child of the dialog content, so this
        // line depends on how that dialog is laid out.
        ListView options = (ListView) ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Index 1 is Enable, which the store keeps as "1".
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);   // Enable
        assertTrue(waitFor(() -> "1".equals(regs.get("r-arc"))));
        assertTrue(shows(group, "Enable") && shows(group, "120 s"));   // each write shows on its own row
        // Building the same intent again gives a new screen that reads the values back from the
        // cloud instead of reusing the edited rows.
        Activity again = FirmwareTest.open(toGroup);   // read back from the cloud
        assertTrue(shows(again, "120 s") && shows(again, "Enable"));

        clickIn(groups, "Grid limits");   // a register of the inverter's own protocol, with a range and no enumeration
        Intent toLimits = next(inverter);
        // Each write on this group must stay in the register's range; 2480 is accepted and is
        // later shown with its unit as "2480 V".
        editRegister(FirmwareTest.open(toLimits), "Grid voltage upper limit", "2480");
        assertTrue(waitFor(() -> "2480".equals(regs.get("r-grid-vmax"))));
        assertTrue(shows(FirmwareTest.open(toLimits), "2480 V"));
    }

    @Test
    public void legacyInverterPagerAndUpdatePromptRunFromACaller() throws Exception {
        Map<String, Object> inv = cloud.store.inverters.get(0);   // nothing starts the pager: the test hands it a cloud inverter
        com.dordatia.g3.bean.site.SiteGatewayBean.InverterDevice device = new com.dordatia.g3.bean.site.SiteGatewayBean.InverterDevice();
        // Only the model and the Modbus id are copied from the stored inverter into the bean that
        // the pager receives as its "inverter" extra.
        device.setModel(String.valueOf(inv.get("model")));
        device.setModbusId(com.dordatia.stubs.cloud.Store.str(inv.get("modbusId")));
        Activity pager = FirmwareTest.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), InverterSettingActivity.class)
                .putExtra("inverter", device));
        // The title joins the model and the Modbus id with a colon, as in "SUN-5K:1".
        assertTrue(shows(pager, "SUN-5K:1") && shows(pager, "App\nSUN-5K\nModbus ID: 1"));
        pager.findViewById(R.id.setting_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // ButterKnife takes clicks again once the looper runs
        // After the settings button the pager shows page 1, and that button alone is selected.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) pager.findViewById(com.zeninfor.operator.googleMapChint.R.id.viewPager)).getCurrentItem());
        assertTrue(pager.findViewById(R.id.setting_button).isSelected() && !pager.findViewById(R.id.app_button).isSelected());

        Map<String, Object> version = cloud.store.map("appVersion");   // the update the cloud reports, as a forced one
        com.dordatia.g3.bean.UpdateInfo info = new com.dordatia.g3.bean.UpdateInfo();
        info.setVersionName(String.valueOf(version.get("versionName")));
        info.setDesc(String.valueOf(version.get("description")));
        // An update value of 1 makes the prompt a forced one, so its cancel button is hidden.
        info.setUpdate(1);
        com.dordatia.g3.ui.widget.UpdateDialog prompt = new com.dordatia.g3.ui.widget.UpdateDialog(pager, info);
        // A one-element array lets the anonymous listener record the OK click.
        boolean[] ok = {false};
        prompt.setOnOkClickListener(new com.dordatia.g3.ui.widget.UpdateDialog.OkOnClickListener() {
            @Override public void onOkClick() { ok[0] = true; }
            @Override public void onCancelClick() { }
        });
        prompt.showMyDialog();
        List<String> shown = ProgramStart.visibleTexts(prompt.getDialogView());
        assertTrue(shown.toString(), shown.contains("New Version(1.1.31.11)") && shown.contains("The installed version is the latest."));
        assertEquals(View.GONE, prompt.getDialogView().findViewById(R.id.cancel_tv).getVisibility());
        prompt.getDialogView().findViewById(R.id.ok_tv).performClick();
        // OK must both call the listener and close the prompt.
        assertTrue(ok[0] && !prompt.isShowing());
    }

    @Test
    public void expertPageReadsAndWritesRawRegisters() throws Exception {
        Activity site = dashboard();
        Intent invIntent = new Intent(site, NewInverterSettingActivity.class);
        invIntent.putExtra("inverter", ((com.dordatia.operator.bean.MySiteInfoGatewayBean)
                ((com.dordatia.operator.adapter.MySiteInfoGatewayListAdapter) ((RecyclerView) site.findViewById(R.id.gatewayRecyclerView)).getAdapter())
                        .getList().get(0)).getInverters().get(0));   // as the inverter centre hands it on
        // The inverter bean is the first one of the first gateway in the dashboard's adapter,
        // handed over the way the inverter centre hands it.
        Activity inverter = FirmwareTest.open(invIntent);
        // The wait lasts until the inverter screen's layout is in place, before its buttons are
        // clicked.
        assertTrue(waitFor(() -> inverter.findViewById(R.id.readRegisterTV) != null));
        inverter.findViewById(R.id.writeRegisterTV).performClick();
        Activity write = FirmwareTest.open(next(inverter));
        // The write uses function code 10, starts at 0x1000 and writes two words, given as hex
        // separated by a space.
        type(write, R.id.writeCodeET, "10");
        type(write, R.id.startET, "0x1000");
        type(write, R.id.countET, "2");
        type(write, R.id.valueET, "00C8 0010");
        write.findViewById(R.id.readTV).performClick();
        assertTrue(waitFor(() -> ((TextView) write.findViewById(R.id.resultTV)).getText().toString().contains("ok")));

        inverter.findViewById(R.id.readRegisterTV).performClick();
        Activity read = FirmwareTest.open(next(inverter));
        type(read, R.id.readCodeET, "03");
        type(read, R.id.startET, "0x1000");
        type(read, R.id.countET, "45");
        // Asking for 45 registers leaves 32 in the field, so the screen caps the count at 32.
        assertEquals("32", ((EditText) read.findViewById(R.id.countET)).getText().toString());   // the screen caps the count
        type(read, R.id.countET, "2");
        read.findViewById(R.id.readTV).performClick();
        // The result of this wait is ignored; the next line waits again and prints the current
        // result text as its message when it fails.
        waitFor(() -> ((TextView) read.findViewById(R.id.resultTV)).getText().length() > 0);
        // The read must return the same two words written above, which shows the write reached the
        // stored registers.
        assertTrue(((TextView) read.findViewById(R.id.resultTV)).getText().toString(), waitFor(() -> ((TextView) read.findViewById(R.id.resultTV)).getText().toString().contains("\"values\":[\"00C8\",\"0010\"]")));

        ListView types = page(inverter, com.dordatia.g3.ui.fragment.NewMySiteInfoExpertFragment.class).findViewById(R.id.listView);
        // Six rows, one for each group type of the protocol; the third row, index 2, opens the
        // list of register modes.
        assertTrue(waitFor(() -> types.getAdapter().getCount() == 6));   // the protocol's group types (1, 2, 3, 6, 5, 4): one row each
        types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2);
        Activity modes = FirmwareTest.open(next(inverter));
        assertTrue(shows(modes, "Grid protection"));
        clickIn(modes.getWindow().getDecorView(), "Grid protection");
        Activity registers = FirmwareTest.open(next(modes));
        // The values come from the cloud store, as on the brand-"2" group page.
        assertTrue(shows(registers, "60 s") && shows(registers, "Arc detection"));   // the inverter's values in the cloud
    }

    @Test
    public void inverterSettingPagesReadAgainOnceTheScreenIsRecreated() throws Exception {
        cloud.store.map("privileges").put("limitedReadRegisters", true);   // the basic page reads with it
        for (Map<String, Object> g : cloud.store.groups("19040909")) {
            // Group type 8 turns the basic page into the one for inverters not of brand "2", while
            // the expected "100 %" value stays the same.
            if ("grp-set".equals(g.get("id"))) g.put("groupType", 8);   // the basic settings of an inverter not of brand "2"
        }
        Activity site = dashboard();
        Intent invIntent = new Intent(site, NewInverterSettingActivity.class);
        invIntent.putExtra("inverter", ((com.dordatia.operator.bean.MySiteInfoGatewayBean)
                ((com.dordatia.operator.adapter.MySiteInfoGatewayListAdapter) ((RecyclerView) site.findViewById(R.id.gatewayRecyclerView)).getAdapter())
                        .getList().get(0)).getInverters().get(0));
        ActivityController<NewInverterSettingActivity> inverter = Robolectric.buildActivity(NewInverterSettingActivity.class, invIntent).setup();
        // After recreation the fragments are made anew, and the basic page must still read its
        // values.
        inverter.recreate();   // as on a rotation: the pager's pages come back through their no-argument constructors
        View basic = page(inverter.get(), MyInverterSettingFragment.class);
        assertTrue(waitFor(() -> ProgramStart.visibleTexts(basic).contains("100 %")));
    }

    private static View page(Activity a, Class<?> type) {
        // The search covers only the fragments the support manager lists directly, and the first
        // instance of the class wins; no match fails the test.
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Taps a register row and types a value into its edit dialog. */
    private static void editRegister(Activity a, String name, String value) {
        // Rows are matched by their exact text, and the dialog filled here is the latest one
        // shown.
        clickIn(a.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.contentET)).setText(value);
        dialog.findViewById(R.id.sureTV).performClick();
        // The looper runs so the write, or the refusal tip, is handled before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dashboard of the owner's site. */
    private static Activity dashboard() throws Exception {
        HomePageActivity home = ownerHome();
        // The wait ensures the row is bound before getChildAt(0) is tapped.
        assertTrue(shows(home, "Demo PV Site"));
        ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Activity site = SiteOwnerHomeTest.open(home);
        // The dashboard counts as loaded once its gateway row shows.
        assertTrue(showsPart(site, "Roof gateway"));
        return site;
    }

    /** The remote settings of the owner's gateway, from the dashboard's gateway row. */
    private static Activity gatewaySettings() throws Exception {
        Activity site = dashboard();
        ((RecyclerView) site.findViewById(R.id.gatewayRecyclerView)).getChildAt(0).findViewById(R.id.settingIV).performClick();
        Activity detail = SiteOwnerHomeTest.open(site);
        assertEquals(MySiteSettingDetailActivity.class, detail.getClass());
        return detail;
    }

    private static Intent next(Activity from) throws InterruptedException {
        // The array keeps the intent across polls, since taking it removes it from the queue;
        // unlike open, the intent is returned so it can be built several times or receive a
        // result.
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> next[0] != null || (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        return next[0];
    }

    /** Taps a text row and types into the edit dialog it opens. */
    private static void edit(Activity a, int row, String value) {
        a.findViewById(row).performClick();
        // This dialog uses its own ids for the edit field and the OK button, which differ from the
        // register dialogs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.configEditContentEt)).setText(value);
        dialog.findViewById(R.id.configEditOkTv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static java.util.List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // This gives an empty list when no dialog has been shown or the latest one is closed.
        return d == null || !d.isShowing() ? java.util.List.of() : ProgramStart.visibleTexts(d.getWindow().getDecorView());
    }

    /** Clicks the view showing this text, or its nearest clickable parent. */
    private static void clickIn(View root, String text) {
        // Unlike SiteOwnerHomeTest's click, this matches the whole text exactly, so "19200" cannot
        // hit a longer label that contains it.
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertTrue(text + ProgramStart.visibleTexts(root), v != null && v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // This returns the first TextView, depth first, whose text equals the string, or null when
        // none does.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
