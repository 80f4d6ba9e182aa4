package net.garvolor.rpc.org;

import java.util.List;

import net.garvolor.model.OrgUnit;
import net.garvolor.model.Role;

/**
 * Stand-in for the Y9 organisation platform's remote interface net.garvolor.rpc.org.RoleManager
 * (reached through Motan), which cannot be had. Implemented by net.garvolor.stub.Y9OrgService.
 */
public interface RoleManager {

    /** The child nodes of a role-tree node. */
    List<Role> getRoleByParentID(String parentID);

    /**
     * The members of a role of the given kind ("Person", "Department", "Group" or "Position") in
     * a tenant.
     */
    List<OrgUnit> getOrgUnitsByID(String tenantID, String roleID, String orgType);
}
