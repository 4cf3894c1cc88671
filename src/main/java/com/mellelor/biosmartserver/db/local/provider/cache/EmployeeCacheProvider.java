/*
 * Keeps all employees in memory, in front of an EmployeeFileProvider, and answers reads from two
 * maps: one finds employees by ID, the other finds an employee ID by actual code-key value. The
 * constructor loads every employee from the file provider before it returns. Saves go to the file
 * provider first, so the maps hold the saved entities it returns. Deletes update the maps at once
 * and then pass the file delete and the deletion notice to the CacheProvider's execute. Writers
 * lock mEmployeeMap and then mCodeKeyMap, in that order, and each reader locks only the map it
 * reads.
 */
package com.mellelor.biosmartserver.db.local.provider.cache;

import com.mellelor.biosmartserver.db.local.entity.Employee;
import com.mellelor.biosmartserver.db.local.provider.EmployeeProvider;
import com.mellelor.biosmartserver.db.local.provider.file.EmployeeFileProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmployeeCacheProvider extends EmployeeProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    private final EmployeeFileProvider mFileProvider;
    /**
     * Employees keyed by getID(); this map is also the monitor that guards it.
     */
    private final Map<Integer, Employee> mEmployeeMap;
    /**
     * Maps each code key's getActualKeyLong() to the ID of the employee who owns it; a key that
     * two employees share points to whichever was put last.
     */
    private final Map<Long, Integer> mCodeKeyMap;
    private final CacheProvider mCacheProvider;

    public EmployeeCacheProvider(final EmployeeFileProvider fileProvider) {
        LOGGER.trace("created.");
        mFileProvider = fileProvider;
        mEmployeeMap = new HashMap<>();
        mCodeKeyMap = new HashMap<>();

        // The anonymous CacheProvider's getDatabaseData reloads the maps from all staff in the
        // file provider.
        mCacheProvider = new CacheProvider() {
            @Override
            void getDatabaseData() {
                LOGGER.debug("getDatabaseData() called.");
                fillMappings(mFileProvider.getAllStaff());
            }
        };

        // Called here so the cache is filled before any read; an empty file store leaves both maps
        // empty.
        mCacheProvider.getDatabaseData();
    }

    @NotNull
    @Override
    public List<Employee> getAllStaff() {
        LOGGER.debug("getAllStaff() called.");
        final List<Employee> result;
        synchronized (mEmployeeMap) {
            // A copy of the values, so callers can change the list without touching the cache,
            // though the Employee objects themselves are shared.
            result = new ArrayList<>(mEmployeeMap.values());
            LOGGER.trace("getAllStaff() staff count: " + result.size());
        }
        return result;
    }

    @Nullable
    @Override
    public Employee getEmployeeById(final int id) {
        LOGGER.debug("getEmployeeById() called. empID=" + id);
        final Employee employee;
        synchronized (mEmployeeMap) {
            employee = mEmployeeMap.get(id);
            if (employee == null) {
                LOGGER.trace("getEmployeeById() employee with id=" + id + " not found.");
            }
        }
        return employee;
    }

    @NotNull
    @Override
    public List<Employee> getStaffByID(@NotNull final Set<Integer> staffIDs) {
        LOGGER.debug("getStaffByID() called. staff id set size:" + staffIDs.size());
        final List<Employee> result;
        synchronized (mEmployeeMap) {
            // IDs with no cached employee are dropped, so the result can be shorter than the set;
            // e.g. {1, 2, 9} with only 1 and 2 cached gives two employees.
            result = staffIDs.stream()
                    .map(mEmployeeMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            LOGGER.debug("getStaffByID() return staff count:" + result.size());
        }
        return result;
    }

    @Nullable
    @Override
    public Integer getEmployeeIdByKey(final long key) {
        LOGGER.debug("getEmployeeIdByKey() called. key=" + key);
        final Integer employeeId;
        synchronized (mCodeKeyMap) {
            employeeId = mCodeKeyMap.get(key);
            if (employeeId == null) {
                LOGGER.debug("getEmployeeIdByKey() not found employee by key=" + key);
            }
        }
        return employeeId;
    }

    @NotNull
    @Override
    public List<Employee> saveStaff(@NotNull final List<Employee> staffList) {
        LOGGER.debug("saveStaff() called. staff count: " + staffList.size());
        if (staffList.isEmpty()) {
            LOGGER.trace("saveStaff() going to return since no data.");
            return staffList;
        }
        // The list the file provider returns is used rather than the input, so the maps hold what
        // was actually stored.
        final List<Employee> savedList = mFileProvider.saveStaff(staffList);
        LOGGER.trace("saveStaff() saved staff count: " + savedList.size());
        fillMappings(savedList);
        // Notifies this provider's listeners; the file provider notifies its own listeners inside
        // its saveStaff.
        notifyInserted(savedList);
        return savedList;
    }

    @Override
    public void deleteStaff(@NotNull final Set<Integer> staffId) {
        LOGGER.debug("deleteStaff() called. staff id set: " + staffId.toString());
        if (staffId.isEmpty()) {
            LOGGER.trace("deleteStaff() going to return since no data.");
            return;
        }

        synchronized (mEmployeeMap) {
            synchronized (mCodeKeyMap) {
                // Rather than finding which keys belonged to the removed employees, the key map is
                // cleared and rebuilt from the employees that remain, under both locks so that no
                // reader sees it half-built.
                mCodeKeyMap.clear();
                staffId.forEach(mEmployeeMap::remove);
                mEmployeeMap.values().forEach(emp -> {
                    emp.getCodeKeys().forEach(key -> {
                        mCodeKeyMap.put(key.getActualKeyLong(), emp.getID());
                    });
                });
            }
        }

        LOGGER.debug("getDatabaseData() called.");
        // Runs only after the maps are updated, so reads already miss the deleted employees
        // whenever the file delete happens.
        mCacheProvider.execute(() -> {
            mFileProvider.deleteStaff(staffId);
            notifyDeleted(staffId);
        });
    }

    private void fillMappings(@NotNull final List<Employee> staffList) {
        LOGGER.debug("fillMappings() called. staff count: " + staffList.size());
        if (staffList.isEmpty()) {
            LOGGER.trace("fillMappings() going to return since no data.");
            return;
        }
        // Same lock order as deleteStaff; taking the locks in the other order in either place
        // could deadlock two writers.
        synchronized (mEmployeeMap) {
            synchronized (mCodeKeyMap) {
                staffList.forEach(emp -> {
                    // put replaces any cached employee with the same ID, and each of its code keys
                    // is pointed at this employee.
                    mEmployeeMap.put(emp.getID(), emp);
                    emp.getCodeKeys().forEach(key -> {
                        mCodeKeyMap.put(key.getActualKeyLong(), emp.getID());
                    });
                });
            }
        }
    }
}
