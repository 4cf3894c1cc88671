/*
 * Maps an employee row: ID, name, a main key column, and two eagerly loaded sets, one of extra
 * keys and one of device bindings, both owned by the acsEmployee field of the other entity.
 * getCodeKeys merges the main key into the extra-key set, so callers see all keys in one place.
 * The checksum is held only in memory; ACSEmployeeChecksum reads the CHECKSUM column of the same
 * table.
 */
package com.mellelor.biosmartserver.db.acs.entity;

import com.mellelor.biosmartserver.db.acs.converter.CodeKeyConverter;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;

/**
 * A representation of ACS DB employee.
 * {@link ACSEmployee#checksum} is not stored in this table
 * and can be changed after creation.
 */
@Entity
@Table(name = "PERSONAL")
public class ACSEmployee {

    @Id
    @Column(name = "ID", nullable = false, updatable = false)
    private int id;

    @Column(name = "NAME", nullable = false)
    private String name;

    /**
     * Uses the same 8-byte conversion as ACSCodeKey.key, so a main key and an extra key with the
     * same value have equal Java values.
     */
    @Convert(converter = CodeKeyConverter.class)
    @Column(name = "CODEKEY", nullable = false)
    private Long mainCodeKey;

    @OneToMany(mappedBy = "acsEmployee", fetch = FetchType.EAGER)
    private Set<ACSCodeKey> additionalCodeKeys;

    @OneToMany(mappedBy = "acsEmployee", fetch = FetchType.EAGER)
    private Set<ACSAccess> acsAccessList;

    @Transient
    private long checksum;

    protected ACSEmployee() {
    }

    public ACSEmployee(int id, @NotNull String name) {
        // Starts with no key set and no main key; getCodeKeys creates an empty set when first
        // called.
        this(id, name, null);
    }

    public ACSEmployee(int id, @NotNull String name, Set<ACSCodeKey> codeKeys) {
        this.id = id;
        this.name = name;
        this.additionalCodeKeys = codeKeys;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public int getID() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public Set<ACSCodeKey> getCodeKeys() {
        if (additionalCodeKeys == null) {
            additionalCodeKeys = new HashSet<>();
        }

        // Add main code key to the list of additional keys
        if (mainCodeKey != null) {
            // The main key is wrapped with row ID 0 and this employee; ACSCodeKey equality then
            // keeps repeated calls from adding it twice.
            ACSCodeKey mainKey = new ACSCodeKey(0, mainCodeKey, this);

            if (additionalCodeKeys.isEmpty() || !additionalCodeKeys.contains(mainKey)) {
                additionalCodeKeys.add(mainKey);
            }
        }
        // Returns the live field, not a copy, so this call changes the set that equals and
        // hashCode read.
        return additionalCodeKeys;
    }

    /**
     * @return list of access points, assigned to this employee
     */
    @NotNull
    public Set<ACSAccess> getAcsAccessList() {
        if (acsAccessList == null) {
            acsAccessList = new HashSet<>();
        }
        return acsAccessList;
    }

    public long getChecksum() {
        return this.checksum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ACSEmployee other = (ACSEmployee) o;
        // The main key, the bindings and the checksum are not compared directly; the main key
        // counts only once getCodeKeys has added it to the set.
        return id == other.id &&
                name.equals(other.name) &&
                Objects.equals(additionalCodeKeys, other.additionalCodeKeys);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, additionalCodeKeys);
    }
}
