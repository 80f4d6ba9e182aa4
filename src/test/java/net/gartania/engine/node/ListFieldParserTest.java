/*
 * Compiles list column scripts with ListFieldParser against a two-column list and renders them row
 * by row through QueryListContext. The first test traces if, else-if, modulo and arithmetic over
 * three rows. The second expects an Exception for each of four malformed scripts.
 */
package net.gartania.engine.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import net.gartania.engine.ListField;
import net.gartania.engine.ListFieldBean;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListResult;
import net.gartania.engine.node.context.QueryListContext;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.common.MapObject;

class ListFieldParserTest {

    /**
     * The id is used both as the list field id and the field id.
     */
    private static ListField field(int id, String title, String alias, int type) {
        ListField f = new ListField();
        f.setListFieldId(id);
        f.setListItemName(title);
        f.setFieldAlias(alias);
        f.setField_Id(id);
        f.setFieldType(type);
        return f;
    }

    private static ListObject list() {
        // The column order, 金额 then 名称, matches the order of values in each data row below.
        ListObject list = ListObject.getInstance("mysql");
        list.add(field(1, "金额", "t.amount", 1));
        list.add(field(2, "名称", "t.name", 0));
        return list;
    }

    /** The column script as ResourceBuilder parses it and ListFieldBean renders it per row. */
    @Test
    void scriptBranchesAndArithmeticPerRow() throws Exception {
        // value[金额] names a column by its title, and value[t_name] by its alias with the dot
        // written as an underscore.
        String script = "if(value[金额] >= 10000){\r\n"
                + "  print(\"大额:\" + value[金额])\r\n"
                + "}else if(value[金额] % 2 == 1){\r\n"
                + "  print(\"奇数\")\r\n"
                + "}else{\r\n"
                + "  n = value[金额] * 2 + 1\r\n"
                + "  print(value[t_name] + \":\" + n)\r\n"
                + "}";
        ListObject list = list();
        SimpleNode node = new ListFieldParser().parse(script, list, "1");

        ListResult rows = new ListResult();
        // 20000 takes the first branch and 7 is odd. For 8, the else branch computes 8*2+1 = 17
        // and prints 丙:17.
        String[][] data = { { "20000", "甲" }, { "7", "乙" }, { "8", "丙" } };
        for (int r = 0; r < data.length; r++) {
            ListObjectBean row = new ListObjectBean(r);
            for (int c = 0; c < 2; c++) {
                // Each row gets new beans for both columns, holding the raw strings, and the
                // script's comparisons and arithmetic treat 金额 as a number.
                ListFieldBean bean = ListFieldBean.getInstance(list.get(c), null);
                bean.setOriginalValue(data[r][c]);
                row.add(bean);
            }
            rows.add(row);
        }
        // One context serves all rows, and setDataRows selects the row before each render.
        QueryListContext context = new QueryListContext(list, new MapObject(new HashMap(), null), null);
        context.setListResult(rows);
        String[] expected = { "大额:20000", "奇数", "丙:17" };
        for (int r = 0; r < data.length; r++) {
            context.setDataRows(r);
            StringWriter w = new StringWriter();
            node.render(context, w, "UTF-8");
            assertEquals(expected[r], w.toString());
        }
    }

    /** ListItemManagerAction and ResourceBuilder catch Exception around the parse. */
    @Test
    void syntaxErrorsAreExceptions() {
        // Each of these fails while parsing, before any render.
        String[] bad = {
            "print(value[金额] # 2)",                 // unknown character
            "print(\"abc)",                           // string never closed
            "if(value[金额] > 1){ print(\"x\")",      // block never closed
            "print(value[不存在])",                   // unknown column
        };
        for (String text : bad) {
            // A fresh list is built for each attempt.
            assertThrows(Exception.class, () -> new ListFieldParser().parse(text, list(), "1"), text);
        }
    }
}
