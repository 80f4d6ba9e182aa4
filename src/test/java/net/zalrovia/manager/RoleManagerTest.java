/*
 * Exercises RoleManager on the base class's rolled-back connection. It adds login ids to a role,
 * lists the users of an organisation that are not yet members, lists members on page 1 for a given
 * operator's admin range, and removes members one at a time or all at once. It also checks that
 * renaming a top-level role class keeps its code, and that a member in organisation 0 is in both
 * the page and its total count.
 */
package net.zalrovia.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.RoleClass;
import net.zalrovia.eo.RoleMember;
import net.zalrovia.eo.User;

class RoleManagerTest extends ManagerTestBase {

    /**
     * The role id every test here adds members to; the rows go away with each test's rollback.
     */
    private static final String ROLE = "990001";

    @Test
    void membersAreAddedListedWithinRangeAndRemoved() throws Exception {
        RoleManager rm = RoleManager.getInstance();
        // Like the managers set up in the base class, RoleManager is given the transaction's
        // connection before use.
        rm.setConnection(conn);
        Organize a = addOrg(0, "zt-A");
        Organize e = addOrg(0, "zt-E");
        addUser("zt_u1", a.getOrganizeId(), 0, "");
        addUser("zt_u2", a.getOrganizeId(), 0, "");
        addUser("zt_u3", a.getOrganizeId(), 0, "");

        // Two comma-separated login ids in one call return 0; adding zt_u1 a second time returns
        // -1, so an existing membership is refused.
        assertEquals(0, rm.addUserRole(ROLE, "zt_u1,zt_u2"));
        assertEquals(-1, rm.addUserRole(ROLE, "zt_u1"));

        // The picker of new members offers only those not yet in the role.
        User[] candidates = om.getOneOrgUser(a.getOrganizeId() + "", ROLE);
        assertEquals(1, candidates.length);
        assertEquals("zt_u3", candidates[0].getLoginid());

        // The super administrator's page 1 has both members, each with a hierarchy name that
        // includes its organisation's name.
        PageObjectBean pob = rm.getRoleUsersByAdmin(superAdmin(), ROLE, 1);
        RoleMember[] members = (RoleMember[]) pob.getListObject();
        assertEquals(2, members.length);
        assertTrue(members[0].getHierarchyName().contains("zt-A"));

        // An admin whose range is another organisation sees no members.
        Operator other = new Operator();
        other.setUserId("zt_other");
        other.setUserType(1);
        other.setAdminRange(e.getOrganizeId() + "");
        other.setAdminHierarchy(new String[] { e.getHierarchy() });
        // This operator's range is E while every member sits in A, so the page's list is null, not
        // an empty array.
        assertNull(rm.getRoleUsersByAdmin(other, ROLE, 1).getListObject());

        // deleteRoleUser returns the number of members removed: 1 here for zt_u1, and 1 again
        // below when only zt_u2 is left.
        assertEquals(1, rm.deleteRoleUser(ROLE, "zt_u1"));
        members = (RoleMember[]) rm.getRoleUsersByAdmin(superAdmin(), ROLE, 1).getListObject();
        assertEquals(1, members.length);
        assertEquals("zt_u2", members[0].getLoginId());
        // Without login ids every member of the role goes.
        assertEquals(1, rm.deleteRoleUser(ROLE, null));
        assertNull(rm.getRoleUsersByAdmin(superAdmin(), ROLE, 1).getListObject());
    }

    @Test
    void renamingATopLevelRoleClassKeepsItsCode() throws Exception {
        RoleManager rm = RoleManager.getInstance();
        rm.setConnection(conn);
        RoleClass top = new RoleClass();
        top.setName("zt-top");
        assertEquals(0, rm.addRoleClass(top));
        String code = top.getHierarchy();
        // The class is read back from getAllRoleClass, indexed by the code addRoleClass set, to
        // get a copy carrying its id for the update.
        top = (RoleClass) rm.getAllRoleClass().get(code);

        top.setName("zt-top2");
        assertEquals(0, rm.updateRoleClass(top));
        assertEquals(code, rm.getRoleClassByKey(top.getId()).getHierarchy());
    }

    @Test
    void theMemberCountOfARoleIncludesUsersOfTheRootOrganisation() throws Exception {
        RoleManager rm = RoleManager.getInstance();
        rm.setConnection(conn);
        addUser("zt_root", 0, 0, "");
        // The user is in organisation 0; the page list and the total record count must both report
        // this single member.
        assertEquals(0, rm.addUserRole(ROLE, "zt_root"));

        PageObjectBean pob = rm.getRoleUsersByAdmin(superAdmin(), ROLE, 1);
        assertEquals(1, ((RoleMember[]) pob.getListObject()).length);
        assertEquals(1, pob.getTotalRecordCount());
    }
}
