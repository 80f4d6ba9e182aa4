/*
 * Builds MySQL query text for a resource tree kept in ResourceDefine, whose Hierarchy column holds
 * each node's path at three characters per level. With method 0, Url is read from ResourceDefine
 * itself; with any other method, FileName is taken from ResourceDefine_ext through a left outer
 * join. getPathNode walks up from one node by running the exact-Hierarchy lookups that getNextSql
 * builds, and string values placed in quotes pass through escapeSql first. Another part splits
 * relation text into single join conditions and turns such conditions into one from clause with
 * left outer joins.
 */
package net.gartania.engine.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.gartania.engine.TableObject;
import net.gartania.engine.common.ItemNode;

/*
 * 构造基本的SQL
 */


public class CommonSqlParser extends net.gartania.engine.CommonSqlParser  {



	/*
    * 分隔存储两个表间关联关系的字符串数组，其格式可能是：
    * left outer join A on A.a=B.a left outer join B on A.id=B.cId
    *
    * 也可能是：
    * A.a=B.a and A.id=B.id And A.a=C.a
    */
   public String[] splitRelation(String relation) {
      String[] arrTemp = null;
      String tempJoinSql = null;
      ArrayList list = new ArrayList();

      if(relation!=null)
      {
        // Join form: only the text after the first " left outer join " and before " where " (or
        // the end) is scanned, and each " on " clause up to the next join becomes one or more
        // conditions.
        if(relation.indexOf(" left outer join ")!=-1)
        {
          int posTemp = -1;
          int pos1 = relation.indexOf(" left outer join ") +
              " left outer join ".length();
          int pos2 = relation.indexOf(" where ");

          if (pos2 == -1)
            pos2 = relation.length();

          tempJoinSql = relation.substring(pos1, pos2);

          pos1 = 0;
          // Example: "A on A.a=B.a left outer join B on A.id=B.cId" yields "A.a=B.a", then
          // "A.id=B.cId", because each condition runs from after " on " to the next " left outer
          // join " or the end.
          while ((posTemp = tempJoinSql.indexOf(" on ", pos1)) != -1) {
             pos2 = tempJoinSql.indexOf(" left outer join ", posTemp);

             if (pos2 == -1)
                pos2 = tempJoinSql.length();
             splitRelation1(tempJoinSql.substring(posTemp + 4, pos2), list);
             // Moves past the separator so the next " on " search starts inside the following
             // join; once pos2 is the text length, pos1 is beyond it and indexOf returns -1, which
             // ends the loop.
             pos1 = pos2 + " left outer join ".length() + 1;
          }

          // When no " on " was found the list is empty and null is returned.
          if (list.size() > 0) {
             arrTemp = new String[list.size()];
             arrTemp = (String[]) list.toArray(arrTemp);
          }
        }
        else if(relation.indexOf(" where ")!=-1)
        {
          relation = relation.substring(relation.indexOf(" where ")+" where ".length());
          // Rewrites " and " in any letter case, with any whitespace around it, to " And " so a
          // single split separates the conditions.
          relation = relation.replaceAll("\\s(a|A)(N|n)(D|d)\\s"," And ");
          arrTemp = relation.split(" And ");
        }
      }

      // Null comes back when relation is null, when it has neither " left outer join " nor " where
      // ", or when the join form gives no conditions.
      return arrTemp;
   }

   private void splitRelation1(String subRelation, ArrayList list) {
      // A clause joined by "and" is split into separate conditions; otherwise the whole clause is
      // one condition.
      if (subRelation.toLowerCase().indexOf(" and ") != -1) {
        String[] temp = subRelation.replaceAll("\\s(a|A)(N|n)(D|d)\\s", " and ").split(" and ");

         for (int i = 0; i < temp.length; i++) {
            list.add(temp[i]);
         }
      }
      else
         list.add(subRelation);
   }

   //转义SQL字符串常量中的引号和反斜杠
   private static String escapeSql(Object value) {
      // Backslashes are doubled before quotes so the added quotes are not touched again; for
      // example it's becomes it''s, and a null value becomes the text null.
      return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
   }

   public String getTopNodeSql(String id, int method) {
      String sql = null;


      // A non-numeric id throws NumberFormatException before any SQL is built, and the parsed int
      // is put into the SQL without quotes.
      int nodeId = Integer.parseInt(id.trim());

      if (method == 0) {
         sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where id=" +
             nodeId;
      }
      else {
         sql = "select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a " +
             "left outer join ResourceDefine_ext c on a.Id=c.Id where a.Id=" +
             nodeId + " order by a.Hierarchy";
      }

      return sql;
   }

