/*
 * Builds SQL Server query text for a resource tree stored in ResourceDefine, where each node's
 * Hierarchy string grows by three characters per level, and splits or rebuilds join conditions for
 * list queries. Tree statements select Id, Name, Url, ResourceIcon and Hierarchy. A method value
 * other than 0 takes Url from ResourceDefine_ext.FileName through a left outer join. splitRelation
 * breaks a statement or condition string into single equality conditions, and getOuterJionString
 * turns such conditions back into a from clause with left outer joins. getPathNode is the only
 * member here that queries the database: it runs on the caller's connection and closes the
 * statement it creates.
 */
package net.gartania.engine.sqlserver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.gartania.engine.common.ItemNode;

/**
 * 将有关SQL解释过程从系统中独立出来，以实现与特定数据库无关的查询的生成
 */
public class CommonSqlParser extends net.gartania.engine.CommonSqlParser{	
  /**
   * 分解关联关系字符串，以将其作为参数传递给getOuterJionString方法。
   * <p>key1=value1 and key2=value2 and key3=value3</p>
   */
  @Override
  public String[] splitRelation(String relation)
  {
    String tempJoinSql="";
    int posTemp;
    int pos1; //字符串开始位置
    int pos2; //字符串结束位置
    String[] arrTemp=null;  
    ArrayList list=new ArrayList();

    if(relation!=null){      
      // The join branch takes the text between the first ' left outer join ' and ' where ' (or the
      // end of the text), then, for each ' on ', the text up to the next ' left outer join '.
      // Example: 'B b on a.x=b.x and a.y=b.y left outer join C c on a.z=c.z' yields a.x=b.x,
      // a.y=b.y and a.z=c.z.
      if(relation.indexOf(" left outer join ")!=-1)
      {
    	  posTemp=-1;
    	  pos1=relation.indexOf(" left outer join ")+" left outer join ".length();
    	  pos2=relation.indexOf(" where ");
    	  if(pos2==-1){pos2=relation.length();}	  
    	  tempJoinSql=relation.substring(pos1, pos2);
    	  pos1=0;
    	  while((posTemp=tempJoinSql.indexOf(" on ",pos1))!=-1){
    		  pos2=tempJoinSql.indexOf(" left outer join ", posTemp);
    		  if(pos2==-1){
    			  pos2=tempJoinSql.length();
    		  }
    		  // posTemp+4 skips the four characters of ' on '. After the last segment pos2 equals
    		  // the text length, so pos1 moves past the end, indexOf returns -1 and the loop ends.
    		  splitRelation1(tempJoinSql.substring(posTemp+4, pos2),list);	
    		  //弃用长度为当前左外连接关键词长度加1，及" left outer join "长度加1，即pos2所在位置+" left outer join"所占长度+1
    		  pos1=pos2+" left outer join ".length()+1;
    	  }
      	  // An array is returned only when at least one condition was found; otherwise the result
      	  // is null, as it is when relation is null or contains neither keyword.
      	  if(list.size()>0){
      		arrTemp=new String[list.size()];
      		arrTemp=(String[])list.toArray(arrTemp);
      	  }
      }	
      else if(relation.indexOf(" where ")!=-1){
      	relation=relation.substring(relation.indexOf(" where ")+" where ".length());
      	// Any whitespace-delimited AND in any letter case becomes ' And ', so one split separates
      	// the conditions; e.g. 'x where a.x=1 and a.y=2' gives a.x=1 and a.y=2, and the text
      	// before ' where ' is dropped.
      	relation=relation.replaceAll("\\s(a|A)(N|n)(D|d)\\s"," And ");
    	  arrTemp=relation.split(" And ");
      }
    }
    return arrTemp;
  }
  
  /**
   * 分解左外连接子关系字符串，用于split方法调用
   */
  private void splitRelation1(String subRelation, ArrayList list)
  {
	  // The presence test only sees a space-delimited lowercase-equivalent ' and ', while the
	  // replacement also accepts tabs or line breaks around it; a segment without a connective is
	  // added whole.
	  if(subRelation.toLowerCase().indexOf(" and ")!=-1){
		  String temp[]=subRelation.replaceAll("\\s(a|A)(N|n)(D|d)\\s"," and ").split(" and ");
		  for(int i=0;i<temp.length;i++){
			  list.add(temp[i]);
		  }
	  }else{
		  list.add(subRelation);
	  }
  }

