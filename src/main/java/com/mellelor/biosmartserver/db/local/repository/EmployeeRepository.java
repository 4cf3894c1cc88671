package com.mellelor.biosmartserver.db.local.repository;

import com.mellelor.biosmartserver.db.local.entity.Employee;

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
     * Bulk delete that leaves loaded Employee entities stale and runs no cascades.
     */
    @Modifying
    @Transactional(value = "localDBTransactionManager")
    @Query("DELETE FROM Employee e WHERE e.id in :staffId")
    void deleteStaffById(@NotNull Set<Integer> staffId);
}
