/*
 * Persists one biometric template: raw data bytes of a given device type, with a quality score,
 * owned by an employee ID. The public constructor rejects out-of-range values before any field is
 * set.
 */
package com.mellelor.biosmartserver.db.local.entity;

import com.mellelor.biosmartserver.protocol.BioDeviceType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity of biometric template in database
 *
 */
@Entity
@Table(name = "BIO_TEMPLATES")
public class BioTemplate {

    /** Unique identifier */
    @Id @Column(name = "ID", updatable = false, nullable = false)
    private int id;

    /** UserId's unique identifier in AP */
    @Column(name = "EMP_ID", nullable = false)
    private int userId;

    /** Type of template */
    @Column(name = "TYPE", nullable = false)
    @Enumerated(EnumType.STRING)
    private BioDeviceType type;

    /** Template data */
    @Column(name = "TEMPLATE", nullable = false)
    private byte[] data;

    /** Quality */
    @Column(name = "QUALITY", nullable = false)
    private short quality;

    protected BioTemplate() {}

    public BioTemplate(int id, int userId, byte[] data, short quality, BioDeviceType type) {
        // Rejects a negative user ID, a quality outside 0..100, and null or empty data; for
        // example, quality 101 throws. The template ID and type are not checked.
        if (userId < 0 || quality < 0 || quality > 100 || data == null || data.length == 0) {
            // Formats the ID and user ID in hex and flags whether the data is null.
            String msg = String.format("Bad input parameters: id=%1$X, userId=%2$X, quality=%3$d, " +
                            "data?=%4$s, data length=%5$d",
                    id, userId, quality, data == null, data == null ? 0 : data.length);
            throw new IllegalArgumentException(msg);
        }
        this.id = id;
        this.userId = userId;
        this.quality = quality;
        this.data = data;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public short getQuality() {
        return quality;
    }

    public int getSize() {
        // The size is the length of the data array.
        return data.length;
    }

    public byte[] getData() {
        return data;
    }

    public BioDeviceType getType() {
        return type;
    }

}
