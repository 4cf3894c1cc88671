/*
 * Maps only the ID and CHECKSUM columns of the STAFF table. Callers can read checksums without
 * loading the names, keys or access lists that the full employee entity fetches eagerly.
 */
package com.mellelor.biosmartserver.db.local.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "STAFF")
public class EmployeeChecksum {
    protected EmployeeChecksum() { }
    public EmployeeChecksum(int id, long checksum) {
        this.id = id;
        this.checksum = checksum;
    }
    @Id
    @Column(name = "ID", updatable = false, nullable = false)
    private int id;

    @Column(name = "CHECKSUM")
    private long checksum;

    public int getId() {
        return id;
    }

    public long getChecksum() {
        return checksum;
    }
}
