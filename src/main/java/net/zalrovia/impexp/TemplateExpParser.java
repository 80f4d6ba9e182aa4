/*
 * Gathers the records an export of one template needs: its template class and that class's
 * ancestors, the HTML units it references with their unit classes, its query lists with their
 * classes, and the user tables named in its SQL and field aliases. parseResources reads the
 * template row and parses its component definition into unit ids, list ids and SQL fragments. It
 * then calls the private retr methods in a fixed order, and each appends ExportObject rows to its
 * own list. All of them share exitResources, keyed by a type prefix plus id, so a record gathered
 * in this call or an earlier call on the same instance is not added again.
 */
package net.zalrovia.impexp;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.gartania.engine.CommonSqlParser;
import net.gartania.engine.common.ComponentParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateExpParser implements Serializable {
    /**
     * Supplies the database type, which decides whether ComponentDefine is read as a blob or as a
     * string.
     */
    Configuration conf = Configuration.getInstance();
    private Connection conn = null;

    /**
     * The caller keeps the connection; the methods here close only the statements they create.
     */
    public TemplateExpParser(Connection conn) {
        this.conn = conn;
    }
    /**
     * Output lists filled by the retr methods, each holding ExportObject entries; nothing clears
     * them, so they grow across parseResources calls on the same instance.
     */
    private ArrayList templateClass = new ArrayList();
    private ArrayList dbList = new ArrayList();
    private ArrayList unitList = new ArrayList();
    private ArrayList unitClassList = new ArrayList();
    private ArrayList queryClassList = new ArrayList();
    private ArrayList queryList = new ArrayList();

    private static final long serialVersionUID = 1L;
    /**
     * Keys are a type prefix plus a record id: 1_ user tables, 3_ template classes, 5_ query list
     * classes, 6_ query lists, 7_ HTML unit classes, 8_ HTML units. The value is always "0"; only
     * the presence of a key matters.
     */
    private HashMap exitResources = new HashMap();

    /**
     * Reads one template row and collects the ids to look up from its component definition, then
     * fills the output lists; if the template id has no row, nothing is gathered.
     */
    public void parseResources(int tempId) {
        Statement smt = null;


        try {
            int tClassId = -1;
            char accessMethod = ' ';
            // Both maps act as sets, with each id stored as its own key and value so duplicate ids
            // collapse.
            HashMap unitId = new HashMap();
            HashMap listId = new HashMap();

            ArrayList sqlList = new ArrayList();

            smt = conn.createStatement();
            ResultSet rs = smt.executeQuery("Select ComponentDefine,Class_Id,AccessMethod from TemplateDefine_sys where Temp_Id=" + tempId);
            String component = null;

            if (rs.next()) {
                tClassId = rs.getInt("Class_Id");
                // On Oracle ComponentDefine is stored as a blob and must be read through
                // Tools.readFromBlob; other databases return it as a string.
                if (!conf.getDb_Type().equals("oracle")) {
                    component = rs.getString("ComponentDefine");
                } else {
                    component = Tools.readFromBlob(rs.getBlob("ComponentDefine"));
                }
                // Only the first character of AccessMethod is kept, and it is compared with the
                // query template type below.
                accessMethod = rs.getString("AccessMethod").charAt(0);
            } else {
                return;
            }


            if (!StringTools.isBlankStr(component)) {
                ComponentParser parser = new ComponentParser(true);

                ArrayList list = parser.parseDefinition(component);

                for (int i = 0; i < list.size(); i++) {
                    LinkedHashMap values = (LinkedHashMap) list.get(i);


                    // Both unitid and pagepara name HTML units, so they go into the same set.
                    if (values.get("unitid") != null) {
                        if (!unitId.containsKey(values.get("unitid"))) {
                            unitId.put(values.get("unitid"), values.get("unitid"));
                        }
                    }
                    if (values.get("pagepara") != null) {
                        if (!unitId.containsKey(values.get("pagepara"))) {
                            unitId.put(values.get("pagepara"), values.get("pagepara"));
                        }
                    }
                    String tagSql = (String) values.get("tagdata");

                    if (tagSql != null) {
                        sqlList.add(tagSql);
                    }
                    // Only the text before the first comma is taken as the list id, so "12,abc"
                    // yields "12"; a value with no comma is skipped. Ids already exported under 6_
                    // are filtered out here as well.
                    if (values.get("listid") != null) {
                        String v = (String) values.get("listid");
                        int pos = -1;
                        if ((pos = v.indexOf(",")) != -1) {
                            String _listId = v.substring(0, pos);
                            if (!listId.containsKey(_listId) && !exitResources.containsKey("6_" + _listId)) {
                                listId.put(_listId, _listId);
                            }

                        }
                    }

                }

            }

            // A query-type template also has its own list in ListTemplate_sys; only the first row
            // is used. Reusing smt closes rs, which has been fully read by this point.
            if (accessMethod == I_TemplateConstant.TEMPLATE_TYPE_QUERY) {
                String sqlQ = "Select * from ListTemplate_sys where Temp_Id=" + tempId;
                ResultSet rsQ = smt.executeQuery(sqlQ);
                if (rsQ.next()) {
                    String _listId = rsQ.getInt("ListId") + "";
                    if (!exitResources.containsKey("6_" + _listId)) {
                        listId.put(_listId, _listId);
                    }
                }
            }

            // retrQueryClassInfo must run after retrQueryListInfo because it reads the query lists
            // that call adds to queryList.
            retrTemplateClassInfo(tClassId, conn);

            retrHtmlUnitInfo(unitId, conn);

            retrQueryListInfo(listId, conn);

            retrQueryClassInfo(conn);

            retrDbInfo(tempId, sqlList, conn);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }
    }
    /**
     * Fetched lazily on the first tag SQL and kept for later calls.
     */
    private CommonSqlParser sqlParser = null;

    /**
     * Works out the table aliases used by the template's tag SQL and field definitions, then adds
     * each matching UserTableDefine_sys row to dbList once.
     */
    private void retrDbInfo(int tempId, ArrayList sqlList, Connection conn) {
        StringBuffer sql = new StringBuffer();
        // Collects both the main and the added field aliases of the template; rows whose field id
        // is 0 or less are ignored.
        sql.append("Select FieldAlias from TemplateFieldDefine_sys where Temp_Id=").append(tempId).append(" and Field_Id>0");
        sql.append(" union ");
        sql.append("Select Add_FieldAlias as FieldAlias from TemplateFieldDefine_sys where Temp_Id=").append(tempId).append(" and Add_Field_Id>0");

        HashMap tablesAlias = new HashMap();
        int pos = -1;

        for (int i = 0; i < sqlList.size(); i++) {
            if (sqlParser == null) {
                sqlParser = CommonSqlParser.getInstance();
            }

            String tagSql = (String) sqlList.get(i);

            // When the shared parser returns relation pairs, each is used; otherwise the alias is
            // taken from the FROM clause.
            String[] t = sqlParser.splitRelation(tagSql);

            if (t != null) {
                for (int j = 0; j < t.length; j++) {
                    // Each pair is read as left=right with a dotted name on each side, so
                    // "o.CustId=c.Id" contributes aliases o and c.
                    String[] temp = t[j].split("=");
                    pos = temp[0].indexOf(".");
                    String alias = temp[0].substring(0, pos);
                    // Keys and values are the same alias, so containsValue works as a key check
                    // here.
                    if (!tablesAlias.containsValue(alias)) {
                        tablesAlias.put(alias, alias);
                    }
                    pos = temp[1].indexOf(".");
                    String alias1 = temp[1].substring(0, pos);
                    if (!tablesAlias.containsValue(alias1)) {
                        tablesAlias.put(alias1, alias1);
                    }
                }
            } else {
                // Takes the text after the last " from " and then everything after its first
                // space, so "select x from Orders o" gives alias "o". With no space, indexOf
                // returns -1 and the whole rest, such as "Orders", becomes the alias.
                pos = tagSql.lastIndexOf(" from ");
                tagSql = tagSql.substring(pos + 6);
                pos = tagSql.indexOf(" ");

                String alias = tagSql.substring(pos + 1).trim();

                if (!tablesAlias.containsValue(alias)) {
                    tablesAlias.put(alias, alias);
                }


            }
        }


        Statement smt = null;

        try {
            smt = conn.createStatement();

            ResultSet rs = smt.executeQuery(sql.toString());
            pos = -1;

            while (rs.next()) {
                String fieldAlias = rs.getString("FieldAlias");
                // Only the part before the first dot is an alias; field aliases without a dot add
                // nothing.
                if (fieldAlias != null && (pos = fieldAlias.indexOf(".")) != -1) {
                    String alias = fieldAlias.substring(0, pos);
                    if (!tablesAlias.containsKey(alias)) {
                        tablesAlias.put(alias, alias);
                    }
                }
            }

            // One UNION query with one branch per alias; UNION removes duplicate rows, so a table
            // matched by several aliases appears once.
            if (tablesAlias.size() > 0) {
                sql.setLength(0);
                Iterator its = tablesAlias.keySet().iterator();
                while (its.hasNext()) {
                    if (sql.length() > 0) {
                        sql.append(" union ");
                    }
                    // quotes in the alias are doubled so it stays inside the SQL literal
                    sql.append("Select Id,BusinessName,DbTableName from UserTableDefine_sys where Alias='").append(String.valueOf(its.next()).replace("'", "''")).append("'");
                }

                ResultSet rs1 = smt.executeQuery(sql.toString());

                while (rs1.next()) {
//                  check to exit.
                    if (!exitResources.containsKey("1_" + rs1.getInt("Id"))) {
                        ExportObject o = new ExportObject();
                        o.setId(rs1.getInt("Id") + "");
                        // User tables have no parent class and are marked with -1.
                        o.setParentId("-1");
                        o.setName(rs1.getString("BusinessName") + "(" + rs1.getString("DbTableName") + ")");
                        dbList.add(o);
//                      put to exit resources.
                        exitResources.put("1_" + rs1.getInt("Id"), "0");
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }
    }

    /**
     * Adds each HTML unit in ids that is not yet exported, then walks the class hierarchy of each
     * unit to add its class and that class's ancestors.
     */
    private void retrHtmlUnitInfo(HashMap ids, Connection conn) {
        if (ids.size() == 0) {
            return;
        }

        StringBuffer sql = new StringBuffer();
        ArrayList params = new ArrayList();
        Iterator its = ids.keySet().iterator();
        while (its.hasNext()) {
            String id = (String) its.next();
            // Each id still to export becomes one UNION branch with its own placeholder; params
            // keeps the same order, so the binding below matches branch by branch.
            if (!exitResources.containsKey("8_" + id)) {
                if (sql.length() > 0) {
                    sql.append(" union ");
                }
                sql.append("Select a.Id,a.Class_Id,a.UnitName,b.Hierarchy from HtmlUnit_sys a left outer join").append(" HtmlUnitClassDefine_sys b on a.Class_Id=b.Id where a.Id=?");
                params.add(id);
            }
        }

        if (sql.length() == 0) {
            return;
        }

        Statement smt = null;
        PreparedStatement ps = null;
        try {
            // A plain statement is used for the ancestor query, which is built later from
            // hierarchy strings rather than from parameters.
            smt = conn.createStatement();

            ps = conn.prepareStatement(sql.toString());
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, (String) params.get(i));
            }
            ResultSet rs0 = ps.executeQuery();

            // Comma-delimited set of hierarchies to walk; it starts with a comma so that searching
            // for ",X," also finds the first entry.
            StringBuffer tempBuf = new StringBuffer(",");
            while (rs0.next()) {
                if (!exitResources.containsKey("8_" + rs0.getInt("Id"))) {
                    ExportObject o = new ExportObject();
                    o.setHierarchy(StringTools.ifNull(rs0.getString("Hierarchy")));
                    o.setId(rs0.getInt("Id") + "");

                    o.setParentId(rs0.getInt("Class_Id") + "");

                    // Units whose class id is 5 or lower, or whose class has no hierarchy, get no
                    // class walk.
                    if (rs0.getInt("Class_Id") > 5 &&
                            !o.getHierarchy().equals("") && tempBuf.indexOf("," + o.getHierarchy() + ",") == -1) {

                        tempBuf.append(o.getHierarchy()).append(",");
                    }

                    o.setName(rs0.getString("UnitName"));
                    unitList.add(o);

                    exitResources.put("8_" + o.getId(), "0");
                }
            }

            if (tempBuf.length() > 1) {
                // Strips the outer commas before splitting, so ",001002,004," becomes the array
                // 001002 and 004.
                String[] temp1 = tempBuf.substring(1, tempBuf.length() - 1).split(",");
                sql.setLength(0);
                for (int i = 0; i < temp1.length; i++) {
                    String hierarchy = temp1[i];
                    // Each hierarchy level is three characters: "001002003" queries 001002003,
                    // 001002 and 001, so the unit's own class is included. Rows with Id 5 or lower
                    // are excluded by the query.
                    while (hierarchy.length() >= 3) {
                        if (sql.length() > 0) {
                            sql.append(" union ");
                        }
                        sql.append("Select Id,ParentId,Name,Hierarchy from HtmlUnitClassDefine_sys where Id>5 and Hierarchy='").append(hierarchy).append("'");

                        hierarchy = hierarchy.substring(0, hierarchy.length() - 3);
                    }
                }

                ResultSet rs1 = smt.executeQuery(sql.toString());
                while (rs1.next()) {
                    if (!exitResources.containsKey("7_" + rs1.getInt("Id"))) {
                        ExportObject o = new ExportObject();
                        o.setId(rs1.getInt("Id") + "");
                        o.setParentId(rs1.getInt("ParentId") + "");
                        o.setName(rs1.getString("Name"));
                        o.setHierarchy(rs1.getString("Hierarchy"));
                        unitClassList.add(o);

                        exitResources.put("7_" + rs1.getInt("Id"), "0");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(ps);
            ConnectionManager.close(smt);
        }
    }

    /**
     * Adds the classes of the query lists in queryList, then their ancestor classes; it must run
     * after retrQueryListInfo.
     */
    private void retrQueryClassInfo(Connection conn) {
        if (queryList.size() == 0) {
            return;
        }

        StringBuffer sql = new StringBuffer();

        for (int i = 0; i < queryList.size(); i++) {
            ExportObject o = (ExportObject) queryList.get(i);
            // The 5_ key is set while the query is built, so lists that share a class query it
            // only once. For the same reason, rows from this first query are added below without a
            // key check.
            if (!exitResources.containsKey("5_" + o.getParentId())) {
                if (sql.length() > 0) {
                    sql.append(" union ");
                }
                sql.append("Select Id,ParentId,Name,Hierarchy from QueryListClassDefine_sys where Id=").append(o.getParentId());

                exitResources.put("5_" + o.getParentId(), "0");
            }
        }

        if (sql.length() == 0) {
            return;
        }

        Statement smt = null;
        StringBuffer tempBuf = new StringBuffer(",");
        try {
            smt = conn.createStatement();
            ResultSet rs = smt.executeQuery(sql.toString());

            while (rs.next()) {
                ExportObject o = new ExportObject();
                o.setId(rs.getInt("Id") + "");
                o.setParentId(rs.getInt("ParentId") + "");
                o.setName(rs.getString("Name"));
                o.setHierarchy(rs.getString("Hierarchy"));

                // Classes with ParentId 0 get no ancestor walk.
                if (!o.getParentId().equals("0") && !o.getHierarchy().equals("") &&
                        tempBuf.indexOf("," + o.getHierarchy() + ",") == -1) {

                    tempBuf.append(o.getHierarchy()).append(",");
                }

                queryClassList.add(o);
            }

            if (tempBuf.length() > 1) {
                String[] temp1 = tempBuf.substring(1, tempBuf.length() - 1).split(",");
                sql.setLength(0);
                for (int i = 0; i < temp1.length; i++) {
                    String hierarchy = temp1[i];
                    // The walk includes the class's own hierarchy, but its 5_ key is already set,
                    // so the check below skips that row.
                    while (hierarchy.length() >= 3) {
                        if (sql.length() > 0) {
                            sql.append(" union ");
                        }
                        sql.append("Select Id,ParentId,Name,Hierarchy from QueryListClassDefine_sys where Hierarchy='").append(hierarchy).append("'");

                        hierarchy = hierarchy.substring(0, hierarchy.length() - 3);
                    }
                }

                ResultSet rs1 = smt.executeQuery(sql.toString());

                while (rs1.next()) {
                    if (!exitResources.containsKey("5_" + rs1.getInt("Id"))) {
                        ExportObject o = new ExportObject();
                        o.setId(rs1.getInt("Id") + "");
                        o.setParentId(rs1.getInt("ParentId") + "");
                        o.setName(rs1.getString("Name"));
                        o.setHierarchy(rs1.getString("Hierarchy"));
                        queryClassList.add(o);
                        exitResources.put("5_" + rs1.getInt("Id"), "0");
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }
    }

    /**
     * Adds the template's class and then every ancestor found by shortening its hierarchy.
     */
    private void retrTemplateClassInfo(int template_classId, Connection conn) {
        String sql = "Select Id,ParentId,Name,Hierarchy from TemplateClassDefine_sys where Id=" + template_classId;
        Statement smt = null;
        try {
            ExportObject classObj = null;

            smt = conn.createStatement();

            ResultSet rs1 = smt.executeQuery(sql);

            if (rs1.next()) {
                if (!exitResources.containsKey("3_" + rs1.getInt("Id"))) {
                    classObj = new ExportObject();
                    classObj.setId(rs1.getInt("Id") + "");
                    classObj.setParentId(rs1.getInt("ParentId") + "");
                    classObj.setName(rs1.getString("Name"));
                    classObj.setHierarchy(rs1.getString("Hierarchy"));

                    templateClass.add(classObj);

                    exitResources.put("3_" + rs1.getInt("Id"), "0");
                }
            }

            // Only ancestors are queried here: the hierarchy is shortened before each query and
            // the loop stops at three characters, so "001002003" queries 001002 and 001. If the
            // class was already exported, classObj stays null and the walk is skipped.
            if (classObj != null && classObj.getHierarchy().length() > 3) {
                String hierarchy = classObj.getHierarchy();
                StringBuffer sqlBuf = new StringBuffer();
                while (hierarchy.length() > 3) {
                    hierarchy = hierarchy.substring(0, hierarchy.length() - 3);
                    if (sqlBuf.length() > 0) {
                        sqlBuf.append(" union ");
                    }
                    sqlBuf.append("Select Id,ParentId,Name,Hierarchy from TemplateClassDefine_sys where Hierarchy='").append(hierarchy).append("'");
                }

                ResultSet rs = smt.executeQuery(sqlBuf.toString());

                while (rs.next()) {
                    if (!exitResources.containsKey("3_" + rs.getInt("Id"))) {
                        ExportObject o = new ExportObject();
                        o.setId(rs.getInt("Id") + "");
                        o.setParentId(rs.getInt("ParentId") + "");
                        o.setName(rs.getString("Name"));
                        o.setHierarchy(rs.getString("Hierarchy"));
                        templateClass.add(o);

                        exitResources.put("3_" + rs.getInt("Id"), "0");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }
    }

    /**
     * Adds each query list in ids that is not yet exported, binding one parameter per UNION branch
     * as in retrHtmlUnitInfo.
     */
    private void retrQueryListInfo(HashMap ids, Connection conn) {
        if (ids.size() == 0) {
            return;
        }
        StringBuffer sql = new StringBuffer();
        ArrayList params = new ArrayList();
        Iterator its = ids.keySet().iterator();
        while (its.hasNext()) {
            String id = (String) its.next();
            if (!exitResources.containsKey("6_" + id)) {
                if (sql.length() > 0) {
                    sql.append(" union ");
                }
                sql.append("Select Id,Class_Id,ListName from QueryListDefine_sys where Id=?");
                params.add(id);
            }
        }

        if (sql.length() == 0) {
            return;
        }

        PreparedStatement smt = null;
        try {
            smt = conn.prepareStatement(sql.toString());
            for (int i = 0; i < params.size(); i++) {
                smt.setString(i + 1, (String) params.get(i));
            }

            ResultSet rs = smt.executeQuery();

            while (rs.next()) {
                if (!exitResources.containsKey("6_" + rs.getInt("Id"))) {
                    ExportObject o = new ExportObject();
                    o.setId(rs.getInt("Id") + "");
                    // Class_Id becomes the parent id, which retrQueryClassInfo then uses to find
                    // the list's class.
                    o.setParentId(rs.getInt("Class_Id") + "");
                    o.setName(rs.getString("ListName"));
                    queryList.add(o);

                    exitResources.put("6_" + rs.getInt("Id"), "0");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }
    }

    /**
     * The getters return the internal lists themselves, including everything gathered by earlier
     * parseResources calls.
     */
    public ArrayList getDbList() {
        return dbList;
    }

    public ArrayList getUnitList() {
        return unitList;
    }

    public ArrayList getUnitClassList() {
        return unitClassList;
    }

    public ArrayList getQueryClassList() {
        return queryClassList;
    }

    public ArrayList getQueryList() {
        return queryList;
    }

    public ArrayList getTemplateClass() {
        return templateClass;
    }
}