  /**
   * 获取根节点的查询语句
   */
  @Override
  public String getTopNodeSql(String id, int method){
  	String sql=null;
    if(method==0){
			// id is concatenated unquoted, so it must already be the numeric key text.
			sql="select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where id="+id;    		
	  }else{
	      sql=	"select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a " +
	      		"left outer join ResourceDefine_ext c on a.Id=c.Id where a.Id="+id+" order by a.Hierarchy";
	  }		
    return sql;
  }

  /**
   * 获得树或列表节点对应的sql语句。					
   * @param   topId 参考节点父节点。等于-999999时，从根节点开始
   * @param   method 操作方法（树型/列表结构）
   * @return 节点SQL查询串
   */
  @Override
  public String getCommonNodeSql(int topId, int method){
  	StringBuffer sqlBuf=new StringBuffer();
    // -999999 means no reference node, so every row (optionally only the user's) is listed in
    // Hierarchy order. Otherwise b is the reference row and a ranges over its descendants: b's
    // Hierarchy must be a prefix of a's and a's must be longer. For example, reference '001'
    // matches '001002' and '001002003', but not '001' itself or '002001'.
    if(topId!=-999999 ){
      if(method==0){
      	sqlBuf.append("select a.Id,a.Name,a.Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine b where ")
      				.append("b.hierarchy=LEFT(a.Hierarchy, LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)")
				    .append(" and b.Id=").append(topId);
         // userId comes from the base class; when it is set, only rows created by that user are
         // listed.
         if(userId!=null){
           sqlBuf.append(" And a.Creator='").append(userId).append("'");
         }

         sqlBuf.append(" order by a.Hierarchy");
      }else{
      	sqlBuf.append("select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine b left outer join ")
      					.append("ResourceDefine_ext c on a.Id=c.Id  where ")
      					.append("b.hierarchy=LEFT(a.Hierarchy, LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)")
					    .append(" and b.Id=").append(topId);
           if(userId!=null){
             sqlBuf.append(" And a.Creator='").append(userId).append("'");
           }
           sqlBuf.append(" order by a.Hierarchy");
      }
    } else {
      if(method==0){
      	sqlBuf.append("select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine");
         if(userId!=null){
           sqlBuf.append(" where Creator='").append(userId).append("'");
         }
         sqlBuf.append(" order by Hierarchy");
			}else{
				sqlBuf.append("select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ")
					    .append("ResourceDefine_ext c on a.Id=c.Id");
				if(userId!=null){
					sqlBuf.append(" where a.Creator='").append(userId).append("'");
				}
				sqlBuf.append(" order by a.Hierarchy");
      }
    }
    return sqlBuf.toString();
  }
  
  /**
   * 以Hierarchy为条件，获取指定节点的查询语句
   */
  private String getNextSql(String hierarchy, int method){
    String sql=null;
    if(method==0){
      // Looks up one node by its exact Hierarchy value; getPathNode uses it to fetch each ancestor
      // in turn.
      sql="select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Hierarchy='"+hierarchy+"'";
    }else{
      sql="select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ResourceDefine_ext b on a.Id=b.Id where Hierarchy='"+hierarchy+"'";
    }
    return sql;
  }

  /**
   * 获取指定节点向上追索指定级数的所有祖辈
   */
  @Override
  public ItemNode getPathNode(String id, int method, int maxLevel, Connection conn)
                  throws Exception
  {
    String sql=null;
    Statement smt=null;
    ResultSet rs=null;
    String hierarchy=null;
    ItemNode node=null; //存储sql查询结果
    ItemNode topNode=new ItemNode();
    ArrayList list=new ArrayList();
    if(method==0){
    	sql="select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Id="+id;
    }else{
      sql= "select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ResourceDefine_ext b on a.Id=b.Id where a.Id="+id;
    }
    smt=conn.createStatement();
    try{
    rs=smt.executeQuery(sql);
    // Without a row, hierarchy stays null, the loop never runs and an empty topNode is returned.
    // The node id is parsed from the argument, so non-numeric id text raises NumberFormatException
    // here.
    if(rs.next()){
      node=new ItemNode();
      hierarchy=rs.getString("Hierarchy");
      node.setId(Integer.parseInt(id.trim()));
      node.setName(rs.getString("Name"));
      node.setUrl(rs.getString("Url"));
      list.add(node);
      // -1 is treated like 0, which climbs all the way to a three-character top-level Hierarchy.
      if(maxLevel==-1){
        maxLevel=0;
      }
    }
    //每一级Hierarchy占3位，逐级向上查找
    while(hierarchy!=null &&
          hierarchy.length()>(maxLevel+1)*3){
      // Dropping the last three characters gives the parent's Hierarchy. Example with maxLevel 0
      // and '001002003': '001002' and then '001' are fetched, and the loop stops at length 3. With
      // maxLevel 1 it stops after '001002'. A missing ancestor ends the climb early.
      hierarchy=hierarchy.substring(0,hierarchy.length()-3);
      sql=this.getNextSql(hierarchy,method);
      // Reusing the statement works because JDBC closes a statement's previous ResultSet on each
      // new executeQuery.
      rs=smt.executeQuery(sql);
      if(!rs.next()){
        break;
      }
      node=new ItemNode();
      hierarchy=rs.getString("Hierarchy");
      node.setId(rs.getInt("Id"));
      node.setName(rs.getString("Name"));
      node.setUrl(rs.getString("Url"));
      list.add(node);
    }

    // The list runs from the start node upward; adding it backwards puts the top ancestor first
    // under topNode.
    for(int i=list.size()-1;i>=0;i--){
      topNode.add((ItemNode)list.get(i));
    }
    }finally{
      try{
        if(rs!=null){
          rs.close();
        }
      }finally{
        // The nested finally closes the statement even when closing the result set throws.
        smt.close();
      }
    }

    return topNode;
  }


