/*
 * Builds Oracle-dialect SQL text for a resource tree stored in ResourceDefine, and for the join
 * clauses of multi-table queries. In the tree, each node's Hierarchy code extends its parent's
 * code by three characters. getTopNodeSql, getCommonNodeSql and getNextSql only return query
 * strings. getPathNode runs queries on a connection the caller supplies: it walks up from one node
 * and returns the path as children of a new ItemNode. A method argument of 0 reads the url column
 * of ResourceDefine; any other value takes FileName from ResourceDefine_ext through an outer join.
 */
package net.gartania.engine.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.gartania.engine.common.ItemNode;
import net.sylaria.common.ConnectionManager;

/**
 * Oracle subclass of the engine's CommonSqlParser; userId, read in getCommonNodeSql, is inherited
 * and, when not null, limits branch rows to those whose Creator equals it.
 */
public class CommonSqlParser extends net.gartania.engine.CommonSqlParser{
    /**
     * 拆分表关联条件语句
     * 
     * @param relation 表关系的字符串描述
     * @return String[] 拆分后的关联条件
     */

    public String[] splitRelation(String relation) {
        String[] arrTemp = null;
        String tempSql = null;
        // indexOf is case-sensitive, so only a lowercase " where " is found; without it, or with
        // null input, the result is null rather than an empty array.
        if (relation != null && relation.indexOf(" where ") != -1) {
            tempSql = relation.substring(relation.indexOf(" where ")
                    + " where ".length());
            // Removing every (+) and folding any case of " and " to " And " lets one split do the
            // work, e.g. "... where a.id=b.id(+) AND a.x=1" gives {"a.id=b.id", "a.x=1"}.
            tempSql = tempSql.replaceAll("\\(\\+\\)", "");
            tempSql = tempSql.replaceAll("\\s(a|A)(N|n)(D|d)\\s", " And ");
            arrTemp = tempSql.split(" And ");
        }
        return arrTemp;
    }

    /**
     * 获取资源树树根
     * 
     * @param id 树根Id
     * @param method 树类别参数
     * @return sql 指定树根信息的查询SQL语句
     */
    public String getTopNodeSql(String id, int method) {
        String sql = null;

        // With any method other than 0 the left outer join still returns a node that has no
        // ResourceDefine_ext row, with a null Url.
        if (method == 0)
            sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where id="
                    + id;
        else
            sql = "select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ResourceDefine_ext c on a.Id=c.Id"
                    + " where a.Id=" + id + " order by a.Hierarchy";
        return sql;
    }

    /**
     * 获取各种树枝点
     * 
     * @param topId 树根Id
     * @param method 树类别参数
     * @return sql 获取树枝点的查询SQL语句
     */
    public String getCommonNodeSql(int topId, int method) {
        StringBuffer sqlBuf = new StringBuffer();

        // -999999 is the sentinel for the whole tree: no parent filter and no Creator filter,
        // every row ordered by Hierarchy.
        if (topId != -999999) //非首节点查询
        {
            if (method == 0) {
                // b is the given parent, and row a qualifies when b's Hierarchy is a prefix of a's
                // and a's is longer, so descendants at every depth come back but not b itself;
                // Oracle treats a substr position of 0 as 1.
                sqlBuf
                        .append(
                                "select a.Id,a.Name,a.Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine b where ")
                        .append(
                                "b.hierarchy=substr(a.Hierarchy, 0,LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)")
                        .append(" and b.Id=").append(topId);
                if (userId != null)
                    sqlBuf.append(" And a.Creator='").append(userId).append("'");
                // Sorting by Hierarchy puts each parent before its children, because a prefix
                // sorts ahead of its extensions.
                sqlBuf.append(" order by a.Hierarchy");
            } else { //查询类别为1的树枝状信息
                sqlBuf
                        .append(
                                "select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine b,ResourceDefine_ext c where ")
                        .append(
                                "b.hierarchy=substr(a.Hierarchy, 0,LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)")
                        .append(" and b.Id=" + topId + " and a.Id=c.Id(+)");

                if (userId != null)
                    sqlBuf.append(" And a.Creator='").append(userId).append("'");
                sqlBuf.append(" order by a.Hierarchy");
            }

        } else {//首节点查询
            if (method == 0) {
                sqlBuf
                        .append("select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine");

                sqlBuf.append(" order by Hierarchy");
            } else {//查询类别为1的树枝状信息
                sqlBuf
                        .append(
                                "select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine_ext c ")
                        .append("where a.Id=c.Id(+)");

                sqlBuf.append(" order by a.Hierarchy");
            }
        }

        return sqlBuf.toString();
    }

    /**
     * 获取下个节点SQL
     * 
     * @param hierarchy 当前节点层级参数
     * @param method 树类别参数
     * @return String 下个节点SQL
     */
    private String getNextSql(String hierarchy, int method) {
        String sql = null;

        // getPathNode uses this to fetch the ancestor whose code equals the trimmed hierarchy,
        // with the same column set and method switch as getTopNodeSql.
        if (method == 0)
            sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Hierarchy="
                    + hierarchy;
        else
            sql = "select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine_ext b where a.Id=b.Id(+) and a.Hierarchy="
                    + hierarchy;

        return sql;
    }

