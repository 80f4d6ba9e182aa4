/*
 * Checks how OrganizeManager gives organisations hierarchy codes: three characters per level,
 * children numbered from 001 after their parent's code. Moving or sorting an organisation rewrites
 * the codes of its whole subtree. Each test builds its own small tree with addOrg inside the base
 * class's rolled-back transaction and reads the results back with getOrganize.
 */
package net.zalrovia.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.zalrovia.eo.Organize;

class OrganizeManagerTest extends ManagerTestBase {

    @Test
    void addedOrganisationsGetTheNextCodeUnderTheirParent() throws Exception {
        Organize a = addOrg(0, "zt-A");
        Organize e = addOrg(0, "zt-E");
        // Top-level codes are three characters, and E, added right after A, gets A's number plus
        // one, e.g. 012 then 013.
        assertEquals(3, a.getHierarchy().length());
        assertEquals(Integer.parseInt(a.getHierarchy()) + 1, Integer.parseInt(e.getHierarchy()));

        Organize b = addOrg(a.getOrganizeId(), "zt-B");
        Organize c = addOrg(a.getOrganizeId(), "zt-C");
        // A child's code is the parent's code followed by a three-digit sibling number, so A's
        // first two children end in 001 and 002.
        assertEquals(a.getHierarchy() + "001", b.getHierarchy());
        assertEquals(a.getHierarchy() + "002", c.getHierarchy());
        assertEquals(a.getOrganizeId(), c.getParentId());

        // A parent that does not exist gives no code, and nothing is added.
        Organize orphan = new Organize();
        // This parent id is expected not to exist, so addOrganize has no parent code to extend and
        // returns -1.
        orphan.setParentId(987654);
        orphan.setName("zt-orphan");
        assertEquals(-1, om.addOrganize(orphan));
    }

    @Test
    void movingOrSortingRecodesTheWholeSubtree() throws Exception {
        Organize a = addOrg(0, "zt-A");
        Organize b = addOrg(a.getOrganizeId(), "zt-B");
        Organize d = addOrg(b.getOrganizeId(), "zt-D");
        Organize e = addOrg(0, "zt-E");

        // Same parent: the code stays.
        b.setName("zt-B2");
        // With the parent unchanged, a rename keeps B's code as A's code plus 001.
        assertEquals(0, om.updateOrganize(b));
        assertEquals(a.getHierarchy() + "001", om.getOrganize(b.getOrganizeId()).getHierarchy());

        // New parent: B and its child D move under E.
        b.setParentId(e.getOrganizeId());
        // B becomes E's only child, so it gets E plus 001, and its child D follows as E plus
        // 001001.
        assertEquals(0, om.updateOrganize(b));
        assertEquals(e.getHierarchy() + "001", om.getOrganize(b.getOrganizeId()).getHierarchy());
        assertEquals(e.getHierarchy() + "001001", om.getOrganize(d.getOrganizeId()).getHierarchy());
        assertEquals("zt-B2", om.getOrganize(b.getOrganizeId()).getName());

        // Sorting siblings renumbers them in the given order, children included.
        Organize c = addOrg(e.getOrganizeId(), "zt-C");
        assertEquals(e.getHierarchy() + "002", c.getHierarchy());
        // orderOrganize takes sibling codes in their new order: C (E plus 002) first, then B (E
        // plus 001). So C becomes E plus 001, B becomes E plus 002, and B's child D becomes E plus
        // 002001.
        assertEquals(0, om.orderOrganize(new String[] { c.getHierarchy(), e.getHierarchy() + "001" }));
        assertEquals(e.getHierarchy() + "001", om.getOrganize(c.getOrganizeId()).getHierarchy());
        assertEquals(e.getHierarchy() + "002", om.getOrganize(b.getOrganizeId()).getHierarchy());
        assertEquals(e.getHierarchy() + "002001", om.getOrganize(d.getOrganizeId()).getHierarchy());

        // Moving to the top level gives a new three-character code.
        Organize moved = om.getOrganize(b.getOrganizeId());
        moved.setParentId(0);
        assertEquals(0, om.updateOrganize(moved));
        String top = om.getOrganize(b.getOrganizeId()).getHierarchy();
        assertEquals(3, top.length());
        // Top-level codes are equal-length digit strings, so the string comparison gives numeric
        // order: the moved organisation is numbered after E.
        assertTrue(top.compareTo(e.getHierarchy()) > 0);
        assertEquals(top + "001", om.getOrganize(d.getOrganizeId()).getHierarchy());
    }

    @Test
    void renamingATopLevelOrganisationKeepsItsCode() throws Exception {
        Organize a = addOrg(0, "zt-A");
        Organize b = addOrg(a.getOrganizeId(), "zt-B");
        String code = a.getHierarchy();

        a.setName("zt-A2");
        assertEquals(0, om.updateOrganize(a));
        // Both the renamed top-level organisation and its child must keep their codes.
        assertEquals(code, om.getOrganize(a.getOrganizeId()).getHierarchy());
        assertEquals(code + "001", om.getOrganize(b.getOrganizeId()).getHierarchy());
    }
}
