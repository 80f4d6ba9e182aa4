/*
 * Service that builds role-tree JSON and checks role membership, using remote organization
 * managers reached through Motan. rolelist starts from the root role of the configured system,
 * roleTree starts from a given node, and both emit the same node fields. JudgeAuthority resolves
 * the session user and tests each listed role against that user directly and through department,
 * group and position members.
 */
package net.garvolor.service;

import com.weibo.api.motan.config.springsupport.annotation.MotanReferer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.garvolor.model.OrgUnit;
import net.garvolor.model.Person;
import net.garvolor.model.Role;
import net.garvolor.rpc.ac.SystemEntityManager;
import net.garvolor.rpc.org.DepartmentManager;
import net.garvolor.rpc.org.GroupManager;
import net.garvolor.rpc.org.PositionManager;
import net.garvolor.rpc.org.RoleManager;
import net.garvolor.y9.Y9Context;
import net.garvolor.y9.json.Y9JacksonUtil;

import org.springframework.stereotype.Service;
import org.springframework.ui.Model;

@Service("role4EformService")
public class Role4EformService{

    /**
     * Each manager below is a remote reference filled in by Motan from the shared basic referer
     * config.
     */
    @MotanReferer(basicReferer = "y9MotanBasicRefererConfig")
    DepartmentManager departmentManager;

    @MotanReferer(basicReferer = "y9MotanBasicRefererConfig")
    RoleManager roleManager;

    @MotanReferer(basicReferer = "y9MotanBasicRefererConfig")
    SystemEntityManager systemEntityManager;

    @MotanReferer(basicReferer = "y9MotanBasicRefererConfig")
    GroupManager groupManager;

    @MotanReferer(basicReferer = "y9MotanBasicRefererConfig")
    PositionManager positionManager;

    /**
     * Lists the direct children of the root role for the system named by property
     * y9.app.itemAdmin.systemName, and gives an empty JSON array when no root role is found.
     */
    public String rolelist() {
        List<Map<String, Object>> jsonArray = new ArrayList<>();
        Role role = systemEntityManager.getRootRole(Y9Context.getProperty("y9.app.itemAdmin.systemName"));
        if (role != null) {
            List<Role> roleNodeList = roleManager.getRoleByParentID(role.getId());
            for (Role roleNode : roleNodeList) {
                Map<String, Object> jsonObject = new HashMap<>();
                jsonObject.put("id", roleNode.getId());
                // 返回名称时重新命名
                if (roleNode.getDescription() != null && !roleNode.getDescription().trim().equals("")) {
                    if (roleNode.getDescription().equals(roleNode.getName())) {
                        jsonObject.put("name", roleNode.getName());
                    } else {
                        jsonObject.put("name", roleNode.getDescription() + "(" + roleNode.getName() + ")");
                    }

                } else {
                    jsonObject.put("name", roleNode.getName());
                }
                jsonObject.put("dn", roleNode.getDn());
                jsonObject.put("type", roleNode.getType());
                jsonObject.put("parentID", roleNode.getParentID());
                // Type "role" nodes are always leaves, while any other node costs one more remote
                // call to see whether it has children.
                if ("role".equals(roleNode.getType())) {
                    jsonObject.put("isParent", false);
                } else {
                    jsonObject.put("isParent", roleManager.getRoleByParentID(roleNode.getId()).size() > 0);
                }
                jsonArray.add(jsonObject);
            }
        }
        return Y9JacksonUtil.writeValueAsString(jsonArray);
    }

    /**
     * Builds the same node JSON as rolelist but for the children of roleNodeID, without looking up
     * a root.
     */
    public String roleTree(String roleNodeID, Model model) {
        List<Role> roleNodeList = roleManager.getRoleByParentID(roleNodeID);
        List<Map<String, Object>> jsonArray = new ArrayList<>();
        for (Role roleNode : roleNodeList) {
            Map<String, Object> jsonObject = new HashMap<>();
            jsonObject.put("id", roleNode.getId());
            // 返回名称时重新命名
            if (roleNode.getDescription() != null && !roleNode.getDescription().trim().equals("")) {
                if (roleNode.getDescription().equals(roleNode.getName())) {
                    jsonObject.put("name", roleNode.getName());
                } else {
                    jsonObject.put("name", roleNode.getDescription() + "(" + roleNode.getName() + ")");
                }

            } else {
                jsonObject.put("name", roleNode.getName());
            }
            jsonObject.put("dn", roleNode.getDn());
            jsonObject.put("type", roleNode.getType());
            jsonObject.put("parentID", roleNode.getParentID());
            if ("role".equals(roleNode.getType())) {
                jsonObject.put("isParent", false);
            } else {
                jsonObject.put("isParent", roleManager.getRoleByParentID(roleNode.getId()).size() > 0);
            }
            jsonArray.add(jsonObject);
        }
        return Y9JacksonUtil.writeValueAsString(jsonArray);
    }

    /**
     * Needs a Person under session attribute "loginPerson", and the code fails if it is missing.
     * The first role that matches stops the whole search.
     */
    public boolean JudgeAuthority(HttpServletRequest request, String roleList) {
        Person person = (Person) request.getSession().getAttribute("loginPerson");
        String userId = person.getId();
        String tenantId = person.getTenantID();
        Boolean result = false;
        // Splits on commas with no trimming, so "a, b" looks up "a" and " b".
        String[] roleIds = roleList.split(",");
        for (int i = 0; i < roleIds.length; i++) {
            // All four member lists are fetched for each role before any check, even when the
            // first one already matches.
            List<OrgUnit> personlist = roleManager.getOrgUnitsByID(tenantId, roleIds[i], "Person");
            List<OrgUnit> deptList = roleManager.getOrgUnitsByID(tenantId, roleIds[i], "Department");
            List<OrgUnit> groupList = roleManager.getOrgUnitsByID(tenantId, roleIds[i], "Group");
            List<OrgUnit> positionList = roleManager.getOrgUnitsByID(tenantId, roleIds[i], "Position");
            for (OrgUnit orgUnit : personlist) {
                if (orgUnit.getId().equals(userId)) {
                    result = true;
                    break;
                }
            }
            // Each break leaves only its own loop, so these checks carry a match out through the
            // outer loops.
            if (result) {
                break;
            }
            for (OrgUnit orgUnit : deptList) {
                // Passing false to getAllPersonsByDisabled decides which department members are
                // compared.
                List<Person> perList = departmentManager.getAllPersonsByDisabled(tenantId, orgUnit.getId(), false);
                for (Person p : perList) {
                    if (p.getId().equals(userId)) {
                        result = true;
                        break;
                    }
                }
                if (result) {
                    break;
                }
            }
            if (result) {
                break;
            }
            for (OrgUnit orgUnit : groupList) {
                List<Person> perList = groupManager.getPersons(tenantId, orgUnit.getId());
                for (Person p : perList) {
                    if (p.getId().equals(userId)) {
                        result = true;
                        break;
                    }
                }
                if (result) {
                    break;
                }
            }
            if (result) {
                break;
            }
            for (OrgUnit orgUnit : positionList) {
                List<Person> perList = positionManager.getPersons(tenantId, orgUnit.getId());
                for (Person p : perList) {
                    if (p.getId().equals(userId)) {
                        result = true;
                        break;
                    }
                }
                if (result) {
                    break;
                }
            }
            if (result) {
                break;
            }
        }
        return result;
    }

}
