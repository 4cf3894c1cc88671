package com.mellelor.biosmartserver.db.local.repository;

import com.mellelor.biosmartserver.db.local.entity.Employee;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface EmployeeRepository extends JpaRepository<Employee, Integer> {

    /**
     * Native SQL against the CODEKEYS table; returns null when no row has this key, so the result
     * is a boxed Integer.
     */
    @Query(value = "SELECT EMP_ID FROM CODEKEYS WHERE KEY = :key", nativeQuery = true)
    Integer findEmpIdByKey(long key);

    /**
     * Ids of the employees with a key in the given range of full keys. The keys of one actual key
     * (a full key without its lowest byte, the Wiegand bit count) span actual << 8 to
     * (actual + 1) << 8.
     */
    @Query("SELECT k.employee.id FROM CodeKey k WHERE k.key >= :fullKeyFrom AND k.key < :fullKeyTo")
    List<Integer> findEmpIdsByFullKeyRange(long fullKeyFrom, long fullKeyTo);

    /**
     * Bulk delete that leaves loaded Employee entities stale and runs no cascades.
     */
    @Modifying
    @Transactional(value = "localDBTransactionManager")
    @Query("DELETE FROM Employee e WHERE e.id in :staffId")
    void deleteStaffById(@NotNull Set<Integer> staffId);

    /**
     * Bulk deletes of the keys and the accesses of the given staff, which deleteStaffById needs
     * gone first: a bulk delete does not cascade.
     */
    @Modifying
    @Transactional(value = "localDBTransactionManager")
    @Query("DELETE FROM CodeKey k WHERE k.employee.id in :staffId")
    void deleteStaffKeysById(@NotNull Set<Integer> staffId);

    @Modifying
    @Transactional(value = "localDBTransactionManager")
    @Query("DELETE FROM Access a WHERE a.employee.id in :staffId")
    void deleteStaffAccessById(@NotNull Set<Integer> staffId);
}
