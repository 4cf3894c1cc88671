/*
 * Maps one extra key of an employee: its row ID, the key value in the byte format of
 * CodeKeyConverter, and a lazily loaded owning employee.
 */
package com.mellelor.biosmartserver.db.acs.entity;

import com.mellelor.biosmartserver.db.acs.converter.CodeKeyConverter;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A representation of Employee's single key in ACS DB.
 */
@Entity
@Table(name = "PERSONAL_KEYS")
public class ACSCodeKey {
    @Id
    @Column(name = "ID", nullable = false)
    private int id;

    @Convert(converter = CodeKeyConverter.class)
    @Column(name = "CODEKEY")
    private long key;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EMP_ID", nullable = false)
    private ACSEmployee acsEmployee;


    protected ACSCodeKey() {
    }

    /**
     * Leaves the employee unset; getEmpId then returns -1 until setACSEmployee is called, and
     * saving needs it set because EMP_ID is not nullable.
     */
    public ACSCodeKey(int id, long key) {
        this.id = id;
        this.key = key;
    }

    public ACSCodeKey(int id, long key, ACSEmployee emp) {
        this.id = id;
        this.key = key;
        this.acsEmployee = emp;
    }

    public void setACSEmployee(ACSEmployee acsEmployee) {
        this.acsEmployee = acsEmployee;
    }

    public void setKey(long key) {
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public int getEmpId() {
        return acsEmployee != null ? acsEmployee.getID() : -1;
    }

    public long getKey() {
        return key;
    }

    public ACSEmployee getACSEmployee() {
        return this.acsEmployee;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ACSCodeKey that = (ACSCodeKey) o;
        // Equality covers id, key and employee ID, so setKey or setACSEmployee changes the hash.
        // Do not call them while the key sits in a HashSet such as ACSEmployee's key set.
        return id == that.id &&
                key == that.key &&
                getEmpId() == that.getEmpId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, key, getEmpId());
    }
}
