package net.garvolor.rpc.org;

import java.util.List;

import net.garvolor.model.Person;

/**
 * Stand-in for the Y9 organisation platform's remote interface
 * net.garvolor.rpc.org.PositionManager (reached through Motan), which cannot be had. Implemented
 * by net.garvolor.stub.Y9OrgService.
 */
public interface PositionManager {

    /** The persons holding a position. */
    List<Person> getPersons(String tenantID, String positionID);
}
