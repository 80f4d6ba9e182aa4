package net.garvolor.rpc.org;

import java.util.List;

import net.garvolor.model.Person;

/**
 * Stand-in for the Y9 organisation platform's remote interface net.garvolor.rpc.org.GroupManager
 * (reached through Motan), which cannot be had. Implemented by net.garvolor.stub.Y9OrgService.
 */
public interface GroupManager {

    /** The persons of a group. */
    List<Person> getPersons(String tenantID, String groupID);
}
