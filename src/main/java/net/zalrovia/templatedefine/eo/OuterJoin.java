/*
 * Passes join expressions and their tables to the shared CommonSqlParser instance to build the
 * outer-join SQL string.
 */
package net.zalrovia.templatedefine.eo;

import net.gartania.engine.CommonSqlParser;
import net.gartania.engine.TableObject;

public class OuterJoin {
    public String getOuterJionString(String[] join, TableObject[] itemTables) throws Exception {
        return CommonSqlParser.getInstance().getOuterJionString(join, itemTables);
    }
}
