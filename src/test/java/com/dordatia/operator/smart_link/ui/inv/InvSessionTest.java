package com.dordatia.operator.smart_link.ui.inv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.smart_link.data.connector.WiFiConnector;
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource;
import com.dordatia.operator.smart_link.data.repository.DgRepository;
import com.dordatia.operator.smart_link.data.repository.LinkRepository;
import com.dordatia.operator.smart_link.ui.dg.DgMainActivity;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The inverter session the DG console's inverter button opens, against the device stand-in over a DG link. */
@RunWith(RobolectricTestRunner.class)
public class InvSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private DeviceServer device;

    @Before
    public void start() throws Exception {
        cloud = ProgramStart.startCloud();
        ProgramStart.online(true);
        ProgramStart.follow(ProgramStart.launch(), 3000);   // the splash syncs the protocols from the cloud
        device = new DeviceServer(Gateway.seeded());
        int port = device.start(0);
        WiFiConnector connector = new WiFiConnector("127.0.0.1", port);   // the phone on the dongle's hotspot
        HardwareDataSource.INSTANCE.setConnector(connector);
        assertTrue(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> connector.connect(c)));
        DgRepository dg = new DgRepository();
        LinkRepository.Companion.setRepository(dg);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> dg.login(c));
    }

    @After
    public void stop() {
        LinkRepository repository = LinkRepository.Companion.getRepository();
        if (repository != null) repository.disconnect();
        device.stop();
        cloud.stop();
    }

    static boolean until(long ms, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    static boolean shows(View root, String text) {
        return ProgramStart.visibleTexts(root).stream().anyMatch(t -> t.contains(text));
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The DG console (nothing reachable starts it: see the README), then its inverter button. */
    InvMainActivity session() throws Exception {
        Intent intent = new Intent(app, DgMainActivity.class).putExtra("TITLE", device.gateway().bleName());
        DgMainActivity console = Robolectric.buildActivity(DgMainActivity.class, intent).setup().get();
        console.findViewById(R.id.invSettingBtn).performClick();
        assertTrue(until(5000, () -> shadowOf(app).peekNextStartedActivity() != null));
        InvMainActivity inv = (InvMainActivity) open(shadowOf(app).getNextStartedActivity());
        assertTrue(until(5000, () -> shows(inv.getWindow().getDecorView(), "Mode:")));
        return inv;
    }

    private static void type(String password) {
        View view = ShadowDialog.getLatestDialog().findViewById(R.id.password_view);
        EditText input = findEditText((ViewGroup) view);
        input.setText(password);
    }

    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText e) return e;
        }
        throw new AssertionError("no input");
    }

    @Test
    public void sessionShowsTheInvertersIdentityAndState() throws Exception {
        InvMainActivity inv = session();
        View root = inv.getWindow().getDecorView();
        assertTrue(until(3000, () -> shows(root, "SN:0002024000001")));
        assertTrue(shows(root, "SUN-5K"));
        assertTrue(shows(root, "Mode:Run"));
        // the energy-storage PCS tab's first page: the daily summary of the device's registers
        assertTrue(until(5000, () -> shows(root, "Charge today") && shows(root, "12.5")));
    }

    @Test
    public void moreAsksThePasswordThenWritesTheChoice() throws Exception {
        InvMainActivity inv = session();
        inv.findViewById(R.id.invMainMoreMenu).performClick();
        type("0000");
        String refused = inv.getString(R.string.lcd_password_incorrent);
        assertTrue(until(2000, () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused)));
        ShadowDialog.getLatestDialog().dismiss();
        ListView list = more(inv).getListView();
        assertEquals(0, list.getCheckedItemPosition());   // Grid-tied, as the device holds it
        shadowOf(list).performItemClick(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String saved = inv.getString(R.string.set_successfully);
        assertTrue(until(3000, () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), saved)));
        assertEquals(2, device.gateway().slave(1).read(3, 9984, 1)[0]);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(inv).clickMenuItem(R.id.refreshMenu);   // reads the device again
        assertTrue(until(3000, () -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(2, more(inv).getListView().getCheckedItemPosition());
    }

    @Test
    public void settingsAskThePasswordThenReadAndWriteARegisterGroup() throws Exception {
        InvMainActivity inv = session();
        inv.findViewById(R.id.invMainSettingMenu).performClick();
        type("0000");
        String refused = inv.getString(R.string.lcd_password_incorrent);
        assertTrue(until(2000, () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused)));
        assertNull(shadowOf(app).peekNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
        inv.findViewById(R.id.invMainSettingMenu).performClick();
        type("1234");
        assertTrue(until(2000, () -> shadowOf(app).peekNextStartedActivity() != null));
        Activity settings = open(shadowOf(app).getNextStartedActivity());
        settings.findViewById(R.id.rwRegisterTv).performClick();
        Activity groups = open(shadowOf(settings).getNextStartedActivity());
        assertTrue(click(groups.findViewById(R.id.recyclerView), "Inverter"));
        Activity rw = open(shadowOf(groups).getNextStartedActivity());
        View root = rw.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(root, "Installer password") && shows(root, "1234")));   // the group read
        assertTrue(shows(root, "Grid-tied"));
        edit(rw, "Installer password", "12345");   // outside the register's range: the code's message
        String illegal = rw.getString(R.string.illegal_character);
        assertTrue(until(3000, () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), illegal)));
        assertEquals(1234, device.gateway().slave(1).read(3, 11016, 1)[0]);
        ShadowDialog.getLatestDialog().dismiss();
        edit(rw, "Installer password", "4321");
        assertTrue(until(3000, () -> shows(root, "4321")));   // read back after the write
        assertEquals(4321, device.gateway().slave(1).read(3, 11016, 1)[0]);
    }

    @Test
    public void chartAndEventPagesShowTheDevicesRecords() throws Exception {
        InvMainActivity inv = session();
        inv.findViewById(R.id.invMainChartMenu).performClick();
        Activity chart = open(shadowOf(inv).getNextStartedActivity());   // the energy-storage chart: its totals
        View chartRoot = chart.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(chartRoot, "1310.5") && shows(chartRoot, "1105.2")));
        inv.findViewById(R.id.invMainEventMenu).performClick();
        Activity events = open(shadowOf(inv).getNextStartedActivity());
        View root = events.getWindow().getDecorView();
        assertTrue(until(5000, () -> shows(root, "Over-temperature")));   // the PCS alarm word's bit 2
        assertTrue(shows(root, "SN:0002024000001"));
        ((ViewPager2) events.findViewById(R.id.eventContentViewPager2)).setCurrentItem(1);   // history
        assertTrue(until(5000, () -> shows(root, "DC over-voltage")));
    }

    /** Taps the row of the register list, types value in the edit dialog and confirms. */
    private static void edit(Activity rw, String row, String value) throws InterruptedException {
        assertTrue(click(rw.findViewById(R.id.recyclerView), row));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.contentET)).setText(value);
        edit.findViewById(R.id.sureTV).performClick();
    }

    /** Clicks the list row that shows text. */
    private static boolean click(RecyclerView list, String text) throws InterruptedException {
        until(5000, () -> list.getChildCount() > 0 && shows(list, text));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** The bottom bar's "more" with the installer password the device holds (register 11016): the choice dialog. */
    private static AlertDialog more(InvMainActivity inv) throws InterruptedException {
        inv.findViewById(R.id.invMainMoreMenu).performClick();
        type("1234");
        assertTrue(until(2000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
