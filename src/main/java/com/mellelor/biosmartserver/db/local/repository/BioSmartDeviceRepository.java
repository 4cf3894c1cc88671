/*
 * Spring Data repository of BioSmartDevice entities with integer ids, adding a lookup by network
 * endpoint and a bulk delete by id.
 */
package com.mellelor.biosmartserver.db.local.repository;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface BioSmartDeviceRepository extends JpaRepository<BioSmartDevice, Integer> {

    /**
     * Null when no device has this exact address and port.
     */
    @Nullable
    @Query("SELECT d FROM BioSmartDevice d WHERE d.address = :address AND d.port = :port")
    BioSmartDevice findByAddressAndPort(String address, int port);

    /**
     * JPA cascades and entity callbacks do not run for this bulk delete, which uses
     * localDBTransactionManager.
     */
    @Modifying
    @Transactional(value = "localDBTransactionManager")
    @Query("DELETE FROM BioSmartDevice d WHERE d.id in :devicesId")
    void deleteDevicesById(@NotNull Set<Integer> devicesId);
}
