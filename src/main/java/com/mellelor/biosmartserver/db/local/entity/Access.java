/*
 * Maps one STAFF_ACCESS row, which links an AP ID to an employee; the two together form the
 * composite key.
 */
package com.mellelor.biosmartserver.db.local.entity;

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

@Entity
@Table(name = "STAFF_ACCESS")
@IdClass(Access.class)
public class Access implements Serializable {

    @Id @Column(name = "AP_ID")
    private int apID;

    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EMP_ID")
    private Employee employee;

    protected Access() { }
    public Access(int apID, Employee employee) {
        this.apID = apID;
        this.employee = employee;
    }

    public int getApID() {
        return apID;
    }

    public int getEmployeeID() {
        // Yields -1 when no employee is set, so equals and hashCode still work on a half-built
        // row.
        return employee != null ? employee.getID() : -1;
    }

    public Employee getEmployee() {
        return employee;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Access access = (Access) o;
        // Compares the employee by ID only, so two rows that hold different Employee objects with
        // the same ID are equal.
        return apID == access.apID &&
                getEmployeeID() == access.getEmployeeID();
    }

    @Override
    public int hashCode() {
        return Objects.hash(apID, getEmployeeID());
    }
}