    /**
     * @param id
     ** 起始节点ID
     * @param method
     ** 树类别参数
     * @param maxLevel
     ** 返回树的最大级别
     * @param conn
     ** 数据库连接
     * 
     * @return
     ** 返回树根节点
     * 
     */
     public ItemNode getPathNode(String id, int method, int maxLevel,
            Connection conn) throws Exception {
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;

        ArrayList list = new ArrayList();
        String hierarchy = null;
        // topNode receives the start node's Name and Url but no Id, and becomes the parent of the
        // whole path.
        ItemNode topNode = new ItemNode();

        if (method == 0) {
            sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Id="
                    + id;
        } else {
            sql = "select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine_ext b"
                    + " where a.Id=b.Id(+) and a.Id=" + id;
        }
        // One Statement serves every query; under JDBC each executeQuery closes the statement's
        // previous ResultSet, so the finally block only has to close the last one.
        smt = conn.createStatement();
        try {
        rs = smt.executeQuery(sql);
        if (rs.next()) {
            ItemNode node = new ItemNode();

            hierarchy = rs.getString("Hierarchy");
            // The start node's Id comes from the id argument, so id must be numeric text after
            // trimming, or parseInt throws.
            node.setId(Integer.parseInt(id.trim()));
            topNode.setName(rs.getString("Name"));
            node.setName(rs.getString("Name"));
            topNode.setUrl(rs.getString("Url"));
            node.setUrl(rs.getString("Url"));
            list.add(node);
        }

        // 逐级向上查找父节点, 每级层级编码占3位
        while (hierarchy != null && hierarchy.length() > maxLevel * 3) {
            hierarchy = hierarchy.substring(0, hierarchy.length() - 3);

            sql = getNextSql(hierarchy, method);
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                ItemNode node = new ItemNode();

                // The Hierarchy is read back from the row, so the next pass trims the stored
                // value.
                hierarchy = rs.getString("Hierarchy");
                node.setId(rs.getInt("Id"));
                node.setName(rs.getString("Name"));
                node.setUrl(rs.getString("Url"));
                list.add(node);
            } else {
                // A missing ancestor ends the walk early, and the nodes found so far are kept.
                break;
            }
        }

        if (list.size() > 0) {
            // The list runs from the start node upward; adding in reverse makes the highest
            // ancestor topNode's first child and the start node its last.
            for (int i = list.size() - 1; i >= 0; i--)
                topNode.add((ItemNode) list.get(i));
        }
        
        } finally {
            // The nested finally still closes the statement when closing the ResultSet throws.
            try {
                if (rs != null)
                    rs.close();
            } finally {
                ConnectionManager.close(smt);
            }
        }

        return topNode;
    }
     
     
     /**
      * 获取多表查询的外来键SQL条件
      * 
      * @param join 多表查询的连接条件
      * @param itemTables 业务表对象
      * @return String 返回构造完成的外来键SQL条件
      * @throws Exception 服务异常对象
      */
     public String getOuterJionString(String[] join,
             net.gartania.engine.TableObject[] itemTables) throws Exception {
         // addedAlias serves as a seen-set twice: first for table aliases, so each alias is listed
         // once with the first table that carries it, then for whole join conditions, so a
         // repeated condition is emitted once.
         LinkedHashMap addedAlias = new LinkedHashMap();
         StringBuffer fromPart = new StringBuffer();
         StringBuffer outerJoinStr = new StringBuffer();
         String right = "";
         String left = "";
         if (itemTables != null) {
             for (int x = 0; x < itemTables.length; x++) {
                 if (!addedAlias.containsKey(itemTables[x].getAlias())) {
                     if (fromPart.length() > 0) {
                         fromPart.append(",");
                     }
                     fromPart.append(itemTables[x].getTableName() + " "
                             + itemTables[x].getAlias());
                     addedAlias.put(itemTables[x].getAlias(),
                             itemTables[x].getTableName());
                 }
             }

             if (fromPart.length() > 0) {
                 fromPart.insert(0, " from ");
             }

             int _pos;
             for (int y = 0; y < join.length; y++) {
                 if (!addedAlias.containsKey(join[y])) {
                     if (outerJoinStr.length() > 0) {
                         outerJoinStr.append(" and ");
                     }
                     _pos = join[y].indexOf("=");
                     if (_pos != -1) {
                         left = join[y].substring(0, _pos);
                         right = join[y].substring(_pos + 1);

                         // A right side holding a dot that is not a form. or session. reference is
                         // read as another table's column, so "a.x=b.y" becomes "a.x=b.y(+)"; a
                         // constant or form value marks the left side instead, e.g. "a.x=1"
                         // becomes "a.x(+)=1".
                         if (right.indexOf(".") != -1
                                 && right.toLowerCase().indexOf("form.") == -1
                                 && right.toLowerCase().indexOf("session.") == -1)
                             outerJoinStr.append(join[y]).append("(+)");
                         else
                             outerJoinStr.append(left).append("(+)=").append(
                                     right);

                     }
                     addedAlias.put(join[y], join[y]);

                 }
             }

             if (outerJoinStr.length() > 0) {
                 outerJoinStr.insert(0, " where ");
             }
         } else {
             // A null itemTables raises an exception instead of yielding an empty clause.
             throw new Exception("业务表的个数为空");
         }
         // The result has the shape " from T1 a,T2 b where a.x=b.y(+)", and either part is empty
         // when nothing was added to it.
         return fromPart.toString() + outerJoinStr.toString();
     }


}
