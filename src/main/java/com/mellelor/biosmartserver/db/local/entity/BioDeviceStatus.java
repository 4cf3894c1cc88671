/*
 * Persists what has been written to a device for each employee and device pair: a key ID, a name
 * hash, a four-byte employee ID as the device sees it, and the set of template IDs. The templates
 * are stored as an integer array column through the int-array type but are exposed as a set.
 * getBioTemplatesID copies that set out, and setBioTemplatesID replaces it whole.
 */
package com.mellelor.biosmartserver.db.local.entity;

import com.mellelor.biosmartserver.db.local.pk.BioDeviceStatusId;
import com.vladmihalcea.hibernate.type.array.IntArrayType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;
import org.jetbrains.annotations.NotNull;

@Entity
@Table(name = "BIO_DEVICES_STATUS")
@IdClass(BioDeviceStatusId.class)
@TypeDefs(@TypeDef(name = "int-array", typeClass = IntArrayType.class))
public class BioDeviceStatus {
    @Id
    @Column(name = "EMP_ID", updatable = false, nullable = false)
    private int empID;

    @Id
    @Column(name = "DEV_ID", updatable = false, nullable = false)
    private int deviceID;

    @Column(name = "KEY_ID")
    private int keyID;

    @Type( type = "int-array" )
    @Column(
            name = "TEMPLATES_ID",
            columnDefinition = "ARRAY[10]"
    )
    private Integer[] bioTemplatesID;

    @Column(name = "NAME_HASH", nullable = false)
    private int nameHash;

    @Column(name = "EMP_ID_ON_DEVICE", nullable = false)
    private byte[] empIDOnDevice;

    protected BioDeviceStatus() { }

    public BioDeviceStatus(int empID, int deviceID, int keyID, int nameHash, byte[] empIDOnDevice) {
        // The device-side employee ID must be exactly four bytes; null or any other length is
        // rejected, and a null array is reported as length -1.
        if (empIDOnDevice == null || empIDOnDevice.length != 4)
            throw new IllegalStateException("Wrong empIDOnDevice length: " + (empIDOnDevice != null ? empIDOnDevice.length : -1));
        this.empID = empID;
        this.deviceID = deviceID;
        this.keyID = keyID;
        this.nameHash = nameHash;
        this.empIDOnDevice = empIDOnDevice;
    }

    public int getEmpID() {
        return empID;
    }

    public int getDeviceID() {
        return deviceID;
    }

    public int getKeyID() {
        return keyID;
    }

    public int getNameHash() {
        return nameHash;
    }

    public byte[] getEmpIDOnDevice() {
        return empIDOnDevice;
    }

    @NotNull
    public Set<Integer> getBioTemplatesID() {
        // A row loaded with a null array is turned into an empty one, so callers get an empty set
        // rather than null.
        if (bioTemplatesID == null) bioTemplatesID = new Integer[0];
        // Returns a copy, so adding or removing IDs does not change the entity until the set is
        // passed back through setBioTemplatesID.
        return new HashSet<>(Arrays.asList(bioTemplatesID));
    }

    public void setKeyID(Integer keyID) {
        this.keyID = keyID;
    }

    public void setBioTemplatesID(@NotNull Set<Integer> templatesID) {
        // Replaces the stored array whole; the array order follows the iteration order of the
        // given set.
        this.bioTemplatesID = templatesID.toArray(new Integer[0]);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BioDeviceStatus that = (BioDeviceStatus) o;
        // The device-side employee ID bytes take no part in equality or hashing.
        return empID == that.empID && deviceID ==that.deviceID && nameHash == that.nameHash &&
                Objects.equals(keyID, that.keyID) &&
                Arrays.equals(bioTemplatesID, that.bioTemplatesID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(empID, deviceID, keyID, nameHash, Arrays.hashCode(bioTemplatesID));
    }
}
