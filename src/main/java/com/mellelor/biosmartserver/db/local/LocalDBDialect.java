package com.mellelor.biosmartserver.db.local;

import java.sql.Types;

import org.hibernate.dialect.H2Dialect;

/**
 * The H2 dialect of the local DB, with byte array columns of no fixed length: the default of 255
 * bytes is too short for a biometric template.
 */
public class LocalDBDialect extends H2Dialect {
    public LocalDBDialect() {
        // Registered in the constructor, so this replaces the parent's VARBINARY type for every
        // byte array column.
        registerColumnType(Types.VARBINARY, "varbinary");
    }
}
