/*
 * Runs the ordered scenario of ServiceRunTest against a service started with the local DB web
 * console switched on at a free port, and adds jobs for device detection and configuration,
 * biometric identification for devices and for the gate, enrollment, device rewrites, task
 * cancellation, gate reconnection and template ownership. The new @Order values (15, 25, 32 to 40,
 * 60 to 80) slot these tests between the inherited ones at 10, 20, 30 and 50, so each one sees the
 * service, gate, devices and databases as the tests before it left them. Access point 3, for
 * example, is added in detectsAndConfiguresDevices and removed only at the end of enrollsForGate.
 * Devices started inside a test are stopped in finally so that a failed check does not leave their
 * ports taken.
 */
package com.mellelor.biosmartserver;

import static com.mellelor.biosmartserver.ServiceProcess.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import device.DeviceStandIn;
import device.DeviceStandIn.Frame;
import device.DeviceStandIn.Model;
import device.DeviceStandIn.NetworkMode;
import gate.GateStandIn;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The jobs of ServiceRunTest with the default (cached) settings, the local DB console on, and the
 * jobs that ServiceRunTest leaves out.
 */
class CachedServiceTest extends ServiceRunTest {
    private int mConsolePort;

    @Override
    String name() {
        // Used as the directory name under target/it, so this run's local DB and service.log stay
        // apart from those of other subclasses.
        return "cached";
    }

    @Override
    Map<String, String> settings() throws Exception {
        // freePort closes its probe socket before returning, so the port is only free at that
        // moment; the service binds it later when it starts.
        mConsolePort = ServiceProcess.freePort();
        // ServiceProcess.start copies this immutable map into its own TreeMap and then adds the
        // gate password and the local DB URL.
        return Map.of("localdb.registerServlet", "true", "server.port", String.valueOf(mConsolePort));
    }

