/*
 * Loads available ACS employees from the PERSONAL table through native queries that share one
 * filter clause.
 */
package com.mellelor.biosmartserver.db.acs.repository;

import com.mellelor.biosmartserver.db.acs.entity.ACSEmployee;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Access to AVAILABLE employees inside the ACS employee base.
 *
 */
@Repository
public interface ACSEmployeeRepository extends JpaRepository<ACSEmployee, Integer> {
    /**
     * An employee counts as available only with type EMP, status AVAILABLE, and a non-null code
     * key whose hex form does not end in fourteen zeros. The checksum query repeats this filter,
     * so a change here must be mirrored there.
     */
    String EMP_AVAILABLE_CLAUSE = "p.TYPE='EMP' AND p.STATUS='AVAILABLE' AND p.CODEKEY IS NOT NULL AND HEX(p.CODEKEY) NOT REGEXP '[0]{14}$'";

    /**
     * @return a list of all AVAILABLE employees from the ACS DB.
     */
    @Override
    @SuppressWarnings("SpringDataQueryMethodInspection")
    @Query(value = "SELECT p.ID, p.NAME, p.CODEKEY AS CODEKEY FROM PERSONAL p WHERE " + EMP_AVAILABLE_CLAUSE, nativeQuery = true)
    @NotNull
    List<ACSEmployee> findAll();

    /**
     * Uses the same clause, so the count matches the size of findAll.
     */
    @Query(value = "SELECT count(p.id) FROM PERSONAL p WHERE " + EMP_AVAILABLE_CLAUSE, nativeQuery = true)
    long count();
}
