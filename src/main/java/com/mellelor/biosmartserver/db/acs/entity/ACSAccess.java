/*
 * Maps a binding table row that assigns one employee to one device. The device ID and the employee
 * together form the key, and the class serves as its own ID class. Equality and hashing use the
 * device ID and the employee ID, not the employee object.
 */
package com.mellelor.biosmartserver.db.acs.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Assigns employee to access point or points.
 */
@Entity
@Table(name = "DEVBINDINGS")
@IdClass(ACSAccess.class)
public class ACSAccess implements Serializable {
    @Id
    @Column(name = "DEV_ID")
    private int devID;
    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EMP_ID")
    private ACSEmployee acsEmployee;

    protected ACSAccess() {
    }

    public int getDevID() {
        return devID;
    }

    public ACSEmployee getAcsEmployee() {
        return acsEmployee;
    }

    public int getACSEmployeeID() {
        // -1 stands for "no employee set", so two bindings without an employee on the same device
        // compare equal.
        return acsEmployee != null ? acsEmployee.getID() : -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ACSAccess acsAccess = (ACSAccess) o;
        return devID == acsAccess.devID &&
                getACSEmployeeID() == acsAccess.getACSEmployeeID();
    }

    @Override
    public int hashCode() {
        return Objects.hash(devID, getACSEmployeeID());
    }
}
