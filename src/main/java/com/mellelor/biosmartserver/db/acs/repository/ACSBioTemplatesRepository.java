/*
 * Queries ACS biometric templates, either per employee or in total. Every query applies the same
 * WHERE_TYPES filter, so ids, entities and counts all cover the same two template types.
 */
package com.mellelor.biosmartserver.db.acs.repository;

import com.mellelor.biosmartserver.db.acs.entity.ACSBioTemplate;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ACSBioTemplatesRepository extends JpaRepository<ACSBioTemplate, Integer> {
    /**
     * Kept in parentheses wherever it is joined with an employee condition. Without them, AND
     * would bind only to the first type, and the second type would match for every employee.
     */
    String WHERE_TYPES = "b.type = 'BS_FP' OR b.type = 'BS_PV'";

    @Query("SELECT b.id FROM ACSBioTemplate b WHERE b.userId = :empID AND (" + WHERE_TYPES + ")")
    List<Integer> getAllIDByEmp(int empID);

    @Query("SELECT b FROM ACSBioTemplate b WHERE b.userId = :empID AND (" + WHERE_TYPES + ")")
    List<ACSBioTemplate> findAllByEmp(int empID);

    @Query("SELECT b.id FROM ACSBioTemplate b WHERE " + WHERE_TYPES)
    List<Integer> findAllID();

    /**
     * Used by ACSBioTemplatesService to get the current template ids of a set of changed
     * employees. Its caller returns early on an empty set, so this query never receives one from
     * there.
     */
    @Query("SELECT b.id FROM ACSBioTemplate b WHERE b.userId in :empIds AND (" + WHERE_TYPES + ")")
    List<Integer> findAllID(Set<Integer> empIds);

    @Override
    @Query("SELECT b FROM ACSBioTemplate b WHERE " + WHERE_TYPES)
    @NotNull
    List<ACSBioTemplate> findAll();

    /**
     * Overrides the inherited count so that it counts only the filtered template types, matching
     * findAll and findAllID.
     */
    @Query("SELECT count(b.id) FROM ACSBioTemplate b WHERE " + WHERE_TYPES)
    long count();
}
