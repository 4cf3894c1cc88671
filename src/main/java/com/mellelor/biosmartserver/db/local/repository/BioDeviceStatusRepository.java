/*
 * Reads, counts and bulk-deletes BioDeviceStatus rows, which are keyed by the composite
 * BioDeviceStatusId. Each JPQL query filters by device id, employee id or both, and Spring Data
 * builds the implementation at runtime.
 */
package com.mellelor.biosmartserver.db.local.repository;

import com.mellelor.biosmartserver.db.local.entity.BioDeviceStatus;
import com.mellelor.biosmartserver.db.local.pk.BioDeviceStatusId;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface BioDeviceStatusRepository extends JpaRepository<BioDeviceStatus, BioDeviceStatusId> {

    @Query("SELECT s FROM BioDeviceStatus s WHERE s.deviceID = :devID")
    List<BioDeviceStatus> findByDevice(int devID);

    @Query("SELECT s FROM BioDeviceStatus s WHERE s.empID = :empID")
    List<BioDeviceStatus> findByEmp(int empID);

    @Query("SELECT s FROM BioDeviceStatus s WHERE s.deviceID = :devID AND s.empID = :empID")
    BioDeviceStatus getByDeviceAndEmp(int devID, int empID);

    @Query("SELECT s FROM BioDeviceStatus s WHERE s.deviceID = :devID AND s.empID in :empIDs")
    List<BioDeviceStatus> getByStaffOnDevice(int devID, @NotNull Set<Integer> empIDs);

    /**
     * Counts the rows with a non-null empID for the device, so it returns 0 for a device with no
     * status rows.
     */
    @Query("SELECT count(s.empID) FROM BioDeviceStatus s WHERE s.deviceID = :devID")
    long countForDevice(int devID);

    /**
     * Bulk delete run in the localDBTransactionManager transaction. It bypasses the persistence
     * context, so BioDeviceStatus objects already loaded can be stale afterwards.
     */
    @Modifying
    @Transactional(value = "localDBTransactionManager")
    @Query("DELETE FROM BioDeviceStatus s WHERE s.deviceID in :devicesId")
    void deleteDevicesStatusById(@NotNull Set<Integer> devicesId);
}
