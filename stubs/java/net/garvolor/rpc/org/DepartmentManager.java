package net.garvolor.rpc.org;

import java.util.List;

import net.garvolor.model.Person;

/**
 * Stand-in for the Y9 organisation platform's remote interface
 * net.garvolor.rpc.org.DepartmentManager (reached through Motan), which cannot be had.
 * Implemented by net.garvolor.stub.Y9OrgService.
 */
public interface DepartmentManager {

    /** The persons of a department and of all departments below it whose disabled flag is the given one. */
    List<Person> getAllPersonsByDisabled(String tenantID, String deptID, boolean disabled);
}
