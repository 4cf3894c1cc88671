/*
 * Queries BioTemplate rows by BioDeviceType and by owning user id, in three forms: whole entities,
 * id lists or counts. It also bulk-deletes templates by id.
 */
package com.mellelor.biosmartserver.db.local.repository;

import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.protocol.BioDeviceType;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface BioTemplateRepository extends JpaRepository<BioTemplate, Integer> {

    @Query("SELECT t FROM BioTemplate t WHERE t.type = :type")
    List<BioTemplate> findAllByType(BioDeviceType type);

    @Query("SELECT t.id FROM BioTemplate t")
    List<Integer> getAllTemplatesId();

    /**
     * Overload of the unfiltered id list, limited to templates whose userId is in staffIds. Only
     * ids come back, so no template data is loaded.
     */
    @Query("SELECT t.id FROM BioTemplate t WHERE t.userId in :staffIds")
    List<Integer> getAllTemplatesId(@NotNull Set<Integer> staffIds);

    @Query("SELECT t.id FROM BioTemplate t WHERE t.type = :type")
    List<Integer> getAllTemplatesIdByType(BioDeviceType type);

    @Query("SELECT t FROM BioTemplate t WHERE t.userId = :empId")
    List<BioTemplate> findEmployeeTemplates(int empId);

    @Query("SELECT t FROM BioTemplate t WHERE t.userId = :empId AND t.type = :type")
    List<BioTemplate> findEmployeeTemplatesByType(int empId, BioDeviceType type);

    /**
     * COUNT returns 0, not null, for an employee with no templates.
     */
    @Query("SELECT COUNT(t.id) FROM BioTemplate t WHERE t.userId = :empId")
    long getTemplatesCount(int empId);

    /**
     * Same count restricted to one device type, so it equals the size of
     * findEmployeeTemplatesByType for the same arguments.
     */
    @Query("SELECT COUNT(t.id) FROM BioTemplate t WHERE t.userId = :empId AND t.type = :type")
    long getTemplatesCountByType(int empId, BioDeviceType type);

    /**
     * Bulk delete through localDBTransactionManager. Templates already loaded in the persistence
     * context are not updated by it.
     */
    @Modifying
    @Transactional(value = "localDBTransactionManager")
    @Query("DELETE FROM BioTemplate t WHERE t.id in :templatesId")
    void deleteTemplatesById(@NotNull Set<Integer> templatesId);
}
