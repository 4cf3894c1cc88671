/*
 * Builds the run once for each subclass instance and tears it down after the last test. It reloads
 * the ACS schema and adds employee 4 bound to access point 2, starts four devices on ports 3401 to
 * 3404 (the WTC2 in SERVER mode, the rest in NETWORK mode) and the gate, and only then starts the
 * service. Checks read the local DB through rows and the devices through awaitUsers, usersOf and
 * count. Because the service works asynchronously, most checks poll with await up to TIMEOUT.
 */
package com.mellelor.biosmartserver;

import static com.mellelor.biosmartserver.ServiceProcess.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import device.DeviceStandIn;
import device.DeviceStandIn.Frame;
import device.DeviceStandIn.Model;
import device.DeviceStandIn.NetworkMode;
import gate.GateStandIn;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The service run from its start against the stand-ins: MariaDB with the ACS sample data (and a
 * fourth employee), the gate, and one device stand-in for each ACS device. The tests follow each
 * other, so later ones see what earlier ones did. Subclasses choose the settings.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
abstract class ServiceRunTest {
    /**
     * The limit for every await. ServiceProcess.await polls every 250 ms, so this allows about 360
     * polls.
     */
    static final Duration TIMEOUT = Duration.ofSeconds(90);
    /**
     * 192 repeats of two bytes give 384 bytes, the fingerprint length that BIO_TEMPLATES reports.
     */
    static final byte[] IVANOV_FP = HexFormat.of().parseHex("0102".repeat(192));
    /**
     * 256 repeats of four bytes give 1024 bytes, the palm-vein length.
     */
    static final byte[] IVANOV_PV = HexFormat.of().parseHex("A1A2A3A4".repeat(256));
    /**
     * The same 384-byte size with different bytes, so the two fingerprints do not match each
     * other.
     */
    static final byte[] PETROVA_FP = HexFormat.of().parseHex("0304".repeat(192));
    /**
     * Devices in SERVER mode are expected to get this port written in. Clients in
     * CachedServiceTest connect to it.
     */
    static final int SERVER_PORT = 3310;

    GateStandIn gate;
    DeviceStandIn bs4;
    DeviceStandIn bs5;
    DeviceStandIn wtc2;
    DeviceStandIn pv;
    /**
     * Stays null if start() throws before the service is launched; stop() checks for that.
     */
    ServiceProcess service;

    abstract String name();

    /**
     * Called once, from start(), just before the service launches.
     */
    abstract Map<String, String> settings() throws Exception;

    @BeforeAll
    void start() throws Exception {
        // Reruns schema.sql so that each test class starts from the same ACS data.
        AcsDatabase.load();
        AcsDatabase.execute("INSERT INTO PERSONAL (ID, NAME, CODEKEY) VALUES (4, 'Smirnov Oleg', UNHEX('1844332200000000'));"
                + "INSERT INTO DEVBINDINGS VALUES (2, 4);");
        // The devices and the gate are started before the service, so they are already listening
        // when it logs in and detects devices.
        bs4 = device(Model.BIOSMART_4, NetworkMode.NETWORK, 3401);
        bs5 = device(Model.BIOSMART_5, NetworkMode.NETWORK, 3402);
        wtc2 = device(Model.BIOSMART_WTC2, NetworkMode.SERVER, 3403);
        pv = device(Model.BIOSMART_PV_WTC2, NetworkMode.NETWORK, 3404);
        gate = new GateStandIn();
        gate.start();
        service = ServiceProcess.start(name(), settings());
    }

    @AfterAll
    void stop() throws Exception {
        if (service != null) {
            service.close();
        }
        gate.stop();
        for (DeviceStandIn device : List.of(bs4, bs5, wtc2, pv)) {
            device.stop();
        }
    }