   public String getCommonNodeSql(int topId, int method) {
     StringBuffer sqlBuf = new StringBuffer();
     // topId -999999 selects every node, limited only by userId; any other value selects the nodes
     // below that node.
     if(topId!=-999999)
     {
         if (method == 0) {
           // b is the top node and a any node whose Hierarchy starts with b's and is longer: with
           // b at "001", a row at "001002" or "001002003" matches, but "001" itself does not.
           sqlBuf.append("select a.Id,a.Name,a.Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine b where ")
             .append("b.hierarchy=LEFT(a.Hierarchy, LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)")
                 .append(" and b.Id=").append(topId);

           if(userId!=null)
             sqlBuf.append(" And a.Creator='").append(escapeSql(userId)).append("'");

           // Ordering by Hierarchy puts each parent before its children, because a prefix sorts
           // ahead of longer strings that start with it.
           sqlBuf.append(" order by a.Hierarchy");
         }
         else {
           sqlBuf.append("select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine b, ResourceDefine a left outer join ")
        		   .append("ResourceDefine_ext c on a.Id=c.Id  where ")
             .append("b.hierarchy=LEFT(a.Hierarchy, LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)")
                 .append(" and b.Id=").append(topId);

           if(userId!=null)
             sqlBuf.append(" And a.Creator='").append(escapeSql(userId)).append("'");

           sqlBuf.append(" order by a.Hierarchy");

         }
     }
     else
     {
         if (method == 0) {
		
	   sqlBuf.append("select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine");

           if(userId!=null)
             sqlBuf.append(" where Creator='").append(escapeSql(userId)).append("'");

           sqlBuf.append(" order by Hierarchy");
         }
         else {

           sqlBuf.append("select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ")
        	 .append("ResourceDefine_ext c on a.Id=c.Id");

           if(userId!=null)
             sqlBuf.append(" where a.Creator='").append(escapeSql(userId)).append("'");

           sqlBuf.append(" order by a.Hierarchy");
         }
     }

      return sqlBuf.toString();
   }


   /**
    * Finds the single node whose Hierarchy equals the given path; getPathNode uses it to fetch
    * each ancestor.
    */
   private String getNextSql(String hierarchy, int method) {
      String sql = null;


      if (method == 0) {
         sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Hierarchy='" +
             escapeSql(hierarchy) + "'";
      }
      else {
         sql = "select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a " +
             "left outer join ResourceDefine_ext b on a.Id=b.Id where Hierarchy='" +
             escapeSql(hierarchy) + "'";
      }

      return sql;
   }


   public ItemNode getPathNode(String id, int method, int maxLevel,
                               Connection conn) throws Exception
   {
   String sql = null;
   Statement smt = null;
   ResultSet rs = null;
   String hierarchy = null;
   ItemNode node;
   ItemNode topNode = new ItemNode();

   ArrayList list = new ArrayList();

   // The start node is looked up by Id with a bound parameter; its ancestors are then found by
   // Hierarchy through smt.
   if(method==0)
     sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Id=?";
   else
     sql = "select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a " +
     " left outer join ResourceDefine_ext b on a.Id=b.Id where a.Id=?";

   PreparedStatement ps = conn.prepareStatement(sql);
   try {
   ps.setInt(1, Integer.parseInt(id.trim()));
   rs = ps.executeQuery();
   // One plain Statement is reused for every ancestor query; the finally block closes it together
   // with the last result set and ps.
   smt = conn.createStatement();
   if(rs.next())
   {
     node = new ItemNode();
     hierarchy = rs.getString("Hierarchy");

     node.setId(Integer.parseInt(id.trim()));
     node.setName(rs.getString("Name"));
     node.setUrl(rs.getString("Url"));
     list.add(node);

     // maxLevel -1 is treated as 0, so the climb goes up to the top level; if the id has no row,
     // hierarchy stays null and the loop below does not run.
     if(maxLevel==-1)
       maxLevel = 0;
   }

   //每级Hierarchy占3个字符，逐级向上查找父节点
   while ( (hierarchy != null) &&
          (hierarchy.length() > (maxLevel+1) * 3))
   {
     // Example: for "001002003" with maxLevel 0 the limit is 3 characters, so "001002" and then
     // "001" are looked up and the climb stops at length 3; with maxLevel 1 it stops after
     // "001002".
     hierarchy = hierarchy.substring(0, hierarchy.length() - 3);
     sql = getNextSql(hierarchy, method);

     rs = smt.executeQuery(sql);
     // If an ancestor row is missing, the climb stops there, so the path holds only the nodes
     // found so far.
     if(rs.next())
     {
       node = new ItemNode();
       hierarchy = rs.getString("Hierarchy");

       node.setId(rs.getInt("Id"));
       node.setName(rs.getString("Name"));
       node.setUrl(rs.getString("Url"));
       list.add(node);
     }
     else
       break;
   }

   // The list runs from the start node upward, so it is walked backwards to add the top-most node
   // to topNode first and the start node last.
   for(int i=(list.size()-1); i>=0; i--)
   {
     node = (ItemNode)list.get(i);
     topNode.add(node);
   }

   return topNode;
   } finally {
     if(rs!=null)
       rs.close();
     if(smt!=null)
       smt.close();
     ps.close();
   }
   }


