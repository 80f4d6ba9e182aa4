/*
 * Loads the metadata objects that drive templated pages, such as templates, table objects with
 * their fields, list objects with fields, links and parsed expressions, HTML units and field
 * verification definitions, through a TemplateManager. Each method that takes a connection first
 * sets it on the manager and leaves it open for the caller, while getNewQueryString and
 * getTableFieldByTemplateField can open and close their own from ConnectionManager. Most public
 * create methods are thin overloads over getTableObjet, differing only in the table-object type
 * constant and whether fields are loaded. Failures are mostly printed and turned into a null
 * result rather than thrown.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Map;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.ListFieldParser;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.StringTools;

public class ResourceBuilder {
    /**
     * Obtained once per builder; because the connection is stored on the manager, every method
     * sets it right before the calls that use it.
     */
    TemplateManager tm = null;    public ResourceBuilder() {
        tm = TemplateManager.getInstance();
    }    public String getNewQueryString(TemplateField field, String queryString) {
        // Uses a connection of its own, closed in finally on success and failure alike; returns
        // null if anything throws.
        Connection conn = null;
        String myQueryString = "";
        try {
            conn = ConnectionManager.getInstance().getConnection();
            tm.setConnection(conn);
            myQueryString = tm.getNewQueryString(field, queryString);
        } catch (Exception ex) {
            ex.printStackTrace();
            myQueryString = null;
        } finally {
            ConnectionManager.close(conn);
        }
        return myQueryString;
    }


    /**
     * Attaches the action class, the fields in the order the manager returns them, and the field
     * permissions; if any of these throws, the whole template is discarded and null returned, so a
     * partly built template never escapes. The manager is looked up again into a local variable
     * here rather than read from the tm field.
     */
    public Template createTemplate(Connection conn, int temp_Id,
                                   boolean haveField) {
        Template template = null;
        TemplateField[] fields = null;
        TemplateManager tm = null;
        tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        template = tm.makeTemplate(temp_Id);
        if (template != null) {
            try {
                template.setActionClass(tm.getTemplateActionClass(template));
                fields = tm.makeTempFields(temp_Id);
                if (fields != null && fields.length > 0) {
                    for (int i = 0; i < fields.length; i++)
                        template.add(fields[i]);
                }
                template.setFieldPermission(tm
                        .getTemplateFieldPermission(temp_Id));
            } catch (Exception ex) {
                ex.printStackTrace();
                template = null;
            }
        }
        return template;
    }



    /**
     * The overloads below map to getTableObjet; those without a haveField argument always load
     * fields.
     */
    public TableObject[] createAddTableObject(Connection conn, int temp_Id,
                                              boolean haveField) {
        return getTableObjet(conn, temp_Id, haveField, I_TemplateConstant.TABLE_OBJECT_TYPE_ADD);
    }



    public TableObject[] createViewTableObject(Connection conn, int temp_Id,
                                               boolean haveField) {
        return getTableObjet(conn, temp_Id, haveField, I_TemplateConstant.TABLE_OBJECT_TYPE_VIEW);
    }



    public TableObject[] createAddTableObject(Connection conn, int temp_Id) {
        return getTableObjet(conn, temp_Id, true, I_TemplateConstant.TABLE_OBJECT_TYPE_ADD);
    }



    /**
     * Loads with the mixed-compile type; createViewTableObject1 below uses the view-compile type.
     */
    public TableObject[] createAddTableObject1(Connection conn, int temp_Id) {
        return getTableObjet(conn, temp_Id, true, I_TemplateConstant.TABLE_OBJECT_TYPE_MIXED_COMPILE);
    }



    public TableObject[] createViewTableObject1(Connection conn, int temp_Id) {
        return getTableObjet(conn, temp_Id, true, I_TemplateConstant.TABLE_OBJECT_TYPE_VIEW_COMPILE);
    }



    public TableObject[] createViewTableObject(Connection conn, int temp_Id) {
        return getTableObjet(conn, temp_Id, true, I_TemplateConstant.TABLE_OBJECT_TYPE_VIEW);
    }



    public TableObject[] createTableObject(Connection conn, int temp_id,
                                           boolean haveField) {
        return getTableObjet(conn, temp_id, haveField, I_TemplateConstant.TABLE_OBJECT_TYPE_UPDATE);
    }



    public TableObject[] createQueryTableObject(Connection conn, int temp_Id) {
        return getTableObjet(conn, temp_Id, true, I_TemplateConstant.TABLE_OBJECT_TYPE_QUERY);
    }


    public TableObject[] createSubmitTableObject(Connection conn, int temp_Id) {
        return getTableObjet(conn, temp_Id, true, I_TemplateConstant.TABLE_OBJECT_TYPE_SUBMIT);
    }


    public TableObject[] createQueryTableObject(Connection conn, int temp_Id,
                                                boolean haveField) {
        return getTableObjet(conn, temp_Id, haveField, I_TemplateConstant.TABLE_OBJECT_TYPE_QUERY);
    }



    /**
     * Builds query table objects from a text definition instead of the database: entries are
     * separated by semicolons and each reads label,alias.field,type,operator,default. Every entry
     * needs all five parts and a dot in the second, else an exception is thrown; an alias the
     * cache does not know makes the whole result null. Fields of the same alias gather on one
     * table, and tables come back in the order their alias first appears.
     */
    public TableObject[] createQueryTableByString(Template template,
                                                  String define) throws Exception {
        if (define == null || define.trim().equals(""))
                return null;
        String[] fieldAttr = null;
        String[] arrTemp = null;
        int typeValue = -1;
        ArrayList list = new ArrayList();
        TableObject[] tables = null;
        TableObject table = null;
        TableField[] fields = null;
        int pos = -1;
        arrTemp = define.split(";");
        fields = new TableField[arrTemp.length];
        for (int j = 0; j < arrTemp.length; j++) {
            // The limit of 5 keeps any further commas inside the default value, so a,u.id,4,=,x,y
            // yields default x,y.
            fieldAttr = arrTemp[j].split(",", 5);
            fields[j] = new TableField();
            fields[j].setCnFieldName(fieldAttr[0]);
            // The alias is the text before the first dot and the field name everything after it,
            // so u.a.b gives alias u and field a.b.
            pos = fieldAttr[1].indexOf(".");
            table = getObject(template, list, fieldAttr[1]
                    .substring(0, pos));
            if (table == null) {
                return null;
            }
            fields[j].setFieldName(fieldAttr[1].substring(pos + 1));
            // Non-integer types are ignored; an odd type loses its lowest bit, so 7 becomes 6
            // while 4 stays 4, the same rule as SimpleListField.setFieldType.
            if (StringTools.isInteger(fieldAttr[2])) {

                typeValue = Integer.parseInt(fieldAttr[2], 10);
                if ((typeValue & 1) == 1) {
                    typeValue--;
                }
                fields[j].setFieldType(typeValue);
            }
            fields[j].setOperator(fieldAttr[3]);
            // A blank default is not set.
            if (!StringTools.isBlankStr(fieldAttr[4])) {
                fields[j].setDefaultValue(fieldAttr[4]);
            }
            if (table != null) {
                table.add(fields[j]);
                table.add2(fields[j]);
            }
        }
        if (list.size() > 0) {
            tables = new TableObject[list.size()];
            tables = (TableObject[]) list.toArray(tables);
        }
        return tables;
    }

    /**
     * Returns the table already collected for this alias, so repeated aliases share one object;
     * otherwise asks ObjectCache, keyed by the template's config or null without a template, for
     * the table name and business name, and appends a new table to the list. Null means the alias
     * is unknown.
     */
    private TableObject getObject(Template template, ArrayList list,
                                  String alias) {
        TableObject table = null;
        String[] temp = null;
        for (int i = 0; i < list.size(); i++) {
            if (((TableObject) list.get(i)).getAlias().equals(alias))
                return (TableObject) list.get(i);
        }
        String tempConfig = (template == null) ? null : template.getTempConfig();
        temp = ObjectCache.getInstance(tempConfig, null).getTableByAlias(alias);
        if (temp != null) {
            table = TableObject.getInstance();
            table.setAlias(alias);
            table.setTableName(temp[0]);
            table.setBusinessName(temp[1]);
            list.add(table);
        }
        return table;
    }

    public TableField getTableFieldByTemplateField(
            TemplateField field, Connection conn) {
        // Opens a connection only when none is given and closes only that one; a caller's
        // connection stays open. Returns null on any exception.
        Connection _conn = conn;
        try {
            if (conn == null)
                _conn = ConnectionManager.getInstance().getConnection();
            tm.setConnection(_conn);
            return tm.getTableFieldByTemplateField(field);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (conn == null)
                ConnectionManager.close(_conn);
        }
    }

    /**
     * Loads the tables for the given type, then, when haveField is set, each table's fields for
     * the same type. System fields go to the system list and the rest to the regular list, and
     * every field is also passed to add2. Any exception discards the whole array and yields null.
     */
    private TableObject[] getTableObjet(Connection conn, int temp_Id,
                                        boolean haveField, int type) {
        TableObject[] tables = null;
        TableField[] fields = null;
        try {
            tm.setConnection(conn);
            tables = tm.makeTableObject(temp_Id, type);
            if (tables != null && haveField) {
                for (int i = 0; i < tables.length; i++) {
                    fields = tm.makeTableField(temp_Id, tables[i], type);
                    if (fields != null && fields.length > 0) {
                        for (int j = 0; j < fields.length; j++) {
                            if (fields[j].isSystemField())
                                tables[i].addSysField(fields[j]);
                            else
                                tables[i].add(fields[j]);
                            tables[i].add2(fields[j]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            tables = null;
        }
        return tables;
    }



    /**
     * Same steps as createListObject, but the list is found by list id through makeListObject1.
     * With haveField false the bare list object is returned.
     */
    public ListObject createListObject1(Connection conn, int listId,
                                        boolean haveField) {
        ListObject listObject = null;
        ListField[] listFields = null;
        ListLinkObject[] listLinks = null;
        try {
            tm.setConnection(conn);
            listObject = tm.makeListObject1(listId);
            if (listObject == null || !haveField) {
                return listObject;
            }
            listFields = tm.makeListField(listObject.getId());
            if (listFields != null) {
                for (int i = 0; i < listFields.length; i++) {
                    if (listFields[i] != null) {
                        listLinks = tm.makeListLinkObject(listFields[i]
                                .getList_Id(), listFields[i].getListFieldId());
                        if (listLinks != null) {
                            for (int j = 0; j < listLinks.length; j++) {
                                if (listLinks[j] != null)
                                    listFields[i].add(listLinks[j]);
                            }
                        }
                        // Called after this field's links are attached and before the field joins
                        // the list.
                        listFields[i].parseUrlOpration();
                        listObject.add(listFields[i]);
                    }
                }
            }
            // Runs after all fields are added because the parser receives the list object itself.
            setListFieldExpression(listObject, tm);
            return listObject;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The manager returns expression text keyed by list field id as an Integer; each field with an
     * entry gets a freshly parsed node. A parse failure is printed and leaves only that field
     * without a node, and the other fields are still processed.
     */
    private void setListFieldExpression(ListObject list, TemplateManager tm) throws java.lang.Exception {
        ListFieldParser parser = null;
        SimpleNode node = null;
        String content = null;
        Map m = tm.getListFieldExpression(list.getId());
        if (m.size() > 0) {
            for (int i = 0; i < list.length(); i++) {
                content = (String)m.get(new Integer(list.get(i).getListFieldId()));
                if (content != null) {
                    parser = new ListFieldParser();
                    try {
                        node = parser.parse(content, list,
                                list.get(i).getListFieldId() + "");
                        list.get(i).setExpressionNode(node);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }



    /**
     * Looks the list up by template id; null fields and null link entries are skipped, and any
     * exception yields null.
     */
    public ListObject createListObject(Connection conn, int temp_Id,
                                       boolean haveField) {
        ListObject listObject = null;
        ListField[] listFields = null;
        ListLinkObject[] listLinks = null;
        try {
            tm.setConnection(conn);
            listObject = tm.makeListObject(temp_Id);
            if (listObject == null || !haveField) {
                return listObject;
            }
            listFields = tm.makeListField(listObject.getId());
            if (listFields != null) {
                for (int i = 0; i < listFields.length; i++) {
                    if (listFields[i] != null) {
                        listLinks = tm.makeListLinkObject(listFields[i]
                                .getList_Id(), listFields[i].getListFieldId());
                        if (listLinks != null) {
                            for (int j = 0; j < listLinks.length; j++) {
                                if (listLinks[j] != null)
                                    listFields[i].add(listLinks[j]);
                            }
                        }
                        listFields[i].parseUrlOpration();
                        listObject.add(listFields[i]);
                    }
                }
            }
            setListFieldExpression(listObject, tm);
            return listObject;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }




    /**
     * Builds a quoted, comma separated alias list, skipping null and empty entries, so {"a", "",
     * "b"} gives 'a' ,'b'. A null array returns null; if every entry is empty the empty string is
     * passed on. Exceptions are not caught here.
     */
    public TableObject[] createTableObjectByAlias(String[] aliases,
                                                  Connection conn) {
        String aliasString = "";
        if (aliases == null)
            return null;
        for (int i = 0; i < aliases.length; i++) {
            if (aliases[i] != null && !aliases[i].equals("")) {
                if (!aliasString.equals(""))
                    aliasString = aliasString + " ,";
                aliasString = aliasString + "\'" + aliases[i] + "\'";
            }
        }
        tm.setConnection(conn);
        return tm.makeTableObjectbyAlias(aliasString);
    }


    /**
     * Returns null when the manager throws.
     */
    public I_HtmlUnit createHtmlUnit(int id, Connection conn) {
        I_HtmlUnit hu = null;
        try {
            tm.setConnection(conn);
            hu = tm.getHtmlUnit(id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hu;
    }


    /**
     * Returns null when the manager throws.
     */
    public ArrayList createFieldVerify(Connection conn) {
        try {
            tm.setConnection(conn);
            return tm.getFieldVerifyDefine();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