    /** J9: with localdb.registerServlet=true the local DB console is served. */
    @Test
    @Order(15)
    void servesLocalDbConsole() throws Exception {
        // A single plain GET with no retry, so the console must already be up; by order 15 the
        // login and download checked at order 10 have finished.
        HttpResponse<String> page = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + mConsolePort + "/h2-console/")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        // The body is passed as the message so that a failing check prints the page the service
        // returned.
        assertTrue(page.body().contains("H2 Console"), page.body());
    }

    /**
     * J3: each family is detected and its modes read; a device in SERVER mode gets the server
     * address written, unless it already has it.
     */
    @Test
    @Order(25)
    void detectsAndConfiguresDevices() throws Exception {
        // Of the four devices, only the WTC2 starts in SERVER mode, so it alone should be written
        // to. Waiting for exactly one write also fails if it is written twice.
        await("server address written", TIMEOUT, () -> wtc2.getNetworkWrites() == 1);
        assertEquals(new InetSocketAddress("127.0.0.1", SERVER_PORT), wtc2.getServerAddress());
        // rows sorts the lines as strings, which here also orders them by port. Each line holds
        // port, model, serial, firmware, network mode and identity mode. Only the WTC2 row shows
        // SERVER.
        assertEquals(List.of(
                        "3401 BIOSMART_4 3401 BIOSMART4v1.0.1 NETWORK CARD_OR_BIO",
                        "3402 BIOSMART_5 3506441546 BIOSMART5v1.0.2 NETWORK CARD_OR_BIO",
                        "3403 BIOSMART_WTC2 3506441547 BIOSMARTWTC2v1.0.3 SERVER CARD_OR_BIO",
                        "3404 BIOSMART_PV_WTC2 3506441548 BIOSMARTPVWTC2v1.0.4 NETWORK CARD_OR_BIO"),
                rows("SELECT PORT, MODEL, SN, FIRMWARE_VERSION, NETWORK_MODE, IDENTITY_MODE FROM BIOSMART_DEVICES"));

        // access point 3: a BS4 in SERVER mode that has the address already, and a device that is off
        DeviceStandIn configured = device(Model.BIOSMART_4, NetworkMode.SERVER, 3405, "--identity", "1",
                "--server", "127.0.0.1:" + SERVER_PORT);
        // try/finally stops the extra device on port 3405 even when an await times out.
        try {
            // The new access point lists two devices. 3405 is running; no device is started on
            // 3408, so it is the one that is off. enrollsForGate uses 3408 again and then deletes
            // this row.
            AcsDatabase.execute("INSERT INTO DEVICES VALUES (3, 'BS_FP', '127.0.0.1', 3405, 'BS_FP', '127.0.0.1', 3408)");
            gate.sendUpdate();
            // Waiting for the read of the network parameters shows the device was detected. Only
            // after that does the zero-writes check below mean something.
            await("network parameters read", TIMEOUT, () -> count(configured, DeviceStandIn.READ_NETWORK_PARAMETERS) > 0);
            await("modes saved", TIMEOUT, () -> rows("SELECT NETWORK_MODE, IDENTITY_MODE FROM BIOSMART_DEVICES WHERE PORT = 3405")
                    .equals(List.of("SERVER CARD_AND_BIO")));
            // The device was started with --server already set to this server's address, so the
            // service finds a match and writes nothing.
            assertEquals(0, configured.getNetworkWrites());
        } finally {
            configured.stop();
        }
    }

    /** J8: fingerprint template identification and verification, BS4 and WTC2 packets. */
    @Test
    @Order(32)
    void identifiesFingerprintTemplates() throws Exception {
        // A second BS4, in SERVER mode, that connects to the identification server as a client.
        DeviceStandIn bs4Client = device(Model.BIOSMART_4, NetworkMode.SERVER, 3406, "--server", "127.0.0.1:" + SERVER_PORT);
        try {
            // User id 0 means identification. The BS4 then gets two frames: 0xC4 with the template
            // check, then 0xC5 with the result.
            List<Frame> identified = bs4Client.identifyTemplate(0, IVANOV_FP);
            assertEquals(List.of(0xC4, 0xC5), List.of(identified.get(0).code, identified.get(1).code));
            assertArrayEquals(new byte[] {0}, identified.get(0).data, "template valid");
            // The stored name is longer than the 18-byte field that fpResult reads, so the
            // shortened form is expected.
            assertEquals(List.of(0, 0x12345600, "Ivanov Ivan Ivanov"), fpResult(identified.get(1)));

            // A nonzero user id turns the request into verification. The template belongs to a
            // different employee, so the reply is result 1, id 0 and a fixed name.
            assertEquals(List.of(1, 0, "sigur"), fpResult(bs4Client.identifyTemplate(0x87654321L, IVANOV_FP).get(1)),
                    "verification against another employee's templates");
            // request sends a raw frame with a chosen header and waits for one reply. Only the
            // header is checked here.
            Frame cardReply = bs4Client.request(new Frame(0x4E0D8000, DeviceStandIn.BS4_IDENT_CARD_ONLY,
                    ByteBuffer.allocate(4).putInt(0x12345600).array()), 1).get(0);
            assertEquals(0x4E0D8000, cardReply.header, "the reply carries the request's header");
            // A 100-byte template is shorter than the 384 bytes of a stored fingerprint, so only
            // the check frame comes back, holding 1.
            List<Frame> tooShort = bs4Client.identifyTemplate(0, new byte[100]);
            assertEquals(1, tooShort.size());
            assertArrayEquals(new byte[] {1}, tooShort.get(0).data, "template invalid");
        } finally {
            bs4Client.stop();
        }

        // The WTC2 answers with a single frame, so its result is at index 0, not index 1 as for
        // the BS4.
        assertEquals(List.of(0, 0x87654321, "Petrova Anna"), fpResult(wtc2.identifyTemplate(0, PETROVA_FP).get(0)));
        assertEquals(List.of(1, 0, "sigur"), fpResult(wtc2.identifyTemplate(0x11111100L, IVANOV_FP).get(0)), "unknown key");
        assertEquals(List.of(1, 0, "sigur"), fpResult(wtc2.identifyTemplate(0, new byte[100]).get(0)), "too short");
    }

    /** J8: palm-vein identification, verification, key-only request and a wrong template format. */
    @Test
    @Order(34)
    void identifiesPalmVeinTemplates() throws Exception {
        DeviceStandIn pvClient = device(Model.BIOSMART_PV_WTC2, NetworkMode.SERVER, 3407, "--server", "127.0.0.1:" + SERVER_PORT);
        try {
            // The expected pvResult is: not-found flag 0, employee id 1, the key as eight hex
            // digits from bytes 5 to 8, and the full name.
            List<Object> ivanov = List.of(0, 1, "12345600", "Ivanov Ivan Ivanovich");
            assertEquals(ivanov, pvResult(pvClient.identifyPalm(0, DeviceStandIn.PV_TEMPLATE_FORMAT, IVANOV_PV)));
            assertEquals(ivanov, pvResult(pvClient.identifyPalm(0x12345600L, DeviceStandIn.PV_TEMPLATE_FORMAT, IVANOV_PV)));
            // The template is empty but a key is given: the key alone finds the employee.
            assertEquals(ivanov, pvResult(pvClient.identifyPalm(0x12345600L, DeviceStandIn.PV_TEMPLATE_FORMAT, new byte[0])),
                    "key only");
            // Format 3 is not PV_TEMPLATE_FORMAT, so nothing matches and the key bytes come back
            // as zeros.
            assertEquals(List.of(1, 0, "00000000", "sigur"), pvResult(pvClient.identifyPalm(0, 3, IVANOV_PV)), "wrong format");
        } finally {
            pvClient.stop();
        }
    }

    /** J6: the gate's identify request gets the employee of a stored template. */
    @Test
    @Order(36)
    void identifiesTemplatesForGate() throws Exception {
        // The size arguments 384 and 1024 equal the stored fingerprint and palm-vein template
        // lengths, so both requests find employee 1. reply builds the 8-byte answer: status 0 and
        // id 1 as big-endian ints.
        assertArrayEquals(reply(0, 1), gate.identify(100, 384, IVANOV_FP).get().data);
        assertArrayEquals(reply(0, 1), gate.identify(100, 1024, IVANOV_PV).get().data);
        // An all-zero template of the right size matches no one: status 1 and id -1.
        assertArrayEquals(reply(1, -1), gate.identify(100, 384, new byte[384]).get().data, "no match");
        // 500 is neither stored template length. The reply is then a 4-byte int 1, not the 8-byte
        // status-and-id form.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, gate.identify(100, 500, new byte[500]).get().data, "unknown size");
        // The declared size of 384 disagrees with the 385 bytes sent, which gives the same 4-byte
        // reply.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, gate.identify(100, 384, new byte[385]).get().data, "length mismatch");
    }

    /** J5: the gate's enroll request gets the template of that device, or DEVICE_NOT_FOUND. */
    @Test
    @Order(38)
    void enrollsForGate() throws Exception {
        // Port 3401 is the NETWORK-mode BS4. The gate receives the 384-byte template that this
        // device last enrolled.
        GateStandIn.Frame enrolled = gate.enroll("127.0.0.1", 3401).get();
        assertEquals(384, enrolled.data.length);
        assertArrayEquals(bs4.getLastEnrolled(), enrolled.data);

        assertArrayEquals(new byte[] {3}, gate.enroll("127.0.0.1", 3999).get().data, "unknown device");
        // Port 3408 is listed under access point 3 but no device runs there, so it gets the same
        // reply byte, 3, as a port that is not listed at all.
        assertArrayEquals(new byte[] {3}, gate.enroll("127.0.0.1", 3408).get().data, "device that does not answer");
        // Removes access point 3, added in detectsAndConfiguresDevices, once its device that is
        // off has been used.
        AcsDatabase.execute("DELETE FROM DEVICES WHERE ID = 3");
    }

    /** J7: the gate's rewrite resets one device, or all without an address. */
    @Test
    @Order(40)
    void rewritesDevicesForGate() throws Exception {
        // The counters grow over each device's whole life, so the checks below compare against
        // these baselines.
        long bs4Inits = count(bs4, DeviceStandIn.INIT);
        long bs5Inits = count(bs5, DeviceStandIn.INIT);
        long pvInits = count(pv, DeviceStandIn.INIT);
        long bs5Adds = count(bs5, DeviceStandIn.ADD_USER);
        gate.rewrite("127.0.0.1", 3402);
        // At this point, before followsAcsChanges runs, the BS5 holds three users. A reset of it
        // alone therefore means one more INIT and three more ADD_USER.
        await("BS5 reset and loaded again", TIMEOUT, () -> count(bs5, DeviceStandIn.INIT) == bs5Inits + 1
                && count(bs5, DeviceStandIn.ADD_USER) == bs5Adds + 3 && usersOf(bs5).size() == 3);
        assertEquals(bs4Inits, count(bs4, DeviceStandIn.INIT), "other devices are not reset");

        long bs4Adds = count(bs4, DeviceStandIn.ADD_USER);
        long pvAdds = count(pv, DeviceStandIn.ADD_USER);
        // A null address and port -1 mean every device. The BS5 then totals two resets since the
        // baseline, and the BS4 and the palm-vein device one each, with two users each.
        gate.rewrite(null, -1);
        await("all devices reset and loaded again", TIMEOUT, () -> count(bs4, DeviceStandIn.INIT) == bs4Inits + 1
                && count(bs5, DeviceStandIn.INIT) == bs5Inits + 2 && count(pv, DeviceStandIn.INIT) == pvInits + 1
                && count(bs4, DeviceStandIn.ADD_USER) == bs4Adds + 2 && count(pv, DeviceStandIn.ADD_USER) == pvAdds + 2
                && usersOf(bs4).size() == 2 && usersOf(pv).size() == 2 && usersOf(bs5).size() == 3);
    }

    /** J4: a task cancelled by a newer change ends, and the newer task runs. */
    @Test
    @Order(60)
    void cancelledTaskEndsAndNextRuns() throws Exception {
        // Slows the palm-vein device down so that the first update's task is still running when
        // the second change arrives. It is set back to 0 in finally for the later tests.
        pv.setDelay(2000);
        try {
            long deletes = count(pv, DeviceStandIn.DELETE_USER);
            long templates = count(pv, DeviceStandIn.ADD_USER_TEMPLATE);
            AcsDatabase.execute("UPDATE PERSONAL SET NAME = 'Ivanov Ivan' WHERE ID = 1");
            gate.sendUpdate();
            // A DELETE_USER beyond the baseline shows the first task has reached the device.
            await("first task started", TIMEOUT, () -> count(pv, DeviceStandIn.DELETE_USER) > deletes);
            AcsDatabase.execute("UPDATE PERSONAL SET NAME = 'Ivanov I' WHERE ID = 1");
            gate.sendUpdate();

            awaitUsers(pv, "user 01000000: key 12345600, name 'Ivanov I', templates 1");
            // Only one template write is expected, so only the newer task got as far as writing
            // templates.
            assertEquals(templates + 1, count(pv, DeviceStandIn.ADD_USER_TEMPLATE), "the cancelled task went on");
        } finally {
            pv.setDelay(0);
        }
    }

    /** J1: after the gate restarts, the service logs in again, restarts its context and works again. */
    @Test
    @Order(70)
    void reconnectsAfterGateRestart() throws Exception {
        gate.stop();
        // Leaves the gate down for a second before it listens again.
        TimeUnit.SECONDS.sleep(1);
        gate.start();
        // The login count carries over the gate's stop and start, so 2 means one login at order 10
        // and one after this restart.
        await("second login", TIMEOUT, () -> gate.getLoginCount() == 2);
        // Requests can fail while the new context is starting up, so an exception counts as "not
        // yet" and polling goes on.
        await("identification in the new context", TIMEOUT, () -> {
            try {
                return Arrays.equals(reply(0, 1), gate.identify(100, 384, IVANOV_FP).get().data);
            } catch (Exception e) {
                return false;
            }
        });

        // A change that reaches the local DB shows that the update path also works after the
        // restart.
        AcsDatabase.execute("UPDATE PERSONAL SET NAME = 'Petrova A' WHERE ID = 2");
        gate.sendUpdate();
        await("update in the new context", TIMEOUT, () -> rows("SELECT NAME FROM STAFF WHERE ID = 2").equals(List.of("Petrova A")));
    }

    /** J2: a template that moved to another employee stays when its former owner comes back. */
    @Test
    @Order(80)
    void keepsTemplateMovedToAnotherEmployee() throws Exception {
        // Both statements go in one call, which allowMultiQueries permits. Employee 1 is
        // dismissed, and template 101 now belongs to employee 3.
        AcsDatabase.execute("UPDATE PERSONAL SET STATUS = 'DISMISSED' WHERE ID = 1;"
                + "UPDATE BIO_TEMPLATES SET EMP_ID = 3 WHERE ID = 101;");
        gate.sendUpdate();
        // Each row is "template id, employee id": template 101 under employee 3, and 102 still
        // under employee 1.
        await("template moved", TIMEOUT, () -> rows("SELECT ID, EMP_ID FROM BIO_TEMPLATES").equals(List.of("101 3", "102 1")));
        AcsDatabase.execute("UPDATE PERSONAL SET STATUS = 'AVAILABLE' WHERE ID = 1");
        gate.sendUpdate();
        // rows returns sorted strings, so contains("1") looks for employee 1's id among the STAFF
        // ids.
        await("employee 1 back", TIMEOUT, () -> rows("SELECT ID FROM STAFF").contains("1"));
        // downloads run one after another: once the next one is seen, this one has ended
        AcsDatabase.execute("UPDATE PERSONAL SET NAME = 'Petrova B' WHERE ID = 2");
        gate.sendUpdate();
        await("next update", TIMEOUT, () -> rows("SELECT NAME FROM STAFF WHERE ID = 2").equals(List.of("Petrova B")));
        // Only after the later update has landed is the check made: template 101 must still belong
        // to employee 3.
        assertEquals(List.of("101 3", "102 1"), rows("SELECT ID, EMP_ID FROM BIO_TEMPLATES"));
    }

    // ---------- Helpers ---------- //

    /** Result byte, user id and name of a fingerprint result reply. */
    private static List<Object> fpResult(Frame reply) {
        // Byte 0 is the result and bytes 1 to 4 are the big-endian user id (ByteBuffer's default
        // order). Bytes 5 to 8 are skipped, and the name is read from offset 9 for at most 18
        // bytes.
        return List.of((int) reply.data[0], ByteBuffer.wrap(reply.data, 1, 4).getInt(), name(reply.data, 9, 18));
    }

    /** Not-found flag, employee id, key and name of a palm-vein reply. */
    private static List<Object> pvResult(List<Frame> replies) {
        byte[] data = replies.get(0).data;
        // Unlike the fingerprint reply, this one is read little-endian. A short at offset 64 gives
        // the name length, and the name starts at 66.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int nameLength = buf.getShort(64);
        return List.of((int) data[0], buf.getInt(1), java.util.HexFormat.of().formatHex(data, 5, 9),
                name(data, 66, nameLength));
    }

    /** A gate identify reply: status and employee id. */
    private static byte[] reply(int status, int employeeId) {
        // A new ByteBuffer is big-endian, so reply(0, 1) gives 00 00 00 00 00 00 00 01.
        return ByteBuffer.allocate(8).putInt(status).putInt(employeeId).array();
    }
}
