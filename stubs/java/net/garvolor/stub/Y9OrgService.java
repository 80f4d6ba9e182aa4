package net.garvolor.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.garvolor.model.OrgUnit;
import net.garvolor.model.Person;
import net.garvolor.model.Role;
import net.garvolor.rpc.ac.SystemEntityManager;
import net.garvolor.rpc.org.DepartmentManager;
import net.garvolor.rpc.org.GroupManager;
import net.garvolor.rpc.org.PositionManager;
import net.garvolor.rpc.org.RoleManager;

import org.springframework.core.io.Resource;

/**
 * Stand-in for the Y9 organisation platform's services behind the remote interfaces RoleManager,
 * DepartmentManager, GroupManager, PositionManager and SystemEntityManager, which cannot be had.
 * It answers from a JSON data file (the setting y9.org.dataFile; the sample is
 * stubs/resources/y9/org-data.json):
 * <pre>
 * { "systems":     { "systemName": "rootRoleId" },
 *   "roles":       [ { "id", "name", "description", "dn", "type", "parentID",
 *                      "members": { "Person": [ids], "Department": [..], "Group": [..], "Position": [..] } } ],
 *   "persons":     [ { "id", "tenantID", "loginName", "departmentID", "disabled" } ],
 *   "departments": [ { "id", "tenantID", "parentID" } ],
 *   "groups":      [ { "id", "tenantID", "persons": [ids] } ],
 *   "positions":   [ { "id", "tenantID", "persons": [ids] } ] }
 * </pre>
 * WEB-INF/garvolor-context.xml exports the nested implementations with Motan; Role4EformService
 * reaches them through its @MotanReferer fields.
 */
public class Y9OrgService {

    private final JsonNode data;

    public Y9OrgService(Resource dataFile) throws IOException {
        try (InputStream in = dataFile.getInputStream()) {
            data = new ObjectMapper().readTree(in);
        }
    }

    /** The person with the given login name, as the platform's sign-in finds it; null when none. */
    public Person getPersonByLoginName(String loginName) {
        for (JsonNode p : data.path("persons")) {
            if (p.path("loginName").asText().equals(loginName)) {
                return new Person(p.path("id").asText(), p.path("tenantID").asText());
            }
        }
        return null;
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    private Role toRole(JsonNode r) {
        return new Role(text(r, "id"), text(r, "name"), text(r, "description"), text(r, "dn"),
                text(r, "type"), text(r, "parentID"));
    }

    private JsonNode find(String section, String id) {
        for (JsonNode n : data.path(section)) {
            if (n.path("id").asText().equals(id)) {
                return n;
            }
        }
        return null;
    }

    private boolean inTenant(JsonNode n, String tenantID) {
        return n != null && Objects.equals(text(n, "tenantID"), tenantID);
    }

    private Role getRootRole(String systemName) {
        JsonNode rootId = data.path("systems").get(systemName == null ? "" : systemName);
        JsonNode r = rootId == null ? null : find("roles", rootId.asText());
        return r == null ? null : toRole(r);
    }

    private List<Role> getRoleByParentID(String parentID) {
        List<Role> list = new ArrayList<>();
        for (JsonNode r : data.path("roles")) {
            if (Objects.equals(text(r, "parentID"), parentID)) {
                list.add(toRole(r));
            }
        }
        return list;
    }

    private List<OrgUnit> getOrgUnitsByID(String tenantID, String roleID, String orgType) {
        List<OrgUnit> list = new ArrayList<>();
        JsonNode role = find("roles", roleID);
        if (role == null) {
            return list;
        }
        String source = "Person".equals(orgType) ? "persons" : "Department".equals(orgType) ? "departments"
                : "Group".equals(orgType) ? "groups" : "Position".equals(orgType) ? "positions" : null;
        for (JsonNode id : role.path("members").path(orgType == null ? "" : orgType)) {
            JsonNode unit = source == null ? null : find(source, id.asText());
            if (inTenant(unit, tenantID)) {
                list.add("persons".equals(source) ? new Person(id.asText(), tenantID) : new OrgUnit(id.asText()));
            }
        }
        return list;
    }

    private List<Person> getAllPersonsByDisabled(String tenantID, String deptID, boolean disabled) {
        // The department and every department below it.
        Set<String> depts = new HashSet<>();
        if (inTenant(find("departments", deptID), tenantID)) {
            depts.add(deptID);
        }
        for (boolean grown = true; grown;) {
            grown = false;
            for (JsonNode d : data.path("departments")) {
                if (depts.contains(text(d, "parentID")) && inTenant(d, tenantID) && depts.add(d.path("id").asText())) {
                    grown = true;
                }
            }
        }
        List<Person> list = new ArrayList<>();
        for (JsonNode p : data.path("persons")) {
            if (depts.contains(text(p, "departmentID")) && inTenant(p, tenantID)
                    && p.path("disabled").asBoolean(false) == disabled) {
                list.add(new Person(p.path("id").asText(), tenantID));
            }
        }
        return list;
    }

    private List<Person> getPersons(String section, String tenantID, String id) {
        List<Person> persons = new ArrayList<>();
        JsonNode unit = find(section, id);
        if (inTenant(unit, tenantID)) {
            for (JsonNode pid : unit.path("persons")) {
                if (inTenant(find("persons", pid.asText()), tenantID)) {
                    persons.add(new Person(pid.asText(), tenantID));
                }
            }
        }
        return persons;
    }

    /** RoleManager of the stand-in service. */
    public static class RoleManagerImpl implements RoleManager {
        private final Y9OrgService org;

        public RoleManagerImpl(Y9OrgService org) {
            this.org = org;
        }

        @Override
        public List<Role> getRoleByParentID(String parentID) {
            return org.getRoleByParentID(parentID);
        }

        @Override
        public List<OrgUnit> getOrgUnitsByID(String tenantID, String roleID, String orgType) {
            return org.getOrgUnitsByID(tenantID, roleID, orgType);
        }
    }

    /** SystemEntityManager of the stand-in service. */
    public static class SystemEntityManagerImpl implements SystemEntityManager {
        private final Y9OrgService org;

        public SystemEntityManagerImpl(Y9OrgService org) {
            this.org = org;
        }

        @Override
        public Role getRootRole(String systemName) {
            return org.getRootRole(systemName);
        }
    }

    /** DepartmentManager of the stand-in service. */
    public static class DepartmentManagerImpl implements DepartmentManager {
        private final Y9OrgService org;

        public DepartmentManagerImpl(Y9OrgService org) {
            this.org = org;
        }

        @Override
        public List<Person> getAllPersonsByDisabled(String tenantID, String deptID, boolean disabled) {
            return org.getAllPersonsByDisabled(tenantID, deptID, disabled);
        }
    }

    /** GroupManager of the stand-in service. */
    public static class GroupManagerImpl implements GroupManager {
        private final Y9OrgService org;

        public GroupManagerImpl(Y9OrgService org) {
            this.org = org;
        }

        @Override
        public List<Person> getPersons(String tenantID, String groupID) {
            return org.getPersons("groups", tenantID, groupID);
        }
    }

    /** PositionManager of the stand-in service. */
    public static class PositionManagerImpl implements PositionManager {
        private final Y9OrgService org;

        public PositionManagerImpl(Y9OrgService org) {
            this.org = org;
        }

        @Override
        public List<Person> getPersons(String tenantID, String positionID) {
            return org.getPersons("positions", tenantID, positionID);
        }
    }
}
