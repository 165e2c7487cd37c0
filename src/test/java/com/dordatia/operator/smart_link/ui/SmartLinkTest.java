package com.dordatia.operator.smart_link.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dordatia.BleRadio;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.mvp.data.repository.hardware_repository.DongleGatewayBleRepository;
import com.dordatia.operator.mvp.dongle_gateway.DongleGatewayBleListActivity;
import com.dordatia.operator.mvp.dongle_gateway.main.DGMainActivityJ;
import com.dordatia.operator.smart_link.data.connector.WiFiConnector;
import com.dordatia.operator.smart_link.data.data_source.HardwareDataSource;
import com.dordatia.operator.smart_link.data.repository.LinkRepository;
import com.dordatia.operator.smart_link.ui.connect_dev.ReconnectDevActivity;
import com.dordatia.operator.smart_link.ui.fg.FgMainActivity;
import com.dordatia.operator.smart_link.ui.scan_ble.CheckBeforeConnectActivity;
import com.dordatia.operator.smart_link.ui.scan_ble.ScanBleDevActivity;
import com.dordatia.operator.ui.activity.InstallerMainActivity;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Smart Link from the home: the pre-connection check, the BLE scan, connecting, and reconnecting a cut link. */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkTest {
    /**
     * The server behind both the BLE radio and the Wi-Fi path; its gateway supplies the advertised
     * name and the MAC that is disconnected on teardown.
     */
    private DeviceServer device;
    private BleRadio radio;
    /**
     * The port the server reported on start, kept because wifiModeConnectsToTheDeviceAddress hands
     * it to the app as the device.port property.
     */
    private int port;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startDevice() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        // The radio is told the port the server actually listens on, so it must be advertised
        // after start returns.
        port = device.start(0);
        radio = BleRadio.advertise(port, device.gateway());
        // Location is switched on for every test, so the location permission is the only thing
        // left for the check screen to block on.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @After
    public void stopDevice() {
        // The repository is a static holder and may be null when a test never linked; an open link
        // left in it would carry into the next test.
        LinkRepository repository = LinkRepository.Companion.getRepository();
        if (repository != null) repository.disconnect();   // as the console does when it closes
        DongleGatewayBleRepository.INSTANCE.disconnect(device.gateway().mac());   // as DGMainActivityJ does
        radio.stop();
        device.stop();
        // Set only by the Wi-Fi test; clearing them keeps later tests from being steered onto the
        // Wi-Fi address.
        System.clearProperty("device.host");
        System.clearProperty("device.port");
    }

    /**
     * Polls done until it holds or ms elapse, running the main looper's queued tasks each round
     * and sleeping 20 ms so the server and radio threads can answer. It never fails on timeout, so
     * callers assert the condition again.
     */
    static void until(long ms, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever the final answer posted, so views are current when the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shows(Activity activity, String text) {
        // Needs an exact match with one whole visible text; a text that only contains it does not
        // count.
        return ProgramStart.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name its component explicitly; the class is loaded from that name so the
        // matching activity can be built and taken through create, start, resume and visible.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Home → the grid entry at position → the screen it opens. */
    private static Activity fromHome(int position) throws Exception {
        InstallerMainActivity home = Robolectric.buildActivity(InstallerMainActivity.class).setup().get();
        // The home's first pager page is the grid of entries; position is passed as both the
        // clicked position and the item id.
        GridView grid = (GridView) ((ViewPager) home.findViewById(R.id.view_pager)).getChildAt(0);
        grid.performItemClick(grid, position, position);
        return open(shadowOf(home).getNextStartedActivity());
    }

    /** Home → "Smart Link" → the check screen. */
    private static Activity checkScreen() throws Exception {
        return fromHome(5);
    }

    @Test
    public void checkThenScanListsTheStandInDevice() throws Exception {
        Activity check = checkScreen();
        assertEquals(CheckBeforeConnectActivity.class, check.getClass());
        shadowOf(check).clickMenuItem(R.id.next);              // location permission missing: no way on
        assertNull(shadowOf(check).getNextStartedActivity());
        check.findViewById(R.id.locationView).performClick();  // opens the app's settings page
        Intent settings = shadowOf(check).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);   // the user grants it there
        // Coming back from the settings page is simulated with a cancelled result, after which the
        // next tap on next starts the scan.
        shadowOf(check).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(check).clickMenuItem(R.id.next);
        Activity scan = open(shadowOf(check).getNextStartedActivity());
        assertEquals(ScanBleDevActivity.class, scan.getClass());
        until(3000, () -> shows(scan, device.gateway().bleName()));
        assertTrue(shows(scan, device.gateway().bleName()));
    }

    /** The scan screen, reached from the home with the permission granted, once it lists the device. */
    private static Activity scanScreen() throws Exception {
        // With the permission granted before the check screen opens, its first tap on next goes
        // straight to the scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity check = checkScreen();
        shadowOf(check).clickMenuItem(R.id.next);
        Activity scan = open(shadowOf(check).getNextStartedActivity());
        RecyclerView list = scan.findViewById(R.id.bleListRv);
        // Only waits: if no device is listed within 3 s, the scan screen is returned with an empty
        // list.
        until(3000, () -> list.getAdapter().getItemCount() > 0);
        return scan;
    }

    /** From the home with the permission granted: scan, tap the device, follow the screens the connect screen hands on to. */
    static Activity connect() throws Exception {
        Activity scan = scanScreen();
        RecyclerView list = scan.findViewById(R.id.bleListRv);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity connecting = open(shadowOf(scan).getNextStartedActivity());
        Activity shown = connecting;
        // The loop takes getting connecting back from follow as nothing started yet and retries it
        // up to 5 times, about 15 s at most. For example, a link that takes 7 s yields connecting
        // twice and the console on the third try.
        for (int i = 0; i < 5 && shown == connecting; i++) shown = ProgramStart.follow(connecting, 3000);   // a busy machine links slower
        return shown;
    }

    @Test
    public void connectLogsInAndOpensTheConsole() throws Exception {
        Activity console = connect();
        assertEquals(FgMainActivity.class, console.getClass());
        assertTrue(radio.connected());
        assertTrue(shows(console, "FG2024000001"));   // the serial number the device reported over the link
    }

    @Test
    public void aCutLinkShowsTheBannerAndReconnects() throws Exception {
        Activity console = connect();
        View banner = console.findViewById(R.id.connectStatusLayout);
        // The banner stays hidden while the link is up; cutting the radio must make it appear
        // within 2 s.
        assertEquals(View.GONE, banner.getVisibility());
        radio.cut();
        until(2000, () -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Activity reconnect = open(shadowOf(console).getNextStartedActivity());
        assertEquals(ReconnectDevActivity.class, reconnect.getClass());
        String success = reconnect.getString(R.string.dg_reconnect_success);
        // The reconnect screen shows its success text only after relinking, and the radio must
        // then report connected again.
        until(5000, () -> shows(reconnect, success));
        assertTrue(shows(reconnect, success));
        assertTrue(radio.connected());
    }

    @Test
    public void dongleGatewayListOpensTheGatewayOverTheOlderBlePath() throws Exception {
        // This list asks for both location permissions, not only the fine one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity list = fromHome(1);   // the dongle gateway's BLE list
        assertEquals(DongleGatewayBleListActivity.class, list.getClass());
        RecyclerView devices = list.findViewById(R.id.blelist_recylerview);
        until(3000, () -> shows(list, device.gateway().bleName()));
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity gateway = open(shadowOf(list).getNextStartedActivity());
        assertEquals(DGMainActivityJ.class, gateway.getClass());
        BooleanSupplier status = () -> {   // the gateway's page after the login, with the status the device sent
            // The status view can be absent until the gateway's page after login is inflated,
            // hence the null check.
            TextView text = gateway.findViewById(R.id.statusTv);
            return text != null && text.getText().toString().contains("sn : FG2024000001");
        };
        until(5000, status);
        assertTrue(status.getAsBoolean());
        assertTrue(radio.connected());
    }

    @Test
    public void wifiModeConnectsToTheDeviceAddress() throws Exception {
        // The device address reaches the app as system properties, which stopDevice clears again.
        System.setProperty("device.host", "127.0.0.1");   // the phone is on the device's hotspot
        System.setProperty("device.port", String.valueOf(port));
        Activity scan = scanScreen();
        shadowOf(scan).clickMenuItem(R.id.wifiModeMenuItem);
        Activity teaching = open(shadowOf(scan).getNextStartedActivity());
        teaching.findViewById(R.id.connectBtn).performClick();
        Activity console = ProgramStart.follow(open(shadowOf(teaching).getNextStartedActivity()), 3000);
        assertEquals(FgMainActivity.class, console.getClass());
        // The data source now holds a connected Wi-Fi connector, so the console was reached over
        // Wi-Fi and not over the BLE radio.
        assertTrue(HardwareDataSource.INSTANCE.connector() instanceof WiFiConnector);
        assertTrue(HardwareDataSource.INSTANCE.connector().getConnectStatus());
    }
}
