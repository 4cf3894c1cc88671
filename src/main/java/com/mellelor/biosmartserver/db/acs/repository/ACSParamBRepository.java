package com.mellelor.biosmartserver.db.acs.repository;

import com.mellelor.biosmartserver.db.acs.entity.CommonParamB;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Access to ACS common parameters with string values.
 *
 */
@Repository
public interface ACSParamBRepository extends JpaRepository<CommonParamB, String> {
}