  /**
   * 依据返回splitRelation方法的结果集，产生具体的连接关系语句（不包括"where"），用于createQuerySql方法调用
   *
   */
  @Override
  public String getOuterJionString(String[] join,net.gartania.engine.TableObject[] itemTables) throws Exception
  {
    StringBuffer bufOuter= new StringBuffer();
    LinkedHashMap addedAlias = new LinkedHashMap();
    StringBuffer addedTables = new StringBuffer("\r\n");
    StringBuffer fromPart = new StringBuffer();
    String leftAlias = null;
    String rightAlias = null;
    String outerJoinStr = null;
    int index=-1;
    int pos = -1;
    int pos1 = -1;
    // Each entry is expected to look like 'left.col=right.col': leftAlias is the text before the
    // first '.', and rightAlias is the text between '=' and the next '.'.
    for(int x=0;x<join.length;x++){
      pos=join[x].indexOf(".");
      if(pos != -1)
      {
        leftAlias=join[x].substring(0,pos);
        pos1=join[x].indexOf("=");
        if(pos1!=-1){  //如果存在“=”号
          pos=join[x].indexOf(".",++pos1);
          rightAlias=join[x].substring(pos1,pos);
          //如果已经存在过左外连接表
          if(addedAlias.containsKey(leftAlias+","+rightAlias)){
            outerJoinStr=(String)addedAlias.get(leftAlias+","+rightAlias);
            outerJoinStr=outerJoinStr+" and "+join[x];
            addedAlias.put(leftAlias+","+rightAlias,outerJoinStr);
          }else if(addedAlias.containsKey(rightAlias+","+leftAlias)){
            outerJoinStr=(String)addedAlias.get(rightAlias+","+leftAlias);
            outerJoinStr=outerJoinStr+" and "+join[x];
            addedAlias.put(rightAlias+","+leftAlias,outerJoinStr);
          }else{
            // addedTables holds only its initial line break until the first table is placed. As a
            // result, only the left alias of the first new pair becomes the from table, and later
            // pairs only add joins.
            if(addedTables.length()==2){  //如果是一个新的个表的主表
              index=getTableIndex(leftAlias,itemTables);
              if(index==-1){
                // An alias not found in itemTables causes the whole condition to be skipped.
                continue;
              }
              if(fromPart.length()>0) {
                fromPart.append(",");
              }
              if(fromPart.length()==0) {
                fromPart.append(" from ");
              }
              fromPart.append(itemTables[index].getTableName()+" "+leftAlias);
              addedTables.append(leftAlias+"\r\n");
            }
            //如果是一个新的左外连接表
            index=getTableIndex(rightAlias,itemTables);
            if(index==-1){
              continue;
            }
            outerJoinStr=" left outer join "+itemTables[index].getTableName()+
                         " "+rightAlias+" on "+join[x];
            addedAlias.put(leftAlias+","+rightAlias,outerJoinStr);
          }
        }
      }
    }
    // LinkedHashMap keeps insertion order, so joins appear in the order their pairs were first
    // seen. For example, a.x=b.x, a.y=b.y, a.z=c.z gives ' from TA a left outer join TB b on
    // a.x=b.x and a.y=b.y left outer join TC c on a.z=c.z'. If no join was built, the result is
    // empty and has no from part.
    if(addedAlias.size()>0){
      Collection cols=addedAlias.values();
      Iterator its=cols.iterator();
      while(its.hasNext()){
        bufOuter.append((String)its.next());
      }
      //插入from部分
      bufOuter.insert(0,fromPart);
    }
    return bufOuter.toString();
  }
}
