/*
 * Checks, under Robolectric, that frames built by BleProtocol are byte for byte the DgPacket
 * frames and that its readers get the type, length and content back. It also checks that
 * BleAnalysis keeps a parsed gateway status reply in its singleton and builds the APN command from
 * that cached object. Finally it checks that MyUserLiteOrm saves, updates and deletes agent
 * records by id and leaves reset-factory records alone. The status test clears the singleton
 * before and after, because its state would otherwise carry into other tests.
 */
package com.dordatia.operator.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dordatia.operator.model.AgentModel;
import com.dordatia.operator.model.ResetFactoryModel;
import com.dordatia.operator.smart_link.data.data_packet.DgPacket;
import com.dordatia.operator.util.bleanalysis.BleAnalysis;
import com.dordatia.operator.util.bleanalysis.BleProtocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old BLE path frames as the new one (DgPacket) does; the local record store keeps records by id. */
@RunWith(RobolectricTestRunner.class)
public class BleFramesAndLocalRecordsTest {

    @Test
    public void bleFramesAreDgFrames() {
        byte[] content = "{\"r\":0,\"v\":\"00FF\"}".getBytes(StandardCharsets.US_ASCII);
        byte[] frame = BleProtocol.getCommandByContent(content, (byte) 0x06);
        assertArrayEquals(DgPacket.Create((byte) 0x06, content).packet(), frame);
        assertEquals(6, BleProtocol.getDataType(frame));
        // The frame is exactly four bytes longer than the content length its header reports.
        assertEquals(frame.length, BleProtocol.getDataLen(frame) + 4);
        assertTrue(BleProtocol.isAllCommand(frame));
        // Ten bytes are fewer than the 22 this 18-byte content needs, so isAllCommand must reject
        // the cut frame.
        assertFalse(BleProtocol.isAllCommand(Arrays.copyOf(frame, 10)));
        assertArrayEquals(content, BleProtocol.getDataContent(frame));
        assertTrue(BleProtocol.isSuccessResponse(new String(content, StandardCharsets.US_ASCII)));
        assertFalse(BleProtocol.isSuccessResponse("{\"r\":3}"));
        // Four bytes with no valid frame header give -1 rather than an exception.
        assertEquals(-1, BleProtocol.getDataType(new byte[]{0x31, 0x32, 0x33, 0x34}));

        // the same read twice gives the same bytes, so replies can be matched to commands
        assertArrayEquals(BleProtocol.getReadModbusRegister(1, 100, 2, 3), BleProtocol.getReadModbusRegister(1, 100, 2, "3"));
        // The arguments 1, 100, 2 and 3 land in the keys id, s, n and f, in that order.
        assertEquals("{\"getMb\":{\"id\":1,\"s\":100,\"n\":2,\"f\":3}}",
                new String(BleProtocol.getDataContent(BleProtocol.getReadModbusRegister(1, 100, 2, 3)), StandardCharsets.US_ASCII));
    }

    @Test
    public void statusReplyIsKeptAndApnIsSentFromIt() {
        BleAnalysis.getInstance().clearCacheData();
        // Right after clearing, the empty status reports mqSta 0.
        assertEquals(0, BleAnalysis.getInstance().getGatewayStatusInfo().getMqSta());
        BleAnalysis.getInstance().analysisGatewayStatusInfo(
                "{\"sn\":\"GW1\",\"mqSta\":1,\"rssi\":-71,\"autoApn\":0,\"sApnn\":\"apn.example\",\"sApna\":2}");
        assertEquals("GW1", BleAnalysis.getInstance().getGatewayStatusInfo().getSn());
        // The numeric rssi -71 in the JSON comes back as the string "-71".
        assertEquals("-71", BleAnalysis.getInstance().getGatewayStatusInfo().getRssi());
        // getApnInfo takes no arguments, so this setter on the cached status is how sApnu reaches
        // the command alongside the parsed sApnn, autoApn and sApna.
        BleAnalysis.getInstance().getGatewayStatusInfo().setSApnu("user");
        String apn = new String(BleProtocol.getDataContent(BleProtocol.getApnInfo()), StandardCharsets.UTF_8);
        assertTrue(apn, apn.contains("\"sApnn\":\"apn.example\"") && apn.contains("\"sApnu\":\"user\"")
                && apn.contains("\"autoApn\":0") && apn.contains("\"sApna\":2"));
        // Clearing again leaves the singleton empty for later tests, as the null sn shows.
        BleAnalysis.getInstance().clearCacheData();
        assertNull(BleAnalysis.getInstance().getGatewayStatusInfo().getSn());
    }

    @Test
    public void recordsAreSavedUpdatedAndDeletedById() {
        // The count of one agent below only holds if the agent table is empty when the test
        // starts.
        MyUserLiteOrm orm = MyUserLiteOrm.getInstance(RuntimeEnvironment.getApplication());
        AgentModel agent = new AgentModel("A1", "Roof", "Site", "UTC+1");
        agent.setGatewayId("A1");
        orm.getLiteOrm().save(agent);
        // Saving writes a positive generated id back into the same object.
        assertTrue(agent.getId() > 0);
        // A record in a separate table, kept to show that deleting the agent does not touch it.
        orm.getLiteOrm().save(new ResetFactoryModel("SN9", "G9"));

        List<AgentModel> agents = orm.getAgentModelList();
        assertEquals(1, agents.size());
        AgentModel stored = agents.get(0);
        assertEquals(agent.getId(), stored.getId());
        stored.setAgentName("Garage");
        // The update finds the row by the id the stored copy carries.
        orm.getLiteOrm().update(stored);
        assertEquals("Garage", orm.getAgentModelList().get(0).getAgentName());
        assertEquals("SN9", orm.getRestFactoryList().get(0).getGatewaySn());

        orm.getLiteOrm().delete(stored);
        assertTrue(orm.getAgentModelList().isEmpty());
        assertEquals(1, orm.getRestFactoryList().size());
    }
}
