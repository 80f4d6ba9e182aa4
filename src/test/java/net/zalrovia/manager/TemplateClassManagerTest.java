/*
 * Adds a top-level template class through TemplateClassManager on the rolled-back connection. It
 * finds the new row's id by the hierarchy code the add left on the object, renames the class, and
 * checks that only the name changes and the code stays.
 */
package net.zalrovia.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import net.zalrovia.eo.TemplateClass;

class TemplateClassManagerTest extends ManagerTestBase {

    @Test
    void renamingATopLevelClassKeepsItsCode() throws Exception {
        TemplateClassManager tcm = TemplateClassManager.getInstance();
        tcm.setConnection(conn);
        TemplateClass tc = new TemplateClass();
        tc.setParentId(0);
        tc.setName("zt-类");
        assertEquals(0, tcm.addTemplateClass(tc));
        // getTemplateClassByKey takes an id, so the id is looked up by the code addTemplateClass
        // set on tc.
        PreparedStatement ps = conn.prepareStatement("select Id from TemplateClassDefine_sys where Hierarchy=?");
        ps.setString(1, tc.getHierarchy());
        ResultSet rs = ps.executeQuery();
        rs.next();
        TemplateClass added = tcm.getTemplateClassByKey(rs.getInt(1));
        ps.close();

        added.setName("zt-类改");
        assertEquals(0, tcm.updateTemplateClass(added));
        TemplateClass changed = tcm.getTemplateClassByKey(added.getId());
        assertEquals("zt-类改", changed.getName());
        assertEquals(tc.getHierarchy(), changed.getHierarchy());
    }
}
