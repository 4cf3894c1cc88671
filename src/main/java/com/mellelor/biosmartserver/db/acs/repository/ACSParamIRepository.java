package com.mellelor.biosmartserver.db.acs.repository;

import com.mellelor.biosmartserver.db.acs.entity.CommonParamI;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Access to ACS common parameters with integer values.
 *
 */
@Repository
public interface ACSParamIRepository extends JpaRepository<CommonParamI, String> {
}
