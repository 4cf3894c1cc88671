/*
 * Maps one stored biometric template: its own ID, the owning employee ID, the device type stored
 * by name, and the raw template bytes.
 */
package com.mellelor.biosmartserver.db.acs.entity;

import com.mellelor.biosmartserver.protocol.BioDeviceType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Represents a single biometric template assigned to employee
 */
@Entity
@Table(name = "BIO_TEMPLATES")
public class ACSBioTemplate {
    @Id
    @Column(name = "ID", updatable = false, nullable = false)
    private int id;

    @Column(name = "EMP_ID", nullable = false)
    private int userId;

    @Column(name = "TYPE", nullable = false)
    @Enumerated(EnumType.STRING)
    private BioDeviceType type;

    @Column(name = "TEMPLATE", nullable = false)
    private byte[] data;

    protected ACSBioTemplate() {
    }

    public ACSBioTemplate(int id, int userId, byte[] data, BioDeviceType type) {
        // userId must be >= 0 and data non-empty; id and type are not checked, so a null type only
        // fails later against the non-null column.
        if (userId < 0 || data == null || data.length == 0) {
            // IDs print in hex (id 26 shows as 1A), and "data?" is true when data is null.
            String msg = String.format(
                    "Bad input parameters: id=%1$X, userId=%2$X, data?=%3$s, data length=%4$d",
                    id, userId, data == null, data == null ? 0 : data.length);
            throw new IllegalArgumentException(msg);
        }
        this.id = id;
        this.userId = userId;
        // Keeps the caller's array as it is, not a copy; getData returns that same array, so
        // changes made through it change the entity.
        this.data = data;
        this.type = type;
    }

    public int getId() {
        return this.id;
    }

    public int getUserId() {
        return userId;
    }

    public int getSize() {
        return data.length;
    }

    public byte[] getData() {
        return data;
    }

    public BioDeviceType getType() {
        return type;
    }
}
