package com.mellelor.biosmartserver.db.local.entity;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.jetbrains.annotations.NotNull;

/**
 * Entity of employee in database
 *
 */
@Entity
@Table(name = "STAFF")
public class Employee {
    /** Unique identifier */
    @Id @Column(name = "ID", updatable = false, nullable = false)
    private int id;

    /** Employee name */
    @Column(name = "NAME", nullable = false, length = 200)
    private String name;

    /** Staff data checksum */
    @Column(name = "CHECKSUM")
    private long checksum;

    /** Employee keys */
    @OneToMany(mappedBy = "employee", fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL)
    private Set<CodeKey> codeKeys;

    /** Employee access list [AP ID] */
    @OneToMany(mappedBy = "employee", fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL)
    private Set<Access> accessList;

    protected Employee() { }

    /**
     * Both collections stay null until set or first read through a getter.
     */
    public Employee(int id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Set the accesses of this employee
     * @param accessList access set
     */
    public void setAccessList(Set<Access> accessList) {
        this.accessList = accessList;
    }

    /**
     * Set codeKeys which connected with current employee
     * @param codeKeys codeKeys set
     */
    public void setCodeKeys(Set<CodeKey> codeKeys) {
        this.codeKeys = codeKeys;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns user's local ID in the database
     * @return User's local ID in the database
     */
    public int getID() {
        return id;
    }

    public long getChecksum() {
        return checksum;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Return employee codeKeys
     * @return Users codekeys
     */
    @NotNull
    public Set<CodeKey> getCodeKeys() {
        // The set is created lazily and the live set is returned, so changes made through it are
        // persisted with the employee.
        if (this.codeKeys == null) this.codeKeys = new HashSet<>();
        return this.codeKeys;
    }

    /**
     * Return employee access list
     * @return Users access list
     */
    @NotNull
    public Set<Access> getAccessList() {
        if (this.accessList == null) this.accessList = new HashSet<>();
        return this.accessList;
    }

    /**
     * Equality compares the whole aggregate including keys and accesses, so these objects change
     * hash once their collections are mutated.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Employee employee = (Employee) o;
        return id == employee.id &&
                checksum == employee.checksum &&
                name.equals(employee.name) &&
                Objects.equals(codeKeys, employee.codeKeys) &&
                Objects.equals(accessList, employee.accessList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, checksum, codeKeys, accessList);
    }
}
