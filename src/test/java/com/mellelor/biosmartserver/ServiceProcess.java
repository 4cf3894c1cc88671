package com.mellelor.biosmartserver;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The service as a user starts it: Main in a process of its own, with a settings file of its own
 * and a fresh local DB under target/it/NAME. The local DB is opened with AUTO_SERVER, so a test
 * can read it while the service runs.
 */
class ServiceProcess implements AutoCloseable {
    /**
     * Written as gate.password; the wrong-password case gives the gate a different one.
     */
    static final String GATE_PASSWORD = "biosmart";
    private final Path mDir;
    private final Process mProcess;

    private ServiceProcess(Path dir, Process process) {
        mDir = dir;
        mProcess = process;
    }

    /**
     * Starts the service; settings beyond the gate password and the local DB location come from
     * the caller, e.g. localdb.CacheAll=false.
     */
    static ServiceProcess start(String name, Map<String, String> extraSettings) throws IOException {
        Path dir = Path.of("target", "it", name).toAbsolutePath();
        // Removing the previous run's directory makes the local DB start empty.
        deleteTree(dir);
        Files.createDirectories(dir);
        // The TreeMap keeps the file in key order. The puts come after the copy, so callers cannot
        // override the password or the DB location.
        Map<String, String> settings = new TreeMap<>(extraSettings);
        settings.put("gate.password", GATE_PASSWORD);
        // AUTO_SERVER lets localDb() open the same file while the service holds it.
        settings.put("localdb.url", "jdbc:h2:file:" + dir.resolve("localdb") + ";AUTO_SERVER=TRUE");
        StringBuilder text = new StringBuilder();
        settings.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        Path settingsFile = Files.writeString(dir.resolve("biosmartserver.properties"), text);

        // Under surefire the test class path is in its own property; otherwise the JVM's class
        // path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + Path.of("stubs", "native", "build").toAbsolutePath(),
                "-D" + CommonConfiguration.CONFIG_PATH_PROPERTY + "=" + settingsFile,
                "-Dbiosmart.log.level=" + System.getProperty("biosmart.log.level", "info"),
                "-cp", classPath, Main.class.getName()));
        // stdout and stderr both go to service.log in the run directory, which is also the working
        // directory.
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("service.log").toFile()).start();
        return new ServiceProcess(dir, process);
    }

    /** Waits for the process to end and returns its exit code. */
    int waitForExit(Duration timeout) throws InterruptedException {
        // fail throws, so exitValue is only reached after the process ended.
        if (!mProcess.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
            fail("The service did not exit in " + timeout + ", see " + mDir.resolve("service.log"));
        }
        return mProcess.exitValue();
    }

    /** Runs a query on the local DB and returns its rows, each column as text. */
    List<List<String>> localDb(String query) throws SQLException {
        List<List<String>> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(
                "jdbc:h2:file:" + mDir.resolve("localdb") + ";AUTO_SERVER=TRUE", "sa", "");
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(query)) {
            while (result.next()) {
                List<String> row = new ArrayList<>();
                // JDBC columns are numbered from 1.
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.add(result.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public void close() throws InterruptedException {
        // destroy asks for a normal stop; only after 30 s is the process killed.
        mProcess.destroy();
        if (!mProcess.waitFor(30, TimeUnit.SECONDS)) {
            mProcess.destroyForcibly().waitFor();
        }
    }

    /** Polls the condition until it holds; fails after the timeout. */
    static void await(String what, Duration timeout, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline test, so a condition that holds at the
            // deadline still passes. Polls run every 250 ms.
            if (System.nanoTime() > end) {
                fail("Timed out waiting for: " + what);
            }
            Thread.sleep(250);
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS choose. The socket is closed before returning, so the port is free
        // but not held for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var paths = Files.walk(dir)) {
                // Reverse order puts children before their parents, so each directory is empty
                // when deleted; failed deletes are ignored.
                paths.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
