/*
 * Builds a template parser for a template id through the shared TemplateDefineManager, which is
 * bound to the given connection before each load. The parser is created first. Its fields are
 * added unless the caller turns that off. Then a permission map keyed by form control name is
 * parsed and attached. Any failure in these steps is printed and the method returns null.
 */
package net.zalrovia.templatedefine.eo;

import java.sql.Connection;
import java.util.HashMap;

import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;

public class ParserBuilder {
    TemplateDefineManager tdm = null;

    public ParserBuilder() {
        tdm = TemplateDefineManager.getInstance();
    }

    /**
     * @param temp_Id int
     * @return A_TemplateParser
     */
    public A_TemplateParser getTemplateParser(Connection conn, int temp_Id) {
        return getTemplateParser(conn, temp_Id, true);
    }

    /**
     * @param temp_Id int
     * @return A_TemplateParser
     */
    public A_TemplateParser getTemplateParser(Connection conn, int temp_Id, boolean haveField) {
        A_TemplateParser parser = null;
        TemplateField[] itemFields = null;
        try {
            // The manager comes from getInstance, so the connection is set here before each make
            // call.
            tdm.setConnection(conn);
            parser = tdm.makeTemplateParser(temp_Id);
            if (parser != null && haveField) {
                itemFields = tdm.makeTempFields(temp_Id);
                if (itemFields != null && itemFields.length > 0) {
                    for (int i = 0; i < itemFields.length; i++)
                        parser.add(itemFields[i]);
                }
            }

            String permission = tdm.getTemplateFieldPermission(temp_Id);
            if (permission != null) {
                int pos = -1;
                HashMap maps = new HashMap();
                PermissionBean pb;
                StringBuffer message = parser.getCompileAlertMessage();
                // Each CRLF-separated line has the form "<formCtrlName> <expression>". The text
                // before the first space keys the map, and the rest goes to PermissionBean.init.
                String[] temp = permission.split("\r\n");

                for (int i = 0; i < temp.length; i++) {
                    try {
                        pos = temp[i].indexOf(" ");
                        pb = new PermissionBean();
                        // A line with no space gives pos -1, so substring(0, -1) throws before
                        // init runs. The error text is appended to the compile alert message and
                        // that line is skipped. A repeated control name replaces the earlier
                        // entry.
                        pb.init(temp[i].substring(pos + 1), temp[i].substring(0, pos));
                        maps.put(temp[i].substring(0, pos), pb);
                    }
                    catch(Exception ex) {
                        message.append("<br>" + ex.getMessage());
                    }
                }
                parser.fieldPermission = maps;
            }
        } catch (Exception e) {
            e.printStackTrace();
            parser = null;
        }
        return parser;
    }
}
