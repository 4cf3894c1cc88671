/*
 * Reads and writes employees straight through an EmployeeRepository; EmployeeCacheProvider loads
 * from it and saves and deletes through it. Code-key lookups turn the actual key into a range of
 * stored full-key values. Deletes remove an employee's key rows and access rows before the
 * employee rows. Saves and deletes notify listeners after the repository calls.
 */
package com.mellelor.biosmartserver.db.local.provider.file;

import com.mellelor.biosmartserver.db.local.entity.Employee;
import com.mellelor.biosmartserver.db.local.provider.EmployeeProvider;
import com.mellelor.biosmartserver.db.local.repository.EmployeeRepository;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmployeeFileProvider extends EmployeeProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    private final EmployeeRepository mRepository;

    public EmployeeFileProvider(final EmployeeRepository repository) {
        LOGGER.trace("created.");
        mRepository = repository;
    }

    @NotNull
    @Override
    public List<Employee> getAllStaff() {
        LOGGER.debug("getAllStaff() called.");
        final List<Employee> result = mRepository.findAll();
        LOGGER.trace("getAllStaff() staff count: " + result.size());
        return result;
    }

    @Nullable
    @Override
    public Employee getEmployeeById(final int id) {
        LOGGER.debug("getEmployeeById() called. empID=" + id);
        final Employee employee = mRepository.findById(id).orElse(null);
        if (employee == null) {
            LOGGER.trace("getEmployeeById() employee with id=" + id + " not found.");
        }
        return employee;
    }

    @NotNull
    @Override
    public List<Employee> getStaffByID(@NotNull final Set<Integer> staffIDs) {
        LOGGER.debug("getStaffByID() called. staff id set size:" + staffIDs.size());
        // IDs with no stored employee are simply absent from the result.
        final List<Employee> result = mRepository.findAllById(staffIDs);
        LOGGER.debug("getStaffByID() return staff count:" + result.size());
        return result;
    }

    @Nullable
    @Override
    public Integer getEmployeeIdByKey(final long key) {
        // The lookup below queries from key << 8 to (key + 1) << 8, which spans the stored
        // full-key values whose bits above the low eight equal key; e.g. key 3 gives 768 to 1024.
        // If several employees match, the first one returned wins.
        LOGGER.debug("getEmployeeIdByKey() called. key=" + key);
        // Looks up which employee owns a key of the given actual value, as the callers pass it.
        // Returns null when no employee has it.
        final Integer employeeId = mRepository.findEmpIdsByFullKeyRange(key << 8, (key + 1) << 8)
                .stream().findFirst().orElse(null);
        if (employeeId == null) {
            LOGGER.debug("getEmployeeIdByKey() not found employee by key=" + key);
        }
        return employeeId;
    }

    @NotNull
    @Override
    public List<Employee> saveStaff(@NotNull final List<Employee> staffList) {
        LOGGER.debug("saveStaff() called. staff count: " + staffList.size());
        if (staffList.isEmpty()) {
            LOGGER.trace("saveStaff() going to return since staff is empty.");
            return staffList;
        }
        // Callers and listeners get the repository's saved entities, and the cache then maps those
        // same entities.
        final List<Employee> result = mRepository.saveAll(staffList);
        LOGGER.trace("saveStaff() saved staff count: " + result.size());
        notifyInserted(result);
        return result;
    }

    @Override
    public void deleteStaff(@NotNull final Set<Integer> staffId) {
        LOGGER.debug("deleteStaff() called. staff id set: " + staffId.toString());
        if (staffId.isEmpty()) {
            LOGGER.trace("deleteStaff() going to return since no data.");
            return;
        }
        // Key rows go first, then access rows, then the employees themselves, so no key or access
        // row for these IDs outlives its employee.
        mRepository.deleteStaffKeysById(staffId);
        mRepository.deleteStaffAccessById(staffId);
        mRepository.deleteStaffById(staffId);
        // Listeners are notified with the requested IDs, only after all three deletes have run.
        notifyDeleted(staffId);
    }
}
