/*
 * Checks that ResourceBuilder turns rows of the system tables into a Template, a ListObject and an
 * HTML unit. Each test opens its own connection. Before and after each test, it deletes every row
 * keyed by id 990001 from the template, list and unit tables, so leftovers from a failed run
 * cannot change counts. Rows are inserted with positional values, and the built objects' getters
 * are then compared with what was inserted.
 */
package net.gartania.engine.manager.mysql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.Template;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.sylaria.common.ConnectionManager;

class TemplateManagerTest {

    /**
     * One id serves as template id, list id and unit id in every table.
     */
    private static final int ID = 990001;

    private Connection conn;

    @BeforeEach
    void open() throws Exception {
        conn = ConnectionManager.getInstance().getConnection();
        // Cleaning before the test as well as after covers rows left by an interrupted earlier
        // run.
        clean();
    }

    @AfterEach
    void close() throws Exception {
        clean();
        ConnectionManager.close(conn);
    }

    private void clean() throws Exception {
        Statement smt = conn.createStatement();
        String[] tables = { "TemplateDefine_sys", "TemplateFieldDefine_sys", "TemplateActionDefine_sys",
                "TemplateCompile_sys", "ListTemplate_sys" };
        for (int i = 0; i < tables.length; i++) {
            // The five template tables are all keyed by Temp_Id.
            smt.execute("delete from " + tables[i] + " where Temp_Id=" + ID);
        }
        smt.execute("delete from QueryListDefine_sys where Id=" + ID);
        smt.execute("delete from ListItemDefine_sys where List_Id=" + ID);
        smt.execute("delete from ListLinkItem_sys where List_Id=" + ID);
        smt.execute("delete from HtmlUnit_sys where Id=" + ID);
        smt.close();
    }

