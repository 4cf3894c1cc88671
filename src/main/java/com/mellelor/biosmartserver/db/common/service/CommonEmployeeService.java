/*
 * Turns ACS employees into local Employee entities and saves or deletes them through
 * EmployeeProvider. Each employee's keys and access rows are built as children that point back to
 * it.
 */
package com.mellelor.biosmartserver.db.common.service;

import com.mellelor.biosmartserver.db.acs.entity.ACSEmployee;
import com.mellelor.biosmartserver.db.local.entity.Access;
import com.mellelor.biosmartserver.db.local.entity.CodeKey;
import com.mellelor.biosmartserver.db.local.entity.Employee;
import com.mellelor.biosmartserver.db.local.provider.EmployeeProvider;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stores ACS employees in the local DB with their keys and access points.
 */
@Service
public class CommonEmployeeService {
    private static final Logger LOGGER = LogManager.getLogger();

    private final EmployeeProvider mEmployeeProvider;

    @Autowired
    public CommonEmployeeService(final EmployeeProvider employeeProvider) {
        LOGGER.trace("service created.");
        mEmployeeProvider = employeeProvider;
    }

    /**
     * Each employee keeps its ACS id, name and checksum; each ACS key becomes a CodeKey with the ACS
     * key id, and each DEVBINDINGS row an Access to that access point.
     */
    public void convertAndSave(@NotNull List<ACSEmployee> acsStaff) {
        LOGGER.debug("convertAndSave() called. ACS staff count: " + acsStaff.size());
        List<Employee> staff = acsStaff.stream().map(acsEmployee -> {
            // The employee is created before its keys and access rows because each child is
            // constructed with a reference to it.
            Employee employee = new Employee(acsEmployee.getID(), acsEmployee.getName());
            employee.setChecksum(acsEmployee.getChecksum());
            // Keys are collected into a set, so two keys equal by CodeKey's equals collapse into
            // one.
            employee.setCodeKeys(acsEmployee.getCodeKeys().stream()
                    .map(key -> new CodeKey(key.getId(), key.getKey(), employee))
                    .collect(Collectors.toSet()));
            // Access rows are collected into a set as well, so duplicates by Access's equals are
            // kept once.
            employee.setAccessList(acsEmployee.getAcsAccessList().stream()
                    .map(access -> new Access(access.getDevID(), employee))
                    .collect(Collectors.toSet()));
            return employee;
        }).collect(Collectors.toList());
        // The whole converted list is saved in one provider call, after every employee is built.
        mEmployeeProvider.saveStaff(staff);
    }

    public void delete(@NotNull Set<Integer> staffId) {
        LOGGER.debug("delete() called. staff id set: " + staffId);
        // The id set is forwarded unchanged, empty or not.
        mEmployeeProvider.deleteStaff(staffId);
    }
}
