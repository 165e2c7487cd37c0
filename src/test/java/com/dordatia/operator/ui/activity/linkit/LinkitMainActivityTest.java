/*
 * Drives LinkitMainActivity under Robolectric against a DeviceServer that serves a seeded Gateway
 * on the loopback address. Each test gets a fresh DeviceServer from startDevice, and stopDevice
 * stops it, so settings written through set last for one test only. The first test seeds settings,
 * opens the activity from the home grid and then from intents with each start type, and waits for
 * the values to appear among the visible texts. The second queues two commands and records,
 * through a TcpReceiveInterface, the order in which the activity reports their outcomes.
 */
package com.dordatia.operator.ui.activity.linkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dordatia.ProgramStart.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import androidx.viewpager.widget.ViewPager;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.ui.activity.InstallerMainActivity;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The LinKIT link over Wi-Fi against the device stand-in: connect, log in, first screens, a command without reply. */
@RunWith(RobolectricTestRunner.class)
public class LinkitMainActivityTest {
    /**
     * Created per test; its gateway() is where settings are seeded and where values are read back.
     */
    private DeviceServer device;

    @Before
    public void startDevice() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        System.setProperty("device.host", "127.0.0.1");
        // The value start returns becomes device.port; host and port are set in @Before, so they
        // exist before any activity is built.
        System.setProperty("device.port", String.valueOf(device.start(0)));
    }

    @After
    public void stopDevice() throws InterruptedException {
        ProgramStart.stopDevice(device);
    }

    /**
     * Pushes a TYPE_SET agent message straight into the gateway without going through the app,
     * e.g. set("mqtt0.subserver relay.example 1884") becomes the ASCII bytes "set mqtt0.subserver
     * relay.example 1884\r\n".
     */
    private void set(String keyValue) {
        device.gateway().agent(LinKitProtocol.TYPE_SET, ("set " + keyValue + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Polls through ProgramStart.waitFor instead of checking once, because the values arrive over
     * the link later; false means the text never appeared within waitFor's limit.
     */
    private static boolean shows(Activity activity, String text) throws InterruptedException {
        return waitFor(() -> ProgramStart.visibleTexts(activity.getWindow().getDecorView()).contains(text));
    }

    @Test
    public void linkitEntriesShowTheirFirstScreenWithTheGatewaysValues() throws Exception {
        set("wifi.ssid " + CommApi.srtToHex("Roof-AP"));
        set("mqtt0.subserver relay.example 1884");
        // the home's LinKIT entry ("Rename Wi-Fi dongle"): the gateway's Wi-Fi settings
        InstallerMainActivity home = Robolectric.buildActivity(InstallerMainActivity.class).setup().get();
        // The home grid is the ViewPager's first child; position 3 is its fourth entry.
        GridView grid = (GridView) ((ViewPager) home.findViewById(R.id.view_pager)).getChildAt(0);
        grid.performItemClick(grid, 3, 3);
        // follow returns the activity the home started, which must be LinkitMainActivity.
        Activity linkit = ProgramStart.follow(home, 300);
        assertEquals(LinkitMainActivity.class, linkit.getClass());
        assertTrue(shows(linkit, "Roof-AP"));
        assertTrue(shows(linkit, "192.168.1.121"));
        // the other start types, with the extras InstallerMainActivity starts them with
        String[][] firstScreens = {{"ONLY_B4E_TYPE", "relay.example 1884"}, {"ONLY_LCDLESS_TYPE", "SUN-5K"}};
        // Each pair is a start type and a text its first screen must show; the type is the
        // assertion message, so a failure names the type.
        for (String[] typeAndValue : firstScreens) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkitMainActivity.class)
                    .putExtra("type", typeAndValue[0]).putExtra("roleType", 0);
            Activity shown = Robolectric.buildActivity(LinkitMainActivity.class, intent).setup().get();
            assertTrue(typeAndValue[0], shows(shown, typeAndValue[1]));
        }
    }

    @Test
    public void commandWithoutReplyTimesOutAndTheQueueGoesOn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkitMainActivity.class)
                .putExtra("type", "ONLY_LINKIT_TYPE");
        LinkitMainActivity linkit = Robolectric.buildActivity(LinkitMainActivity.class, intent).setup().get();
        assertTrue(shows(linkit, "Office"));
        List<String> events = new ArrayList<>();
        linkit.addReceiveListener(new TcpReceiveInterface() {
            @Override
            public void receiveModbus(byte[] sent, byte[] received) {
                events.add("modbus");
            }

            @Override
            public void receiveAgent(byte[] sent, byte[] received) {
                events.add("agent " + LinKitProtocol.getAgentCommandType(sent));
            }

            @Override
            public void commandTimeOut(byte[] sent, String error) {
                events.add("timeout " + error);   // the Wi-Fi screen's listener pops it
            }
        });
        // no inverter answers at Modbus address 99
        LinkitCommand unanswered = new LinkitCommand(ModbusProtocol.asciiFrame("630300010001"));
        // A timeout of 300 and a single retry keep the wait for the timeout short.
        unanswered.setTimeOut(300);
        unanswered.setRetryTimes(1);
        // The show command is queued behind the unanswered one, so it can only go out once the
        // timeout releases the queue.
        linkit.sendCommand(unanswered);
        linkit.sendCommand(new LinkitCommand(LinKitProtocol.getShowCommand()));
        waitFor(() -> events.size() == 2);
        // The order shows the queue went on: first the timeout with error text "Time Out", then
        // the agent reply of type TYPE_SHOW.
        assertEquals(List.of("timeout Time Out", "agent " + LinKitProtocol.TYPE_SHOW), events);
        // Both commands have been consumed, so nothing is left waiting.
        assertTrue(linkit.isCommandEmpty());
    }
}