   /*
   * 主要功能：根据关联条件构造外连接字符串
   *
   * 有效的表的别名的格式：
   *   Form.aaa
   *   A.Creator=B.Creator
   *
   * 右表为Form或Session的条件直接以and追加
   */
  public String getOuterJionString(String[] join, TableObject[] itemTables)
      throws Exception
  {
      // Keys are "left,right" alias pairs and values the text built for that pair: a left outer
      // join with its on clause, or " and " conditions alone when the right side is Form, Session
      // or has no alias.
      StringBuffer bufOuter = new StringBuffer();
      LinkedHashMap addedAlias = new LinkedHashMap();
      // Its length stays 2 until the first table is placed in the from part, so only the left
      // table of the first new join pair starts the from clause.
      StringBuffer addedTables = new StringBuffer("\r\n");
      StringBuffer fromPart = new StringBuffer();
      String leftAlias = null;
      String rightAlias = null;
      String outerJoinStr = null;
      int index = -1;
      int pos = -1;
      int pos1 = -1;
      String tmp;

      for(int x=0; x<join.length; x++)
      {
        //获得左表的别名
        pos = join[x].indexOf(".");
        if(pos!=-1)
        {
          leftAlias = join[x].substring(0,pos);

          //获得右表的别名
          pos1 = join[x].indexOf("=");
          if(pos1!=-1)
          {
            // The right alias is taken from just after "=" up to the next "."; with no "." there,
            // the right side is a constant and rightAlias becomes null.
            pos = join[x].indexOf(".", ++pos1);
            if(pos!=-1)
              rightAlias = join[x].substring(pos1,pos);
            else
              rightAlias = null;

            if(pos==-1 ||
               rightAlias.toLowerCase().equals("form") ||
               rightAlias.toLowerCase().equals("session"))
            {
              tmp = " and " + join[x];
              // Conditions on Form, Session or a constant are collected as " and " text under
              // their own pair key, even a key such as "A,null".
              if(addedAlias.containsKey(leftAlias+","+rightAlias))
                tmp = (String)addedAlias.get(leftAlias+","+rightAlias) + tmp;
              addedAlias.put(leftAlias+","+rightAlias, tmp);
              continue;
            }

            //判断该表关联是否已经存在
            if(addedAlias.containsKey(leftAlias+","+rightAlias))
            {
              // A pair already joined, in either order, gets the new condition added to its on
              // clause; putting an existing key again keeps its place in the map.
              outerJoinStr = (String)addedAlias.get(leftAlias+","+rightAlias);
              outerJoinStr += (" and " + join[x]);
              addedAlias.put(leftAlias+","+rightAlias, outerJoinStr);
            }
            else if(addedAlias.containsKey(rightAlias+","+leftAlias))
            {
              outerJoinStr = (String)addedAlias.get(rightAlias+","+leftAlias);
              outerJoinStr += (" and " + join[x]);
              addedAlias.put(rightAlias+","+leftAlias, outerJoinStr);
            }
            else
            {
              // getTableIndex returning -1 means the alias is not one of itemTables, and the
              // condition is dropped, here and for the right table below.
              if(addedTables.length()==2)
              {
                index = getTableIndex(leftAlias, itemTables);
                if(index == -1)
                {
                  continue;
                }
                if(fromPart.length()>0)
                  fromPart.append(",");
                if(fromPart.length()==0)
                {
                  fromPart.append(" from ");
                }

                fromPart.append(itemTables[index].getTableName()+" "+leftAlias);
                addedTables.append(leftAlias + "\r\n");
              }

              //添加连接字符串
              index = getTableIndex(rightAlias, itemTables);
              if(index==-1)
              {
                continue;
              }
              outerJoinStr = " left outer join " +
                             itemTables[index].getTableName() + " " +
                             rightAlias + " on " + join[x];
              // Example: {"A.id=B.aid", "B.c=Form.c"} with A on T1 and B on T2 gives " from T1 A
              // left outer join T2 B on A.id=B.aid and B.c=Form.c".
              addedAlias.put(leftAlias+","+rightAlias, outerJoinStr);
            }
          }//end of if 右边存在
        }//end of if 左边存在
      }//end of For

      // LinkedHashMap keeps insertion order, so joins follow the order of the conditions, placed
      // after the from part. Conditions before the first join have no on clause to follow: they go
      // to a where part after the joins, and with no join at all every table is in the from part.
      if(addedAlias.size()>0)
      {
        StringBuffer wherePart = new StringBuffer();
        Collection cols = addedAlias.values();
        Iterator its = cols.iterator();
        while(its.hasNext())
        {
          String part = (String)its.next();
          // Collected " and " text that comes after some join text is appended right behind it,
          // which extends the last on clause.
          if(bufOuter.length()==0 && part.startsWith(" and "))
            wherePart.append(part);
          else
            bufOuter.append(part);
        }
        if(fromPart.length()==0)
        {
          for(int i=0; i<itemTables.length; i++)
            fromPart.append(i==0 ? " from " : ",").append(itemTables[i].getTableName()+" "+itemTables[i].getAlias());
        }
        bufOuter.insert(0, fromPart);
        // substring(4) removes the leading " and", so " and Form.a=1" becomes " where Form.a=1".
        if(wherePart.length()>0)
          bufOuter.append(" where").append(wherePart.substring(4));
      }

      // With no usable condition the map is empty and an empty string comes back, with no from
      // part.
      return bufOuter.toString();
  }
}
