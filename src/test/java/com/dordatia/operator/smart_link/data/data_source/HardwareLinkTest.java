/*
 * Before each test, starts a DeviceServer for the seeded gateway, sets a Wi-Fi connector to it on
 * the shared HardwareDataSource and connects. After each test, disconnects the repository the test
 * created and stops the server. The Kotlin suspend functions are called from Java by passing the
 * continuation that runBlocking or async hands in. sneaky lets the Throwable declared by
 * HardwareDataSource.execute pass out of a lambda unchanged. await blocks the test thread on a
 * Deferred. The tests check reply matching between requests sent together, and a request that
 * times out without blocking the login after it.
 */
package com.dordatia.operator.smart_link.data.data_source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dordatia.operator.smart_link.data.connector.WiFiConnector;
import com.dordatia.operator.smart_link.data.data_packet.DgTransparentPacket;
import com.dordatia.operator.smart_link.data.data_packet.HardwarePacket;
import com.dordatia.operator.smart_link.data.data_packet.LinKITPacket;
import com.dordatia.operator.smart_link.data.data_packet.modbus.ModbusRTUPacket;
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.request.ReadRegisterRequest;
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response.ModbusResponse;
import com.dordatia.operator.smart_link.data.repository.DgRepository;
import com.dordatia.operator.smart_link.data.repository.LinKITRepository;
import com.dordatia.operator.smart_link.data.repository.LinkRepository;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import java.nio.charset.StandardCharsets;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the device link rests on, over a link to the stand-in device: each request gets its own
 * reply in queue order, a frame the device sends unasked is not taken for a reply, and a reply that
 * never comes ends the request after its attempts without blocking the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareLinkTest {
    private DeviceServer device;
    private WiFiConnector connector;
    /**
     * Set by a test once it creates a repository, so that disconnect() can close it. It stays null
     * when a test fails before that point.
     */
    private LinkRepository repository;

    @Before
    public void connect() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        // The connector dials the port that device.start(0) returns, on loopback.
        connector = new WiFiConnector("127.0.0.1", device.start(0));
        // The connector is set on the singleton before connect, because every execute call below
        // runs through HardwareDataSource.INSTANCE.
        HardwareDataSource.INSTANCE.setConnector(connector);
        // runBlocking bridges to the suspend connect. Setup fails unless the connect returns true.
        assertTrue(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> connector.connect(c)));
    }

    @After
    public void disconnect() {
        if (repository != null) repository.disconnect();
        device.stop();
    }

    @Test
    public void concurrentRequestsGetTheirOwnReplies() throws Throwable {
        repository = new DgRepository();
        LinkRepository dg = repository;
        // The DG login comes first, so that both requests below are sent to a logged-in device.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> dg.login(c));
        byte[] rtu = new ModbusRTUPacket(1, new ReadRegisterRequest(4, 10000, 2)).toByteArray();
        // Both requests are started with async on the IO dispatcher, so they are in flight
        // together. runBlocking returns only after both children finish, so the awaits below read
        // finished results.
        Object[] replies = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> {
            Deferred<Object> info = BuildersKt.async(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                    (s, k) -> dg.send((byte) 0x02, null, 4000, 0, k));
            Deferred<Object> modbus = BuildersKt.async(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                    (s, k) -> sneaky(() -> HardwareDataSource.INSTANCE.execute(DgTransparentPacket.Create(0, rtu), 4000, 0, k)));
            return new Object[]{info, modbus};
        });
        String info = new String(await((Deferred<?>) replies[0]), StandardCharsets.UTF_8);
        assertTrue(info, info.contains("\"sn\":\"FG2024000001\""));
        DgTransparentPacket reply = await((Deferred<?>) replies[1]);
        assertEquals(Integer.valueOf(0), reply.getResultCode());
        ModbusRTUPacket modbus = ModbusRTUPacket.Create(reply.getData());
        assertEquals(1, modbus.getModbusAddress());
        // getAsciiData gives four hex characters per 16-bit register, so two registers give 8.
        assertEquals(8, ((ModbusResponse) modbus.getPdu()).getAsciiData().length());   // two registers
    }

    /**
     * A body that may throw any Throwable, for sneaky to run.
     */
    interface Call {
        Object call() throws Throwable;
    }

    /** HardwareDataSource.execute declares Throwable; a coroutine body passes it on as it is. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> Object sneaky(Call call) throws E {
        try {
            return call.call();
        } catch (Throwable t) {
            // The cast to E is unchecked and erased, so the original Throwable is rethrown as it
            // is while the compiler sees only E.
            throw (E) t;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Deferred<?> deferred) throws InterruptedException {
        // Blocks the calling thread until the Deferred completes. The result is cast unchecked to
        // whatever type the caller assigns.
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> deferred.await(c));
    }

    @Test
    public void aReplyThatNeverComesEndsAfterItsAttemptsAndFreesTheLink() throws Throwable {
        // A LinKIT device reports unasked when the app stays silent, and answers nothing before the login.
        Thread.sleep(500);
        // Timing starts after the pause, so the unsolicited report has had time to arrive and must
        // not be taken as the reply.
        long start = System.currentTimeMillis();
        try {
            // This request is sent before any login, so the device stays silent and execute must
            // throw once its attempts run out.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> sneaky(() -> HardwareDataSource.INSTANCE.execute(
                    LinKITPacket.Create((byte) 0x31, "mget all\r\n".getBytes(StandardCharsets.US_ASCII)), 400, 1, c)));
            fail("the device answered before the login");
        } catch (Exception expected) {
            assertTrue(System.currentTimeMillis() - start >= 800);   // two attempts of 400 ms
        }
        // A LinKIT login that succeeds right after the timed-out request shows the request did not
        // hold the link.
        repository = new LinKITRepository();
        LinkRepository linkit = repository;
        String hello = (String) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> linkit.login(c));
        assertTrue(hello, hello.startsWith("LinKIT-G3"));
        // The reply has to be the SN answer, not the unsolicited report that came earlier.
        HardwarePacket reply = (HardwarePacket) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) ->
                sneaky(() -> HardwareDataSource.INSTANCE.execute(LinKITPacket.Create((byte) 0x31, "mget SN\r\n".getBytes(StandardCharsets.US_ASCII)), 2000, 0, c)));
        assertEquals("SN FG2024000001\r\n", new String(reply.getData(), StandardCharsets.US_ASCII));
    }
}
