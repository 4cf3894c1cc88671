/*
 * Persists a reader device by AP ID, network address and port. The serial number, model and
 * firmware version are optional and are filled in later through setters. The network and identity
 * modes start as UNKNOWN and OTHER. The constructors validate the connection data, and equality
 * rests on that data alone, not on the generated ID.
 */
package com.mellelor.biosmartserver.db.local.entity;

import com.mellelor.biosmartserver.protocol.BioDeviceIdentityMode;
import com.mellelor.biosmartserver.protocol.BioDeviceModel;
import com.mellelor.biosmartserver.protocol.BioDeviceNetworkMode;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entity of BioSmart device in database
 *
 */
@Entity
@Table(name = "BIOSMART_DEVICES")
public class BioSmartDevice {

    /**
     * Assigned by the database on insert through an identity column; it stays 0 on instances built
     * with the three-argument constructor.
     */
    @Id @Column(name = "ID", updatable = false, nullable = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @Column(name = "AP_ID", nullable = false)
    private int apID;

    @Column(name = "ADDRESS", nullable = false, length = 32)
    private String address;

    @Column(name = "PORT", nullable = false)
    private int port;

    @Column(name = "SN")
    @Nullable private Long serialNumber;

    @Enumerated(EnumType.STRING)
    @Column(name = "MODEL", length = 128)
    @Nullable private BioDeviceModel model;

    @Column(name = "FIRMWARE_VERSION", length = 128)
    @Nullable private String firmwareVersion;

    @Enumerated(EnumType.STRING)
    @Column(name = "NETWORK_MODE")
    private BioDeviceNetworkMode networkMode = BioDeviceNetworkMode.UNKNOWN;

    @Enumerated(EnumType.STRING)
    @Column(name = "IDENTITY_MODE")
    private BioDeviceIdentityMode identityMode = BioDeviceIdentityMode.OTHER;

    protected BioSmartDevice() {}

    /**
     * apID must be non-negative, address non-empty and port in 1..65535; any other input throws.
     */
    public BioSmartDevice(int apID, @NotNull String address, int port) {
        // For example, any non-empty address with port 0 fails here, and so does port 65536. A
        // null address throws NullPointerException from isEmpty instead.
        if (apID < 0 || address.isEmpty() || port <= 0 || port > 65535)
            throw new IllegalArgumentException("Invalid import parameters");
        this.apID = apID;
        this.address = address;
        this.port = port;
    }

    public BioSmartDevice(int id, int apID, @NotNull String address, int port) {
        this(apID, address, port);
        // The ID is checked only after the other arguments pass, so a bad port is reported before
        // a negative ID, with the same message.
        if (id < 0) throw new IllegalArgumentException("Invalid import parameters");
        this.id = id;
    }

    public void setSerialNumber(@NotNull Long sn) {
        this.serialNumber = sn;
    }

    public void setModel(BioDeviceModel model) {
        this.model = model;
    }

    public void setFirmwareVersion(@Nullable String firmware) {
        this.firmwareVersion = firmware;
    }

    public void setNetworkMode(@NotNull BioDeviceNetworkMode mode) {
        this.networkMode = mode;
    }

    public void setIdentityMode(@NotNull BioDeviceIdentityMode mode) {
        this.identityMode = mode;
    }

    public int getId() {
        return id;
    }

    public int getApID() {
        return apID;
    }

    public int getPort() {
        return port;
    }

    @NotNull
    public String getAddress() { return address; }


    @Nullable
    public Long getSerialNumber() {
        return serialNumber;
    }

    @Nullable
    public BioDeviceModel getModel() {
        return model;
    }

    @NotNull
    public String getFirmwareVersion() {
        // Returns an empty string instead of null when no firmware version is known, which keeps
        // the NotNull contract.
        return firmwareVersion == null ? "" : firmwareVersion;
    }

    @NotNull
    public BioDeviceNetworkMode getNetworkMode() {
        return networkMode;
    }

    @NotNull
    public BioDeviceIdentityMode getIdentityMode() {
        return identityMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BioSmartDevice that = (BioSmartDevice) o;
        // The ID, serial number, model, firmware and modes are ignored, so a stored device and a
        // new unsaved one with the same AP, address and port compare equal.
        return apID == that.apID &&
                port == that.port &&
                Objects.equals(address, that.address);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so the two stay consistent.
        return Objects.hash(apID, address, port);
    }
}
