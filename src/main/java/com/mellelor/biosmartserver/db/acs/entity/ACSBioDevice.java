package com.mellelor.biosmartserver.db.acs.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.jetbrains.annotations.NotNull;

/**
 * A representation of any device connected to ACS,
 * such as Biosmart-FP and Biosmart-PV
 */
@Entity
@Table(name = "DEVICES")
@IdClass(ACSBioDevice.class)
public class ACSBioDevice implements Serializable {
    /**
     * A device is identified by access point, address and port together; all three make up the
     * key.
     */
    @Id
    @Column(name = "AP_ID")
    private int apID;
    @Id
    @Column(name = "ADDRESS")
    private String address;
    @Id
    @Column(name = "PORT")
    private int port;

    protected ACSBioDevice() {
    }

    /**
     * @param apID    The internal ID of access point assigned to a device.
     *                Should be >= 0
     * @param address The address the device is connected to. ex.: "192.168.0.171"
     * @param port    TCP port. Should be in range 1-65535
     */
    public ACSBioDevice(int apID, @NotNull String address, int port) {
        // Checked before any field is set. The protected no-arg constructor used for loading skips
        // these checks.
        if (apID < 0 || address.isEmpty() || port <= 0 || port > 65535) {
            throw new IllegalArgumentException("Invalid import parameters");
        }
        this.apID = apID;
        this.address = address;
        this.port = port;
    }

    public int getApID() {
        return apID;
    }

    @NotNull
    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ACSBioDevice bioDevice = (ACSBioDevice) o;
        return apID == bioDevice.apID &&
                port == bioDevice.port &&
                address.equals(bioDevice.address);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal devices hash alike.
        return Objects.hash(address, apID, port);
    }
}