    /**
     * Values bind to the placeholders in order; the index is i+1 because JDBC parameters start at
     * 1.
     */
    private void insert(String sql, Object... values) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        ps.execute();
        ps.close();
    }

    @Test
    void templateRowWithFieldsComponentsActionsAndPermissionBecomesATemplate() throws Exception {
        // The stored content, header line included, is compared byte for byte with what the
        // template returns.
        byte[] content = "CM3.0\r\n\r\n<form><%=F_name%></form>".getBytes(StandardCharsets.UTF_8);
        // Among the values are access method e, a retrieval rule, an add rule, the row rule
        // t.dept=form.dept, a cache time, role [r1], the login flag, two variables and one list
        // component named list1.
        insert("insert into TemplateDefine_sys(Temp_Id,TemplateName,AccessMethod,CompileContent,DataRetrRule,"
                + "AddDataRetrRule,InputParameter,CacheTime,RoleId,IsNeedLogin,VariableDefine,ComponentDefine,"
                + "ItemTypePosition,Status) values(?,?,?,?,?,?,?,?,?,?,?,?,?,1)",
                ID, "请假单", "e", content, "select t.name from t", "select t.name from t where 1=2",
                "t.dept=form.dept", 60000, "[r1]", 1, "dbconfig=other.xml\r\nencoding=UTF-8",
                "[列表]\r\ndList\r\nlist1\r\nlistid=\"5\"", 7);
        // This row is an ordinary field named name, with use method 2 and display order 2.
        insert("insert into TemplateFieldDefine_sys(Temp_Id,Id,Field_Id,FieldAlias,UseMethod,DisChinaName,"
                + "FormCtrlType,FormCtrlName,DisplayOrder,IsParameter) values(?,?,?,?,?,?,?,?,?,?)",
                ID, 1, 11, "t.name", "2", "姓名", "text", "name", 2, 0);
        // A file field goes to the file fields, not the ordinary ones, which is why length() later
        // counts 1.
        insert("insert into TemplateFieldDefine_sys(Temp_Id,Id,Field_Id,FieldAlias,UseMethod,DisChinaName,"
                + "FormCtrlType,FormCtrlName,DisplayOrder,IsParameter) values(?,?,?,?,?,?,?,?,?,?)",
                ID, 2, 12, "t.doc", "1", "附件", "file", "doc", 1, 0);
        // Action type -1 becomes the enter action, and type 2 is looked up by its type.
        insert("insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,?,?,?),(?,?,?,?)",
                ID, 1, -1, "a.Enter", ID, 2, 2, "a.AfterSave");
        // The field name is followed by numbered role groups, and the [r2] after 2 is read back as
        // its write permission.
        insert("insert into TemplateCompile_sys(Temp_Id,Permission) values(?,?)", ID, "name 1{[r0]} 2{[r2]}");

        Template t = new ResourceBuilder().createTemplate(conn, ID, true);

        assertEquals(ID, t.getTemp_Id());
        assertEquals("请假单", t.getTemplateName());
        assertEquals('e', t.getAccessMethod());
        assertArrayEquals(content, t.getBinaryContent());
        assertEquals(7, t.getPosition());
        assertEquals("select t.name from t", t.getDataRetrRule1());
        assertEquals("select t.name from t where 1=2", t.getAddDataRetrRule());
        // Only the name after form. in the row rule, dept, is kept.
        assertEquals("dept", t.getRowRightReqParas());
        assertEquals(60000, t.getCacheTime());
        assertTrue(t.isNeedLogin());
        assertTrue(t.isAccessByExpression());
        // Variables are read as key=value lines separated by CRLF.
        assertEquals("other.xml", t.getVariable("dbconfig"));
        assertNotNull(t.getComponent("list1"));
        assertEquals("a.Enter", t.getEnterAction());
        assertEquals("a.AfterSave", t.getActionClass(2));
        // No action of type 1 was inserted.
        assertNull(t.getActionClass(1));
        // Only the name field counts here; doc is counted by fileLength.
        assertEquals(1, t.length());
        assertEquals("姓名", t.getFieldByName("name").getDisChinaName());
        assertEquals("[r2]", t.getFieldByName("name").getWritePermission());
        assertEquals(1, t.fileLength());
        // getUseMethod returns a char, so it is compared with '1'.
        assertEquals('1', t.getFileField(0).getUseMethod());
    }

    @Test
    void queryListOfATemplateAndHtmlUnitAreBuiltFromTheirRows() throws Exception {
        // PaginationId points at the unit inserted below under the same id.
        insert("insert into QueryListDefine_sys(Id,ListName,PageSize,IsShowTitleName,IsShowSequence,SortFields,"
                + "Style,StyleSheet,AttachHtml,PaginationId) values(?,?,?,?,?,?,?,?,?,?)",
                ID, "名单", 15, 1, 1, "t.name desc", 2, "css", "<hr>", ID);
        // This row links the list to the template with the same id.
        insert("insert into ListTemplate_sys(ListId,Temp_Id) values(?,?)", ID, ID);
        // Two columns are inserted with display orders 2 and 1, in that order.
        insert("insert into ListItemDefine_sys(List_Id,ListFieldId,Field_Id,FieldAlias,ListItemName,Url,"
                + "DisplayOrder) values(?,?,?,?,?,?,?),(?,?,?,?,?,?,?)",
                ID, 1, 0, "", "序号", "", 2, ID, 2, 0, "", "操作", "", 1);
        // This adds a link parameter named id to column 2.
        insert("insert into ListLinkItem_sys(List_Id,ListFieldId,LinkId,Field_Id,FieldAlias,ListParamName,ParaType)"
                + " values(?,?,?,?,?,?,?)", ID, 2, 1, 0, "t.id", "id", 1);
        insert("insert into HtmlUnit_sys(Id,UnitName,Type,Content,IndexArea,State) values(?,?,?,?,?,?)",
                ID, "分页", 2, "x", null, 0);

        ResourceBuilder rb = new ResourceBuilder();
        ListObject list = rb.createListObject(conn, ID, true);
        assertEquals(ID, list.getId());
        assertEquals(ID, list.getTemp_Id());
        assertEquals("名单", list.getListName());
        assertEquals(15, list.getPageSize());
        assertEquals("t.name desc", list.getOrderFields());
        // A pagination unit makes the list a paged one whatever its own style.
        assertEquals(ListObject.LIST_STYLE_PAGE, list.getListStyle());
        assertEquals("<hr>", list.getAttachHtml());
        assertEquals(2, list.length());
        // Columns come back in display order, so 操作, with order 1 and the link, is first.
        assertEquals("操作", list.get(0).getListItemName());
        assertEquals(1, list.get(0).length());
        assertEquals("id", list.get(0).get(0).getListParamName());
        // createListObject1 with false yields a list with the same id.
        assertEquals(list.getId(), rb.createListObject1(conn, ID, false).getId());

        I_HtmlUnit unit = rb.createHtmlUnit(ID, conn);
        // The unit row of type 2 is built as a PaginationHtmlUnit.
        assertTrue(unit instanceof PaginationHtmlUnit);
        assertEquals("分页", unit.getUnitName());
        assertEquals(0, unit.getState());
    }
}
