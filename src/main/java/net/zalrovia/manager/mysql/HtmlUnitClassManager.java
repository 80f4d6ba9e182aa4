/*
 * Supplies MySQL SQL for the tree of HTML unit classes stored in HtmlUnitClassDefine_sys. Tree
 * position is held in a hierarchy code: top-level codes are 3 characters long, and each child code
 * is its parent's code plus 3 more. Moving a subtree takes two steps: first mark the codes with a
 * '$' prefix, then rewrite the marked prefix to the new one.
 */
package net.zalrovia.manager.mysql;

import net.zalrovia.manager.SequenceManager;

public class HtmlUnitClassManager extends net.zalrovia.manager.HtmlUnitClassManager
{
    /**
     * 获得子树的层次编码比较语句对象：select .. from ...   //注意sql语句的最后一条select是集合中层次编码最大的的子层次编码
     */
    protected String getChildHierarchySql(int id)
    {
        // The first select returns the node's own code and the second returns its largest
        // direct-child code; when there are no children, the max is null. Union removes duplicate
        // rows.
        String sql = "select hierarchy,0 from HtmlUnitClassDefine_sys where Id=" + id
               + " union select max(a.hierarchy),0 from HtmlUnitClassDefine_sys a,HtmlUnitClassDefine_sys b where b.id=" + id
               + " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3"  ;

        return sql;
    }

    /**
     * 获得顶层节点中最大的层次编码的语句对象：select .. from ...
     */
    protected String getChildHierarchySql1()
    {
        String sql = "select max(hierarchy) from HtmlUnitClassDefine_sys where length(hierarchy)=3" ;

        return sql;
    }

    /**
     * 获得添加定义语句对象：insert ...
     */
    @Override
    protected String getAddHtmlUnitClassSql()
    {
       // Id selection follows the same sequence-or-max+1 pattern, and the aggregate guarantees a
       // single inserted row on an empty table.
       int seq = new SequenceManager("hclass", conn).getNextSequence();
        String id = null;
        if (seq > 0) {
            id = "IFNULL(max(" + seq + ")," + seq + ")";
        } else {
            id = "IFNULL(max(Id),0)+1";
        }
        String sql =  "Insert into HtmlUnitClassDefine_sys(Id,parentId,Type,name,hierarchy) select " +
                      id + ",?,?,?,?  from HtmlUnitClassDefine_sys" ;

        return sql;
    }

    /**
     * 获得移动后重新定义层次编码的语句对象
     */
    protected String getUpdateHtmlUnitClassSql(String len,String oldHierarchy)
    {
        // Every code whose first len characters are in oldHierarchy gets a '$' prefix, which marks
        // the whole subtree before it is renamed.
        return "update HtmlUnitClassDefine_sys  set hierarchy=concat('$',hierarchy) where left(hierarchy," + len + ") in('" + oldHierarchy + "')" ;
    }

    /**
     * 将标识$的层次编码替换成新的层次编码
     */
    protected String getOrderOneHtmlUnitClass(String resHierarchy,String newHierarchy)
    {
        // With old "001" and new "002005", the code "$001003" matches on its first 4 characters;
        // substring from position 5 gives "003", so the result is "002005003".
        return "update HtmlUnitClassDefine_sys set hierarchy=concat('" + newHierarchy + "',substring(hierarchy," + (resHierarchy.length() + 2) + "))" +
                    " where left(hierarchy," + (resHierarchy.length() + 1) + ")='$" + resHierarchy + "'" ;
    }
}
