/*
 * Opens LinkitMainActivity with ONLY_B4E_TYPE through FlexGatewayTest helpers and starts fragments
 * from its top SupportFragment to work three screens against a DeviceServer with a seeded Gateway.
 * Each test first waits for a status text on the host, then drives views by id or text and checks
 * both what is shown and what the gateway or its Modbus slave 1 holds afterwards. The Modbus
 * console test reads a holding register and then writes it. The task list test stores two
 * ToInstallModel rows through MyUserLiteOrm before opening the list, and the port editor test also
 * needs a CloudServer.
 */
package com.dordatia.operator.ui.activity.linkit;

import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.click;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.clickText;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.dialogShows;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.enter;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.open;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.shows;
import static com.dordatia.ProgramStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.TaskListBean;
import com.dordatia.operator.model.ToInstallModel;
import com.dordatia.operator.ui.fragment.linkit.B4eFragment;
import com.dordatia.operator.ui.fragment.linkit.B4eModbusDetailFragment;
import com.dordatia.operator.ui.fragment.linkit.PortDetailFragment;
import com.dordatia.operator.util.MyUserLiteOrm;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import me.yokeyword.fragmentation.SupportFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The legacy LinKIT tools against the device stand-in. Nothing in the app starts them: they are
 * started on the host opened with ONLY_B4E_TYPE (the Flex gateway), as their newInstance/instance
 * callers would.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkitToolsTest {
    /**
     * A fresh server per test, so registers and settings changed by one test do not carry into
     * another.
     */
    private DeviceServer device;

    @Before
    public void startDevice() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        System.setProperty("device.host", "127.0.0.1");
        // The port start returns and the loopback host are set before open builds the activity.
        System.setProperty("device.port", String.valueOf(device.start(0)));
    }

    @After
    public void stopDevice() throws InterruptedException {
        ProgramStart.stopDevice(device);
    }

    /**
     * Sets the text of the visible view with that id; if that view is not an EditText the cast
     * throws ClassCastException, and if none is shown setText is called on null.
     */
    private static void type(LinkitMainActivity fg, int id, String text) {
        ((EditText) FlexGatewayTest.visible(fg.getWindow().getDecorView(), id)).setText(text);
    }

    @Test
    public void modbusConsoleReadsAndWritesTheInvertersRegisters() throws Exception {
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        ((SupportFragment) fg.getTopFragment()).start(B4eModbusDetailFragment.instance("1", "Running"));
        assertTrue(shows(fg, "Modbus 1"));
        // read: holding register 0x2B06 (the RS485 address), one register
        click(fg, R.id.read_tag_tv);
        // The read page has opened once its address field is visible.
        assertTrue(waitFor(() -> FlexGatewayTest.visible(fg.getWindow().getDecorView(), R.id.et_address) != null));
        // G is not a hex digit, so sending must be refused with the hex-number message.
        type(fg, R.id.et_address, "2B0G");
        type(fg, R.id.et_count, "1");
        FlexGatewayTest.visible(fg.getWindow().getDecorView(), com.zeninfor.operator.googleMapChint.R.id.ll_type).performClick();
        ListView types = (ListView) FlexGatewayTest.firstOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        types.performItemClick(null, 1, 1);   // Holding Register
        click(fg, R.id.tv_send);
        assertTrue(dialogShows("Please input Hex number."));
        // Dismissed so that the next getLatestDialog lookups do not find this error dialog.
        ShadowDialog.getLatestDialog().dismiss();
        type(fg, R.id.et_address, "2B06");
        click(fg, R.id.tv_send);
        // Function 3 reads holding registers straight from the device; %04X turns e.g. 5 into
        // "0005", the form the content line is searched for.
        int before = device.gateway().slave(1).read(3, 0x2B06, 1)[0];
        String shown = String.format("%04X", before);
        // Upper-casing the content lets the match succeed whether the screen prints hex digits in
        // lower or upper case.
        assertTrue(waitFor(() -> ((TextView) FlexGatewayTest.visible(fg.getWindow().getDecorView(), R.id.tv_content))
                .getText().toString().toUpperCase().contains(shown)));
        // write 0x0007 there (a console opened again: its read page stays open), then the inverter holds it
        ((SupportFragment) fg.getTopFragment()).start(B4eModbusDetailFragment.instance("1", "Running"));
        // Once the second console is on top, no address field is visible; waiting for that ensures
        // write is tapped on the new console.
        assertTrue(waitFor(() -> FlexGatewayTest.visible(fg.getWindow().getDecorView(), R.id.et_address) == null));
        click(fg, R.id.write_tag_tv);
        assertTrue(waitFor(() -> FlexGatewayTest.visible(fg.getWindow().getDecorView(), R.id.et_value) != null));
        type(fg, R.id.et_address, "2B06");
        type(fg, R.id.et_count, "1");
        ((android.widget.RadioButton) FlexGatewayTest.visible(fg.getWindow().getDecorView(), R.id.hex_radio)).setChecked(true);
        type(fg, R.id.et_value, "0007");
        click(fg, R.id.tv_trigger);
        // "ok" in the content line is the screen's success text; the value is then confirmed on
        // the device itself.
        assertTrue(waitFor(() -> ((TextView) FlexGatewayTest.visible(fg.getWindow().getDecorView(), R.id.tv_content))
                .getText().toString().contains("ok")));
        assertEquals(7, device.gateway().slave(1).read(3, 0x2B06, 1)[0]);
    }

    @Test
    public void taskListShowsTheGatewaysToInstallInstalledAndSynced() throws Exception {
        // one gateway waiting for its install and one installed, as the install screens record them
        MyUserLiteOrm orm = MyUserLiteOrm.getInstance(RuntimeEnvironment.getApplication());
        // Install types 0 and 1 each get their own agent ID, AG-0 and AG-1, and a site name.
        for (int type = 0; type < 2; type++) {
            ToInstallModel model = new ToInstallModel();
            model.setAgentId("AG-" + type);
            model.setSiteName(type == 0 ? "Barn roof" : "Demo PV Site");
            model.setInstallType(type);
            // Saved before open, so the list finds them when it first shows.
            orm.getLiteOrm().save(model);
        }
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        ((SupportFragment) fg.getTopFragment()).start(B4eFragment.newInstance(
                java.util.List.of(new TaskListBean.InstalledListEntity("FG2024000001", "Demo PV Site"))));
        // Each row shows ID and site on two lines joined by \n; the third row comes from the
        // InstalledListEntity passed to newInstance, not from the database.
        assertTrue(shows(fg, "ID : AG-0\nSite : Barn roof"));
        assertTrue(shows(fg, "ID : AG-1\nSite : Demo PV Site"));
        assertTrue(shows(fg, "ID : FG2024000001\nSite : Demo PV Site"));
    }

    @Test
    public void portEditorSavesAProtocolsServerAndDeviceIdsToTheGateway() throws Exception {
        // a G2 gateway (its LinKIT "set" takes idclear/ids); its console fetches the platform's server
        CloudServer cloud = ProgramStart.startCloud();
        try {
            // Set before open, so the activity finds a G2 from its first read.
            device.gateway().setModel("FlexGateway-G2");
            LinkitMainActivity fg = open("ONLY_B4E_TYPE");
            assertTrue(shows(fg, "Activated"));
            // the inverter port's baud rate, picked and executed
            ((SupportFragment) fg.getTopFragment()).start(PortDetailFragment.newInstance("ser0"));
            assertTrue(shows(fg, "Inverter Port"));
            clickText(fg, "9600 8 N 1");
            // Tapping the line setting opens a picker dialog, which appears later, hence the wait.
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            android.view.View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((ListView) FlexGatewayTest.firstOf(picker, ListView.class)).performItemClick(null, 4, 4);   // 19200
            FlexGatewayTest.withText(picker, "OK").performClick();
            click(fg, R.id.tv_right_icon);
            // Execute asks for confirmation; OK in that dialog sends the setting.
            ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
            // The gateway's ser0.line then holds the whole line string with the new rate.
            assertTrue(waitFor(() -> "19200 8 N 1".equals(device.gateway().setting("ser0.line"))));
            assertTrue(shows(fg, "Activated"));
            // the cloud port's MQTT protocol: its server and device IDs
            String host = device.gateway().setting("mqtt0.server").split(" ")[0];
            ((SupportFragment) fg.getTopFragment()).start(PortDetailFragment.newInstance("eth0"));
            assertTrue(shows(fg, "Cloud Server"));
            clickText(fg, "Default Server MQTT");
            // the MQTT protocol's server and its device IDs (1 to 3)
            assertTrue(shows(fg, host));
            assertTrue(shows(fg, "ID: 1~3"));
            clickText(fg, host);
            // Types relay.example into the edit dialog and confirms with configEditOkTv.
            enter("relay.example", R.id.configEditOkTv);
            // the protocol's own switch: its server goes silent
            FlexGatewayTest.switchOf(fg, "silent").performClick();
            clickText(fg, "New Device ID");
            // a range over the IDs in use gets the code's message
            type(fg, R.id.tv_start_id, "3");
            type(fg, R.id.tv_end_id, "5");
            click(fg, R.id.tv_right_icon);
            assertTrue(dialogShows(fg.getString(R.string.modbus_id_conflict)));
            ShadowDialog.getLatestDialog().dismiss();
            // an end below the start stands for the start alone, which is in use too
            type(fg, R.id.tv_start_id, "3");
            // Both bad ranges must get modbus_id_conflict before 4 to 6 is accepted.
            type(fg, R.id.tv_end_id, "1");
            click(fg, R.id.tv_right_icon);
            assertTrue(dialogShows(fg.getString(R.string.modbus_id_conflict)));
            ShadowDialog.getLatestDialog().dismiss();
            // 4 to 6 touches no ID in use, so the range is added and the page shows it.
            type(fg, R.id.tv_start_id, "4");
            type(fg, R.id.tv_end_id, "6");
            click(fg, R.id.tv_right_icon);
            assertTrue(shows(fg, "ID: 4~6"));
            // OK on the protocol page, then Execute on the port page: the sets go to the gateway
            click(fg, R.id.tv_right_icon);
            assertTrue(shows(fg, "Cloud Server"));
            click(fg, R.id.tv_right_icon);
            ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
            // After Execute, the gateway's mqtt0.List holds both ranges as one list, 1 to 6.
            assertTrue(waitFor(() -> "1 2 3 4 5 6".equals(device.gateway().setting("mqtt0.List"))));
            // The server is now relay.example with port 1883, and silent is Y from the switch
            // tapped earlier.
            assertEquals("relay.example 1883", device.gateway().setting("mqtt0.server"));
            assertEquals("Y", device.gateway().setting("mqtt0.silent"));
            // read back, the page closes; opened again it shows what the gateway holds
            assertTrue(shows(fg, "Activated"));
            ((SupportFragment) fg.getTopFragment()).start(PortDetailFragment.newInstance("eth0"));
            clickText(fg, "Default Server MQTT");
            assertTrue(shows(fg, "relay.example"));
            // Read back from the gateway, the two ranges show as one, 1~6.
            assertTrue(shows(fg, "ID: 1~6"));
        } finally {
            // In finally, so the cloud stops even when an assertion above fails.
            cloud.stop();
        }
    }
}
