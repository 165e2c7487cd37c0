package com.dordatia.operator.smart_link.ui;

import static com.dordatia.operator.smart_link.ui.DgConsoleTest.click;
import static com.dordatia.operator.smart_link.ui.DgConsoleTest.confirm;
import static com.dordatia.operator.smart_link.ui.DgConsoleTest.dialogShows;
import static com.dordatia.operator.smart_link.ui.DgConsoleTest.enter;
import static com.dordatia.operator.smart_link.ui.DgConsoleTest.next;
import static com.dordatia.operator.smart_link.ui.SmartLinkTest.shows;
import static com.dordatia.operator.smart_link.ui.SmartLinkTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.dordatia.BleRadio;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest;
import com.dordatia.operator.smart_link.data.repository.LinkRepository;
import com.dordatia.operator.smart_link.ui.fg.scan_result.ModbusScanResultActivity;
import com.dordatia.operator.smart_link.ui.fg.send_log.FgUploadLogActivity;
import com.dordatia.operator.smart_link.ui.inv.InvMainActivity;
import com.dordatia.operator.ui.activity.AccountTest;
import com.dordatia.operator.ui.activity.MainActivity;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The FlexGateway console the Smart Link flow opens over BLE: connection test, Modbus ID scan, log upload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")   // a tall screen: the console's rows all show
public class FgConsoleTest {
    private DeviceServer device;
    private BleRadio radio;