    /** J1, J2: the login starts Spring, which downloads the ACS data into the local DB. */
    @Test
    @Order(10)
    void startLogsInAndDownloadsAcsData() throws Exception {
        await("gate login", TIMEOUT, () -> gate.getLoginCount() == 1);
        // The download is asynchronous, so the check waits for all three templates before reading
        // the other tables.
        await("templates in the local DB", TIMEOUT, () -> rows("SELECT ID FROM BIO_TEMPLATES").size() == 3);

        assertEquals(List.of("1 Ivanov Ivan Ivanovich", "2 Petrova Anna", "3 Sidorov Petr", "4 Smirnov Oleg"),
                rows("SELECT ID, NAME FROM STAFF"));
        // ACS_ID 0 marks the key from PERSONAL.CODEKEY. In followsAcsChanges a PERSONAL_KEYS row
        // with id 21 appears here as ACS_ID 21.
        assertEquals(List.of("1 0 305419800", "1 11 1698898200", "2 0 581519483168", "3 0 168496152", "4 0 573785112"),
                rows("SELECT EMP_ID, ACS_ID, KEY FROM CODEKEYS"));
        assertEquals(List.of("1 1", "1 3", "2 1", "2 2", "2 4"), rows("SELECT AP_ID, EMP_ID FROM STAFF_ACCESS"));
        assertEquals(List.of("101 1 BS_FP 384", "102 1 BS_PV 1024", "103 2 BS_FP 384"),
                rows("SELECT ID, EMP_ID, TYPE, LENGTH(TEMPLATE) FROM BIO_TEMPLATES"));
        // Access point 1 holds the BS4 and the palm-vein device; access point 2 holds the BS5 and
        // the WTC2.
        assertEquals(List.of("1 3401", "1 3404", "2 3402", "2 3403"), rows("SELECT AP_ID, PORT FROM BIOSMART_DEVICES"));
        // the ACS parameters give the identification server its port
        await("identification server", TIMEOUT, () -> {
            // The connect succeeds only once the server listens; try-with-resources closes the
            // socket at once.
            try (Socket socket = new Socket("127.0.0.1", SERVER_PORT)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** J4: devices in NETWORK mode are initialised and get every employee of their access point. */
    @Test
    @Order(20)
    void loadsUsersIntoNetworkModeDevices() throws Exception {
        // The BS4 lists users under their card key with no separate key. The palm-vein device and
        // the BS5 list users under another id, with the key beside it.
        awaitUsers(bs4, "user 0a0b0c00: key -, name 'Sidorov Petr', templates 0",
                "user 12345600: key -, name 'Ivanov Ivan Ivanov', templates 1");
        awaitUsers(pv, "user 01000000: key 12345600, name 'Ivanov Ivan Ivanovich', templates 1",
                "user 03000000: key 0a0b0c00, name 'Sidorov Petr', templates 0");
        // Only the BS5 serves access point 2, so it alone gets employees 2 and 4.
        awaitUsers(bs5, "user 01000000: key 12345600, name 'Ivanov IvanIvanovich', templates 1",
                "user 02000000: key 87654321, name 'Petrova Anna', templates 1",
                "user 04000000: key 22334400, name 'Smirnov Oleg', templates 0");
        assertEquals(List.of(), wtc2.getUsers(), "a device in SERVER mode gets no users");
        // The template bytes on the devices must equal the constants sent through the ACS, not
        // just have the same length.
        assertArrayEquals(IVANOV_PV, user(pv, "01000000").templates.get(0));
        assertArrayEquals(IVANOV_FP, user(bs4, "12345600").templates.get(0));
        // 2 users on the BS4, 2 on the palm-vein device and 3 on the BS5 give 7 status rows.
        await("status rows", TIMEOUT, () -> rows("SELECT DEV_ID FROM BIO_DEVICES_STATUS").size() == 7);
    }

    /** J8: card-only identification and verification for a device in SERVER mode. */
    @Test
    @Order(30)
    void identifiesCardsForServerModeDevice() throws Exception {
        // The WTC2 is used as a client below, so the test waits until its server address has been
        // written.
        await("server address written into the WTC2", TIMEOUT, () -> wtc2.getNetworkWrites() == 1);

        Frame known = wtc2.identifyCard(0x12345600L).get(0);
        assertEquals(0x03, known.data[0], "known card of an employee with fingerprints");
        assertEquals("Ivanov Ivan Ivanov", name(known.data, 9, 18));
        // A card that no employee holds gets result byte 0x01.
        assertEquals(0x01, wtc2.identifyCard(0x99999900L).get(0).data[0], "unknown card");

        Frame verified = wtc2.identifyTemplate(0x87654321L, PETROVA_FP).get(0);
        assertEquals(0x00, verified.data[0], "verification with the card's owner's template");
        assertEquals("Petrova Anna", name(verified.data, 9, 18));
    }

    /**
     * J2, J4: after changes in the ACS, an update brings them to the local DB and the devices;
     * an employee whose checksum did not change is not saved again.
     */
    @Test
    @Order(50)
    void followsAcsChanges() throws Exception {
        // Taken before the update. The row ids are included, so a save that rewrote these rows
        // under new ids would also fail the check below.
        List<String> ivanovKeys = rows("SELECT ID, KEY FROM CODEKEYS WHERE EMP_ID = 1");
        // Six changes in one update: employee 2 is renamed and gets a second key, template 103 is
        // deleted, employee 3 loses its binding, employee 4 is dismissed, and the second device of
        // access point 2 loses its type.
        AcsDatabase.execute("UPDATE PERSONAL SET NAME = 'Petrova Anna Sergeevna' WHERE ID = 2;"
                + "INSERT INTO PERSONAL_KEYS VALUES (21, 2, UNHEX('1855AA0000000000'));"
                + "DELETE FROM BIO_TEMPLATES WHERE ID = 103;"
                + "DELETE FROM DEVBINDINGS WHERE EMP_ID = 3;"
                + "UPDATE PERSONAL SET STATUS = 'DISMISSED' WHERE ID = 4;"
                + "UPDATE DEVICES SET BIOA_TYPE = NULL WHERE ID = 2;");
        gate.sendUpdate();

        // Dismissing employee 4 brings STAFF from 4 rows down to 3.
        await("employee 4 deleted", TIMEOUT, () -> rows("SELECT ID FROM STAFF").size() == 3);
        // The WTC2 on port 3403 drops out of BIOSMART_DEVICES, which goes from 4 rows to 3.
        await("device deleted", TIMEOUT, () -> rows("SELECT ID FROM BIOSMART_DEVICES").size() == 3);
        assertEquals(List.of("1 Ivanov Ivan Ivanovich", "2 Petrova Anna Sergeevna", "3 Sidorov Petr"),
                rows("SELECT ID, NAME FROM STAFF"));
        assertEquals(ivanovKeys, rows("SELECT ID, KEY FROM CODEKEYS WHERE EMP_ID = 1"), "unchanged employee saved again");
        // Employee 2 keeps its CODEKEY row and gains the row for PERSONAL_KEYS id 21.
        assertEquals(List.of("2 0 581519483168", "2 21 11162904", "3 0 168496152"),
                rows("SELECT EMP_ID, ACS_ID, KEY FROM CODEKEYS WHERE EMP_ID > 1"));
        // "1 3" goes because of the deleted binding, and "2 4" goes because of the dismissal.
        assertEquals(List.of("1 1", "2 1", "2 2"), rows("SELECT AP_ID, EMP_ID FROM STAFF_ACCESS"));
        assertEquals(List.of("101", "102"), rows("SELECT ID FROM BIO_TEMPLATES"));
        assertEquals(List.of("3401 BIOSMART_4 NETWORK", "3402 BIOSMART_5 NETWORK", "3404 BIOSMART_PV_WTC2 NETWORK"),
                rows("SELECT PORT, MODEL, NETWORK_MODE FROM BIOSMART_DEVICES"), "kept devices keep what was detected");

        awaitUsers(bs4, "user 12345600: key -, name 'Ivanov Ivan Ivanov', templates 1");
        awaitUsers(pv, "user 01000000: key 12345600, name 'Ivanov Ivan Ivanovich', templates 1");
        // With template 103 deleted, employee 2 is expected with no templates and under the new
        // name.
        awaitUsers(bs5, "user 01000000: key 12345600, name 'Ivanov IvanIvanovich', templates 1",
                "user 02000000: key 87654321, name 'Petrova AnnaSergeevna', templates 0");
    }

    // ---------- Helpers ---------- //

    static DeviceStandIn device(Model model, NetworkMode mode, int port, String... options) throws Exception {
        DeviceStandIn device = new DeviceStandIn(model, mode, port, options);
        device.start();
        return device;
    }

    /** Rows of a local DB query, each as its columns joined by spaces, sorted. */
    List<String> rows(String query) {
        try {
            // Each row's columns are joined by spaces and the lines are sorted, so expected lists
            // are written in string order, whatever order the query returns.
            return service.localDb(query).stream().map(row -> String.join(" ", row)).sorted().collect(Collectors.toList());
        } catch (SQLException e) {
            // On an SQL error a one-line list comes back instead of an exception. await keeps
            // polling, and assertEquals shows the error text in its diff.
            return List.of("error: " + e.getMessage());
        }
    }

    static void awaitUsers(DeviceStandIn device, String... users) throws InterruptedException {
        List<String> expected = List.of(users);
        try {
            // await fails with only a timeout message. Catching that and asserting again gives a
            // diff of the expected and actual users.
            await("users " + expected, TIMEOUT, () -> usersOf(device).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, usersOf(device));
        }
    }

    static List<String> usersOf(DeviceStandIn device) {
        // Sorting the users' text makes the comparison independent of the order in which the
        // device reports them.
        return device.getUsers().stream().map(Object::toString).sorted().collect(Collectors.toList());
    }

    static DeviceStandIn.User user(DeviceStandIn device, String id) {
        // orElseThrow throws NoSuchElementException when the device has no user with that id.
        return device.getUsers().stream().filter(u -> u.id.equals(id)).findFirst().orElseThrow();
    }

    static long count(DeviceStandIn device, int command) {
        // Counts every received command code equal to command over the device's whole life, so
        // callers compare against a baseline.
        return device.getReceived().stream().filter(code -> code == command).count();
    }

    /** The zero-padded UTF-8 text at offset. */
    static String name(byte[] data, int offset, int length) {
        int end = offset;
        // Stops at the first zero byte or after length bytes. An 18-byte field filled with text
        // has no zero, so all 18 bytes are used.
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }
}
