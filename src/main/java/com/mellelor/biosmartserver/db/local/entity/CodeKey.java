package com.mellelor.biosmartserver.db.local.entity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "CODEKEYS")
public class CodeKey {
    @Id @Column(name = "ID", updatable = false, nullable = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @Column(name = "ACS_ID", nullable = false)
    private int acsId;

    @Column(name = "KEY", nullable = false)
    private long key;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EMP_ID")
    private Employee employee;

    protected CodeKey() {}

    /**
     * The ID is left for the database identity column to generate.
     */
    public CodeKey(int acsId, long key, Employee emp) {
        this.acsId = acsId;
        this.key = key;
        this.employee = emp;
    }

    /**
     * Builds a key with a known ID and no employee attached.
     */
    public CodeKey(int id, int acsId, long key) {
        this.id = id;
        this.acsId = acsId;
        this.key = key;
    }

    /**
     * Sets the transferred key
     * @param key New transferred key
     */
    public void setKey(long key) {
        this.key = key;
    }

    /**
     * Returns key's local ID in the database
     * @return Key's local ID in the database
     */
    public int getId() {
        return id;
    }

    /**
     * Returns keys unique identifier in the AP
     * @return Keys unique identifier in the AP
     */
    public int getACSId() {
        return acsId;
    }

    /**
     * Returns the full key in the protocol's format to send to the device
     * @return The full key in the protocol's format to send to the device
     */
    public long getFullKeyLong() {
        return key;
    }

    /**
     * Returns actual key value (full key without its lowest byte)
     * @return Actual key value
     */
    public long getActualKeyLong() { return key >>> 8; }

    /**
     * Returns actual key value (full key without its lowest byte)
     * @return Actual key value
     */
    public int getActualKeyInt() { return (int) getActualKeyLong(); }

    /**
     * Returns the employee, to whom this key is assigned or <code>null</code>
     * @return The employee, to whom this key is assigned or <code>null</code>
     */
    public Employee getEmployee() { return employee; }

    /**
     * -1 stands for no employee, so equals and hashCode stay safe with a null employee.
     */
    public int getEmployeeID() { return employee != null? employee.getID() : -1; }

    @Override
    public String toString() {
        return "CodeKey{" +
                "id=" + id +
                ", acsId=" + acsId +
                ", key=" + key +
                ", employeeID=" + getEmployeeID() +
                '}';
    }

    /**
     * The generated id is part of equality, so an unsaved key (id 0) never equals the same key
     * once saved.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CodeKey codeKey = (CodeKey) o;
        return id == codeKey.id &&
                acsId == codeKey.acsId &&
                key == codeKey.key &&
                getEmployeeID() == codeKey.getEmployeeID();
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, acsId, key, getEmployeeID());
    }
}
