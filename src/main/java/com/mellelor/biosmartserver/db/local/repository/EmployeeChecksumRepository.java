/*
 * Plain Spring Data CRUD access to EmployeeChecksum entities keyed by integer id, with no custom
 * queries.
 */
package com.mellelor.biosmartserver.db.local.repository;

import com.mellelor.biosmartserver.db.local.entity.EmployeeChecksum;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EmployeeChecksumRepository extends JpaRepository<EmployeeChecksum, Integer> {
}
