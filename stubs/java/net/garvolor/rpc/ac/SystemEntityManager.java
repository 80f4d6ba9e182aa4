package net.garvolor.rpc.ac;

import net.garvolor.model.Role;

/**
 * Stand-in for the Y9 platform's remote interface net.garvolor.rpc.ac.SystemEntityManager
 * (reached through Motan), which cannot be had. Implemented by net.garvolor.stub.Y9OrgService.
 */
public interface SystemEntityManager {

    /** The root node of the role tree of the system with the given name, or null. */
    Role getRootRole(String systemName);
}
