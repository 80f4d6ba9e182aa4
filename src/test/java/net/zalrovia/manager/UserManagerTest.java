/*
 * Checks UserManager's login results, admin ranges and delete behaviour against organisations and
 * users built in the rolled-back transaction. An admin user's range is stored as organisation ids.
 * After login, the matching hierarchy codes are put on the operator, and
 * OrganizeManager.geAdminRangeOrg and UserManager.getUserByAdmin use that operator to decide which
 * organisations and users it manages.
 */
package net.zalrovia.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import net.sylaria.common.Operator;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.User;

class UserManagerTest extends ManagerTestBase {

    /**
     * Collects login ids into a set; a null array, which the listings give when nothing matches,
     * yields an empty set.
     */
    private Set loginIds(User[] users) {
        Set ids = new HashSet();
        for (int i = 0; users != null && i < users.length; i++) {
            ids.add(users[i].getLoginid());
        }
        return ids;
    }

    @Test
    void anAdminManagesOnlyTheOrganisationsBelowItsRange() throws Exception {
        Organize a = addOrg(0, "zt-A");
        Organize b = addOrg(a.getOrganizeId(), "zt-B");
        Organize e = addOrg(0, "zt-E");
        addUser("zt_adm", a.getOrganizeId(), 1, a.getOrganizeId() + "");
        addUser("zt_b", b.getOrganizeId(), 0, "");
        addUser("zt_e", e.getOrganizeId(), 0, "");

        // Logging in as SystemLogonAction does: the range's hierarchy codes go on the operator.
        Operator op = um.sysLogin("zt_adm", "pw");
        assertTrue(op.getIsCheck());
        // getOrgHierarchy maps the stored range, here A's id, to codes; the range map is keyed by
        // code, so A and its child B are in it and E is not.
        op.setAdminHierarchy(om.getOrgHierarchy(op.getAdminRange()));

        TreeMap range = om.geAdminRangeOrg(op);
        assertTrue(range.containsKey(a.getHierarchy()));
        assertTrue(range.containsKey(b.getHierarchy()));
        assertFalse(range.containsKey(e.getHierarchy()));
        // The stored user gives the same range (UserManagerAction compares ranges this way).
        assertEquals(range.keySet(), om.geAdminRangeOrg(um.showUserInfo("zt_adm").getOperator()).keySet());

        // Users in range, without the admin itself.
        Set listed = loginIds((User[]) um.getUserByAdmin(op, "", 1).getListObject());
        assertTrue(listed.contains("zt_b"));
        assertFalse(listed.contains("zt_e"));
        assertFalse(listed.contains("zt_adm"));
        // Asking for organisation E, which is outside the range, gives a null list rather than an
        // empty one.
        assertNull(um.getUserByAdmin(op, e.getOrganizeId() + "", 1).getListObject());
    }

    @Test
    void loginAndRangeAreRefusedToOthers() throws Exception {
        Organize a = addOrg(0, "zt-A");
        addUser("zt_plain", a.getOrganizeId(), 0, "");
        addUser("zt_norange", a.getOrganizeId(), 1, "");

        Operator wrong = um.sysLogin("zt_norange", "bad");
        assertFalse(wrong.getIsCheck());
        // A wrong password still returns an operator, with isCheck false and a message; a plain
        // user and an unknown login id each get their own message.
        assertEquals("密码错误", wrong.getMessage());
        assertEquals("该用户不是系统管理用户", um.sysLogin("zt_plain", "pw").getMessage());
        assertEquals("该用户不存在", um.sysLogin("zt_nobody", "pw").getMessage());

        // An admin user without a range manages nothing.
        Operator noRange = um.sysLogin("zt_norange", "pw");
        assertTrue(noRange.getIsCheck());
        // With an empty range, the range map is null and getUserByAdmin returns no page at all.
        assertNull(om.geAdminRangeOrg(noRange));
        assertNull(um.getUserByAdmin(noRange, "", 1));
    }

    @Test
    void deletingUsersLeavesTheConnectionCommittingAgain() throws Exception {
        // Auto-commit is switched on to check that deleteUser of an unknown id returns 0 and
        // leaves it on. The value is saved and auto-commit turned off before the assert, so a
        // failing assert still leaves the connection as rollBack expects.
        conn.setAutoCommit(true);
        assertEquals(0, um.deleteUser("zt_nobody"));
        boolean autoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        assertTrue(autoCommit);
    }
}
