/*
 * Computes a CRC32 checksum per available ACS employee in one native MySQL query.
 * ACSEmployeeChecksumService compares these values with locally stored ones to find employees
 * whose data changed.
 */
package com.mellelor.biosmartserver.db.acs.repository;

import com.mellelor.biosmartserver.db.acs.entity.ACSEmployeeChecksum;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ACSEmployeeChecksumRepository extends JpaRepository<ACSEmployeeChecksum, Integer> {
    /**
     * The checksum covers the employee's name, hex code key, valid personal keys, device binding
     * ids and template ids. Any change in these gives a new CRC. CONCAT_WS skips NULL arguments,
     * so an employee with no keys, bindings or templates still gets a checksum. The WHERE filter
     * repeats ACSEmployeeRepository.EMP_AVAILABLE_CLAUSE, so both queries select the same
     * employees.
     */
    String checkSumQuery = "SELECT " +
            "  p.`ID`, " +
            "  CRC32( " +
            "   CONCAT_WS( " +
            "     '', " +
            "      p.`NAME`, " +
            "      HEX(p.`CODEKEY`), " +
            "      ( " +
            "       SELECT GROUP_CONCAT(HEX(pk.`CODEKEY`)) " +
            "        FROM `PERSONAL_KEYS` pk " +
            "        WHERE " +
            "           pk.`EMP_ID`=p.`ID` AND " +
            "           pk.`CODEKEY` IS NOT NULL AND HEX(pk.`CODEKEY`) NOT REGEXP '[0]{14}$'" +
            "      ), " +
            "      (SELECT GROUP_CONCAT(dvb.`DEV_ID`) FROM `DEVBINDINGS` dvb WHERE dvb.`EMP_ID`=p.`ID`), " +
            "      (SELECT GROUP_CONCAT(tmpl.`ID`) FROM `BIO_TEMPLATES` tmpl WHERE tmpl.`EMP_ID`=p.`ID`))" +
            "   ) AS CHECKSUM FROM `PERSONAL` p WHERE " +
            "  p.`NAME` IS NOT NULL AND " +
            "  p.`TYPE`='EMP' AND " +
            "  p.`STATUS`='AVAILABLE' AND " +
            "  p.`CODEKEY` IS NOT NULL AND " +
            "  HEX(p.`CODEKEY`) NOT REGEXP '[0]{14}$';";

    /**
     * @return a list of all AVAILABLE employees with checksum.
     */
    @Override
    @SuppressWarnings("SpringDataQueryMethodInspection")
    @Query(value = checkSumQuery, nativeQuery = true)
    @NotNull
    List<ACSEmployeeChecksum> findAll();
}
