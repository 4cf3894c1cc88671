package com.mellelor.biosmartserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The ACS database stand-in: a MariaDB server on 127.0.0.1:3305 (root, no password), which
 * .ci/run or the README's commands start. Tests reload its schema and sample data for a known start.
 */
class AcsDatabase {
    /**
     * allowMultiQueries lets one execute carry several statements separated by semicolons. The URL
     * names no database, so each script picks one itself.
     */
    private static final String URL = "jdbc:mysql://127.0.0.1:3305/?allowMultiQueries=true&serverTimezone=UTC";

    /** Loads stubs/acs-db/schema.sql afresh. */
    static void load() throws Exception {
        run(Files.readString(Path.of("stubs", "acs-db", "schema.sql")));
    }

    /** Runs statements (separated by semicolons) in the ACS database. */
    static void execute(String sql) throws Exception {
        // Without the USE, statements would run with no default database and unqualified tables
        // would not resolve.
        run("USE `TC-DB-MAIN`; " + sql);
    }

    private static void run(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