    @Before
    public void startDevice() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        radio = BleRadio.advertise(device.start(0), device.gateway());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).setLocationEnabled(true);
    }

    @After
    public void stopDevice() {
        LinkRepository repository = LinkRepository.Companion.getRepository();
        if (repository != null) repository.disconnect();
        radio.stop();
        device.stop();
    }


    private static int rows(Activity console) {
        return ((RecyclerView) console.findViewById(R.id.consoleRv)).getAdapter().getItemCount();
    }

    @Test
    public void connectionTestAndModbusScanFindTheInverters() throws Exception {
        Activity console = SmartLinkTest.connect();
        int before = rows(console);
        console.findViewById(R.id.showStatusBtn).performClick();
        until(5000, () -> rows(console) > before);
        assertTrue(shows(console, "192.168.1.120"));   // the Ethernet address and server link the gateway reports
        assertTrue(shows(console, "CONNECT"));
        console.findViewById(R.id.scanModbusBtn).performClick();
        View results = console.findViewById(R.id.showResultBtn);
        until(15000, () -> results.getVisibility() == View.VISIBLE);
        results.performClick();
        Activity found = next(console);
        assertEquals(ModbusScanResultActivity.class, found.getClass());
        String count = ((android.widget.TextView) found.findViewById(R.id.tv_content)).getText().toString();
        int inverters = 0;                              // the stand-in's inverters on the gateway's bus
        for (int id = 1; id <= 32; id++) if (device.gateway().slave(id) != null) inverters++;
        assertTrue(count, count.contains(found.getString(R.string.fg_scanResult_discovered) + " " + inverters + " "));
        RecyclerView list = found.findViewById(R.id.recyclerview);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();   // the first inverter found
        Intent inverter = shadowOf(found).getNextStartedActivity();
        assertEquals(InvMainActivity.class.getName(), inverter.getComponent().getClassName());
    }

    @Test
    public void consoleLogIsUploadedToTheCloud() throws Exception {
        CloudServer cloud = ProgramStart.startCloud();
        try {
            ProgramStart.online(true);
            MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(AccountTest.logIn(login, "installer@example.com", "Demo1234"));
            Activity console = SmartLinkTest.connect();
            int before = rows(console);
            console.findViewById(R.id.showStatusBtn).performClick();
            until(5000, () -> rows(console) > before);
            console.findViewById(R.id.sendLogBtn).performClick();
            Activity upload = next(console);
            assertEquals(FgUploadLogActivity.class, upload.getClass());
            int logs = cloud.store.logs.size();
            upload.findViewById(R.id.uploadBtn).performClick();
            until(5000, () -> cloud.store.logs.size() > logs);
            assertEquals(logs + 1, cloud.store.logs.size());
            java.util.Map<String, Object> log = cloud.store.logs.get(logs);
            assertEquals("FG2024000001", log.get("sn"));
            assertTrue(String.valueOf(log.get("testInfoArray")).contains("192.168.1.120"));   // the console's lines
        } finally {
            cloud.stop();
        }
    }





    @Test
    public void httpsServerIsSavedAndReadBackAndTheGatewayReboots() throws Exception {
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        click(more, 4);                                       // HTTPS server
        Activity https = next(more);
        RecyclerView list = https.findViewById(R.id.recyclerView);
        until(5000, () -> list.getAdapter().getItemCount() > 0);
        if (list.getAdapter().getItemCount() == 1) click(https, 0);   // turn it on: its settings show
        click(https, 3);                                      // the user
        enter("a b");
        assertTrue(dialogShows(https.getString(R.string.common_formatter_error)));
        click(https, 3);
        enter("solar");
        shadowOf(https).clickMenuItem(R.id.menu1);
        until(15000, () -> dialogShows(https.getString(R.string.common_save_success)));
        assertTrue(dialogShows(https.getString(R.string.common_save_success)));
        click(more, 4);
        Activity again = next(more);
        RecyclerView rows = again.findViewById(R.id.recyclerView);
        until(5000, () -> rows.getAdapter().getItemCount() > 0);
        if (rows.getAdapter().getItemCount() == 1) click(again, 0);
        until(5000, () -> shows(again, "solar"));
        assertTrue(shows(again, "solar"));

        click(more, 6);                                       // reboot
        confirm();
        until(15000, () -> dialogShows(more.getString(R.string.sl_gateway_restarted)));
        assertTrue(dialogShows(more.getString(R.string.sl_gateway_restarted)));
    }

    @Test
    public void thirdPartyMqttServerIsSavedAndReadBack() throws Exception {
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        click(more, 3);                                       // MQTT servers
        Activity mqtt = next(more);
        RecyclerView list = mqtt.findViewById(R.id.recyclerView);
        until(5000, () -> list.getAdapter().getItemCount() > 0);
        int third = list.getAdapter().getItemCount() - 1;
        click(mqtt, third);                                   // the third-party server on: its address and port show
        click(mqtt, third + 1);
        enter("mqtt.example");
        click(mqtt, third + 2);
        enter("70000");
        assertTrue(dialogShows(mqtt.getString(R.string.common_formatter_error)));
        click(mqtt, third + 2);
        enter("1884");
        shadowOf(mqtt).clickMenuItem(R.id.menu1);
        until(15000, () -> dialogShows(mqtt.getString(R.string.common_save_success)));
        assertTrue(dialogShows(mqtt.getString(R.string.common_save_success)));
        click(more, 3);
        Activity again = next(more);
        RecyclerView rows = again.findViewById(R.id.recyclerView);
        until(5000, () -> rows.getAdapter().getItemCount() > 0);
        click(again, third);                                  // its settings as the gateway reads them back
        assertTrue(shows(again, "mqtt.example"));
        assertTrue(shows(again, "1884"));
    }

    @Test
    public void ethernetAddressIsSavedAndReadBack() throws Exception {
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.internetSettingBtn).performClick();
        Activity network = next(console);
        RecyclerView channels = network.findViewById(R.id.ichannelRv);
        until(5000, () -> channels.getAdapter().getItemCount() > 0);
        assertTrue(shows(network, network.getString(R.string.fgmain_ethernet)));   // the channel in use, a fixed address
        assertTrue(shows(network, network.getString(R.string.common_static)));
        channels.findViewHolderForAdapterPosition(0).itemView.findViewById(com.zeninfor.operator.googleMapChint.R.id.valueTv).performClick();
        Activity ethernet = next(network);
        until(5000, () -> shows(ethernet, "192.168.1.120"));
        click(ethernet, 1);                                   // its IP address
        enter("192.168.1.300");
        assertTrue(dialogShows(ethernet.getString(R.string.common_formatter_error)));
        click(ethernet, 1);
        enter("192.168.1.130");
        shadowOf(ethernet).clickMenuItem(R.id.menu1);
        until(15000, () -> dialogShows(ethernet.getString(R.string.common_save_success)));
        assertTrue(dialogShows(ethernet.getString(R.string.common_save_success)));
        channels.findViewHolderForAdapterPosition(0).itemView.findViewById(com.zeninfor.operator.googleMapChint.R.id.valueTv).performClick();
        Activity again = next(network);
        until(5000, () -> shows(again, "192.168.1.130"));
        assertTrue(shows(again, "192.168.1.130"));
    }

    @Test
    public void firmwareListUpgradesTheGatewayWhichRestartsOnTheNewVersion() throws Exception {
        FirmwareTest.downloaded("LinKIT-G3", "main", "V1.3.0", "FG");
        Activity console = SmartLinkTest.connect();
        console.findViewById(R.id.moreBtn).performClick();
        Activity more = next(console);
        click(more, 5);                                       // firmware
        Activity list = next(more);
        String file = list.getString(R.string.common_version) + ":V1.3.0";
        until(5000, () -> shows(list, file));
        assertTrue(shows(list, "V1.2.3"));                    // the version the gateway runs
        list.findViewById(R.id.start_upgrade_tv).performClick();
        Intent toUpgrade = shadowOf(list).getNextStartedActivity();
        Activity upgrade = SmartLinkTest.open(toUpgrade);
        until(30000, () -> finished());
        assertTrue(finished());
        shadowOf(list).receiveResult(toUpgrade, Activity.RESULT_OK, null);
        until(4000, () -> shows(list, "V1.3.0"));
        assertTrue(shows(list, "V1.3.0"));                    // read again from the restarted gateway
    }

    /** The upgrade screen's closing dialog: the devices' results and the gateway's "All device upgrade finished". */
    private static boolean finished() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && ProgramStart.visibleTexts(d.getWindow().getDecorView()).toString().contains("success\nAll device upgrade finished");
    }
}
