/*
 * A second, narrow mapping of the employee table that reads only each row's ID and its CHECKSUM
 * column.
 */
package com.mellelor.biosmartserver.db.acs.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Representation of an Employee with small set of fields
 */
@Entity
@Table(name = "PERSONAL")
public class ACSEmployeeChecksum {
    @Id
    @Column(name = "ID")
    private int id;

    @Column(name = "CHECKSUM")
    private long checksum;

    protected ACSEmployeeChecksum() {
    }

    public ACSEmployeeChecksum(int id, long checksum) {
        this.id = id;
        this.checksum = checksum;
    }

    public int getId() {
        return id;
    }

    public long getChecksum() {
        return checksum;
    }
}
