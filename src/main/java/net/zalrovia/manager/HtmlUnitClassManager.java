/*
 * Reads and edits the HtmlUnitClassDefine_sys tree of HTML unit classes over the JDBC connection
 * conn inherited from A_DbManager. Each database type supplies its own SQL through a subclass that
 * getInstance loads by package name. A class's place in the tree is held as a hierarchy code
 * string. The code is worked out from the parent's code and its largest child code when a class is
 * added or moved, and isOldParent treats the last three characters as the class's own level. Reads
 * build HtmlUnitClass objects through getHtmlUnitClassFromResultSet. Each method closes its own
 * statements and result sets but leaves conn open, and the write methods report status codes
 * instead of throwing.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TreeMap;

import net.gartania.engine.common.Tools;
import net.zalrovia.eo.HtmlUnitClass;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public abstract class HtmlUnitClassManager extends A_DbManager {
    
   
   public static HtmlUnitClassManager getInstance(){
        return getInstance(null);
   }
   /**
    * db_Type picks the subpackage, so "x" loads net.zalrovia.manager.x.HtmlUnitClassManager, and
    * null falls back to DEFAULT_DATABASE. If loading fails because the class is missing, has no
    * public no-argument constructor or is the wrong type, the error is only printed and null is
    * returned, so callers must check the result.
    */
   public static HtmlUnitClassManager getInstance(String db_Type){
        HtmlUnitClassManager hm=null;
        String pkName=db_Type;
        try{
            if(pkName==null)
              pkName=DEFAULT_DATABASE;
            hm=(HtmlUnitClassManager)Class.forName("net.zalrovia.manager."+pkName+".HtmlUnitClassManager").newInstance();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return hm;
   }
    //下面是具体实现方法

   protected abstract String getAddHtmlUnitClassSql();
    /**
     * 根据父节点的Id得到当前节点的层级编码
     * @param id int
     * @return String
     */
   private String getChildHierarchy(int id){
      String sql=null;
      Statement smt=null;
      ResultSet rs=null;
      String currentNode=null;
      String maxChildNode=null;
      try{
           // Ids -1 and 0 mean the root level: only the largest root code is read and currentNode
           // stays null. Otherwise the subclass query must return the parent's code on its first
           // row and the largest child code on its second. A missing second row leaves
           // maxChildNode null, as for a first child. Both values go to StringTools.getHierarchy.
           if(id!=-1&&id!=0){
             sql=this.getChildHierarchySql(id);
            smt=conn.createStatement();
            rs=smt.executeQuery(sql);
            if(rs.next()){
               currentNode=rs.getString(1);
               if(currentNode==null)
                  throw new Exception("该HTML单元分类已经不存在");
            }
            if(rs.next())
                maxChildNode=rs.getString(1);
            }else{
            	sql=getChildHierarchySql1();
            	smt=conn.createStatement();
            	rs=smt.executeQuery(sql);
            	if(rs.next())
            		maxChildNode=rs.getString(1);
            	
            }
      }catch(Exception ex){
          ex.printStackTrace();
          // Wrapping the error as unchecked lets addHtmlUnitClass and updateHtmlUnitClass catch it
          // in their general handlers and turn it into -1.
          throw new RuntimeException(ex);
      }finally{
          ConnectionManager.close(rs);
          ConnectionManager.close(smt);
      }
      return StringTools.getHierarchy(currentNode, maxChildNode);
   }
  /**
     * 获得获取子纪录的层次码的sql语句
     * <p><b>select ....</b>
     * @param  id  int
    * @return String
    */
   protected abstract String getChildHierarchySql(int id);
   protected abstract String getChildHierarchySql1();
   /*
    * 获得所有的HTML单元分类
    */
    public TreeMap getAllHtmlUnitClass(String type) throws Exception{
        // A null type skips the first keyword check and adds no where clause, so every type is
        // listed. A blank type is still checked but also lists every type.
        if(type!=null)
        checkKeyword(type.toLowerCase());
    	PreparedStatement stmt=null;
        ResultSet rs=null;
        TreeMap htcs=new TreeMap();
        String sql="select * from HtmlUnitClassDefine_sys";
        HtmlUnitClass tc=null;
        Tools.checkKeyword(type);
        if(!StringTools.isBlankStr(type))
            sql+=" where Type=?";
         try{
         stmt=conn.prepareStatement(sql);
         if(!StringTools.isBlankStr(type))
             stmt.setString(1,type);
         rs=stmt.executeQuery();
         while(rs.next()){
            tc=getHtmlUnitClassFromResultSet(rs);
            // The map is keyed by hierarchy code and sorted as strings, so a parent's code, being
            // a prefix, comes before its descendants: "001" < "001002" < "002". When two rows
            // share a code, only the first one returned is kept.
            if(!htcs.containsKey(tc.getHierarchy()))
                htcs.put(tc.getHierarchy(),tc);
         }
         }finally{
         ConnectionManager.close(rs);
         ConnectionManager.close(stmt);
         }
        return htcs;
    }
    public HtmlUnitClass getHtmlUnitClassByKey(int id){
        Statement stmt=null;
        ResultSet rs=null;
        HtmlUnitClass tc=null;
        // The int id is joined straight into the SQL. The method returns null when no row matches
        // or when any error occurs, and the error is only printed.
        String sql="select * from HtmlUnitClassDefine_sys where id="+id;
        try{
        stmt=conn.createStatement();
        rs=stmt.executeQuery(sql);
        if(rs.next())
            tc=getHtmlUnitClassFromResultSet(rs);
        }catch(Exception ex){
            ex.printStackTrace();
            return tc;
        }finally{
             ConnectionManager.close(rs);
             ConnectionManager.close(stmt);
        }
        return tc;
    }
    /*
     *添加HTML单元分类
     */

    public int addHtmlUnitClass(HtmlUnitClass tc){
       PreparedStatement ps=null;
        String hierarchy=null;
        int stateCode=0;
        try{
            if(tc!=null){
                   // The new code comes from the parent id, so a parentId of -1 or 0 places the
                   // class at the root. The subclass insert SQL must take its placeholders in the
                   // order parentId, type, name, hierarchy.
                   hierarchy=getChildHierarchy(tc.getParentId());
                    // If the derived code is null, nothing is inserted and 0 is still returned.
                    if(hierarchy!=null){
                       tc.setHierarchy(hierarchy);
                       ps=conn.prepareStatement(getAddHtmlUnitClassSql());
                       ps.setInt(1,tc.getParentId());
                       ps.setString(2,StringTools.ifNull(tc.getType()));
                       ps.setString(3,StringTools.ifNull(tc.getName()));
                       ps.setString(4,StringTools.ifNull(tc.getHierarchy()));
                       ps.execute();
                          }
                    }else{
                       // A null tc returns -1 without touching the database.
                       stateCode=-1;
                       }
          }catch(Exception ex){
             ex.printStackTrace();
             stateCode=-1;
          }finally{
             ConnectionManager.close(ps);
          }
        return stateCode;
    }
   /*
    * 批量删除HTML单元分类
    */
    public int deleteHtmlUnitClass(String id){
       int stateCode=0;
       PreparedStatement smt=null;
       try{
          checkKeyword(id);
          // For the input "3, 5,7" the statement becomes "in (?,?,?)" with the trimmed strings
          // "3", "5" and "7" bound. The statement names only the listed ids.
          String[] ids=id.split(",");
          StringBuffer sql=new StringBuffer("delete from HtmlUnitClassDefine_sys where id in (");
          for(int i=0;i<ids.length;i++){
              if(i>0)
                  sql.append(',');
              sql.append('?');
          }
          sql.append(")");
          smt=conn.prepareStatement(sql.toString());
          for(int i=0;i<ids.length;i++)
              smt.setString(i+1,ids[i].trim());
          smt.execute();
    }catch(Exception ex){
           stateCode=-1;
           ex.printStackTrace();
    }finally{
          ConnectionManager.close(smt);
    }
      return stateCode;
   }
    
    /**
     * 更新HTML单元分类
     * @param aHtmlUnitClass HtmlUnitClass
     * @return int
     */
     public int updateHtmlUnitClass(HtmlUnitClass aHtmlUnitClass){
        String sql="update HtmlUnitClassDefine_sys set Parentid=?,Type=?,Name=?,Hierarchy=? where Id=?";
        PreparedStatement ps=null;
        Statement stmt=null;
        int stateCode=0;
        // The old code is taken from the object passed in, so that object must still hold the
        // stored code. isOldParent returns "0" when the parent is unchanged and returns the new
        // code when the class moves.
        String oldHierarchy=aHtmlUnitClass.getHierarchy();
        String flag="";
        String sqlo="";
       try{
              flag=isOldParent(aHtmlUnitClass.getParentId(),oldHierarchy);                   //原来是不是这个父
              // When the class moves, the subclass SQL built from the old code and its length runs
              // first, then orderOneHtmlUnitClass maps the old code to the new one. Only after
              // that is the class's own row written with the new code.
              if(!"0".equals(flag)){
                      aHtmlUnitClass.setHierarchy(flag);                     //孩子变化能成功的情况
                      int len=oldHierarchy.length();
                      sqlo=getUpdateHtmlUnitClassSql(""+(len), oldHierarchy);
                      stmt=conn.createStatement();
                      stmt.execute(sqlo);
                      orderOneHtmlUnitClass(oldHierarchy,flag);
                }
              // The row update runs in both cases. If the parent is unchanged, the old code is
              // written back as it was.
              ps=conn.prepareStatement(sql);
              ps.setInt(1,aHtmlUnitClass.getParentId());
              ps.setString(2,aHtmlUnitClass.getType());
              ps.setString(3,aHtmlUnitClass.getName());
              ps.setString(4,StringTools.ifNull(aHtmlUnitClass.getHierarchy()));
              ps.setInt(5,aHtmlUnitClass.getId());
              ps.execute();
        }catch(Exception ex){
                ex.printStackTrace();
                // Any failing step gives -1. Steps that already ran are not undone by this method.
                stateCode=-1;
        }finally{
           ConnectionManager.close(stmt);
           ConnectionManager.close(ps);
        }
       return stateCode;
    }
    
     /**
      * 导入表动态类HtmlUnitClass
      * @param hcs HtmlUnitClass
      * @return int
      */
     public int importHtmlUnitClass(HtmlUnitClass hcs,int type){
       PreparedStatement ps =null;
       int stateCode=0;
       try{
           String sql=null;
           // Type 0 inserts the row with the caller's Id and type 1 updates the row by Id. Both
           // statements share one placeholder order, so one set of bindings serves both. Any other
           // type returns 1 without touching the database. The hierarchy code is stored as given
           // and is not derived.
           if(type==0){
              sql="Insert into HtmlUnitClassDefine_sys(ParentId,Name,Hierarchy,Type,Id) values(?,?,?,?,?)";
              }else if(type==1){
              sql="Update HtmlUnitClassDefine_sys set ParentId=?,Name=?,Hierarchy=?,Type=? where Id=?";
                
              }else{
                return 1;
              }
           ps =conn.prepareStatement(sql);
           ps.setInt(1,hcs.getParentId());
           ps.setString(2,StringTools.ifNull(hcs.getName()));
           ps.setString(3,StringTools.ifNull(hcs.getHierarchy()));
           ps.setString(4,StringTools.ifNull(hcs.getType()));
           ps.setInt(5,hcs.getId());
           ps.execute();
      }catch(Exception ex){
           ex.printStackTrace();
           stateCode=-1;
      }finally{
           ConnectionManager.close(ps);
      }
      return stateCode;
    }
  /**
   * 获取类中所有单元个数
   * @param id String
   * @throws Exception
   * @return int
   */
    public int  getHtmlUnitCountByClass(String id)throws Exception{
           int count=0;
           PreparedStatement smt=null;
           ResultSet rs=null;
         try{
            checkKeyword(id);
             // The count is read through its alias. Errors are printed and then rethrown to the
             // caller.
             smt=conn.prepareStatement("select count(*)  as count from HtmlUnit_sys where Class_Id=?");
             smt.setString(1,id);
             rs=smt.executeQuery();
             if(rs.next())
                 count=rs.getInt("count");

         }catch(Exception ex){
             ex.printStackTrace();
             throw ex;
         }finally{
             ConnectionManager.close(rs);
             ConnectionManager.close(smt);
         }

      return count;
    }
     /*
       * 根据单元的id获取此单元所属类的id
       */
      public int  getHtmlUnitClassById(String id)throws Exception{
          // Returns the Class_Id of the HtmlUnit_sys row whose Id is id. It returns -1 for a blank
          // id or when no row matches.
          int classId=-1;
          if(StringTools.isBlankStr(id))
              return classId;
                   PreparedStatement smt=null;
                   ResultSet rs=null;
                     checkKeyword(id);

                   try{
                       smt=conn.prepareStatement("select Class_Id from HtmlUnit_sys where Id=?");
                       smt.setString(1,id);
                       rs=smt.executeQuery();
                       if(rs.next())
                           classId=rs.getInt("Class_Id");
                   }finally{
                         ConnectionManager.close(rs);
                         ConnectionManager.close(smt);
                   }

        return classId;
      }
      /**
       * 更新层次码不一致的数据
       * @param length String
       * @param oldHierarchy String
       * @return String
       */
       protected abstract String getUpdateHtmlUnitClassSql(String length,String oldHierarchy);
        /**
         * 判断记录修改的上级是不是以前的上级
         * @param parentId int
         * @param oldHierarchy String
         * @return String
         */
       private String isOldParent(int parentId,String oldHierarchy){
            Statement stmt=null;
            ResultSet rs=null;
            String parentHierarchy="";
            String str="0";
            String sql="select Hierarchy from HtmlUnitClassDefine_sys where id="+parentId;
          try{
              stmt=conn.createStatement();
              rs=stmt.executeQuery(sql);
              if(rs.next()){
                        parentHierarchy=rs.getString(1);
                        // With old code "001002" and parent code "001", stripping the last three
                        // characters matches, so the result is "0". With parent code "004", a new
                        // child code under that parent is returned. If no parent row exists, as
                        // for root ids, a code longer than three characters means the class is
                        // moving to the root and gets a new root code. A code shorter than three
                        // characters makes substring throw, and that error is rethrown as a
                        // RuntimeException.
                        if(!oldHierarchy.substring(0,oldHierarchy.length()-3).equals(parentHierarchy))
                                   str=getChildHierarchy(parentId);
                           }else if(oldHierarchy.length()>3)
                              str=getChildHierarchy(0);
         }catch(Exception ex){
                     ex.printStackTrace();
                     throw new RuntimeException(ex);
         }finally{
                     ConnectionManager.close(rs);
                     ConnectionManager.close(stmt);
         }
            return str;
       }
        /**
         * 根据结果集得到HtmlUnitClass
         * @param rs ResultSet
         * @return HtmlUnitClass
         */
        protected  HtmlUnitClass getHtmlUnitClassFromResultSet(ResultSet rs)
                throws Exception {
                    // Each string column passes through StringTools.ifNull before it is set on the
                    // object.
                    HtmlUnitClass unit=new HtmlUnitClass();
            unit.setId(rs.getInt("id"));
                    unit.setParentId(rs.getInt("parentid"));
                    unit.setType(StringTools.ifNull(rs.getString("Type")));
                    unit.setName(StringTools.ifNull(rs.getString("name")));
                    unit.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
                    return unit;
                }
        protected abstract String getOrderOneHtmlUnitClass(String resHierarchy,String newHierarchy);

            /**
             * 用于排序，进行比较处理的方法
             * @param resHierarchy String
             * @param newHierarchy String
             */
            protected void orderOneHtmlUnitClass(String resHierarchy,String newHierarchy){
              Statement stmt=null;
              // The subclass builds this SQL from the old and new codes. Errors are rethrown
              // unchecked, so updateHtmlUnitClass reports -1 for them.
              String sql=getOrderOneHtmlUnitClass(resHierarchy,newHierarchy);
          try{
                        stmt=conn.createStatement();
                        stmt.execute(sql);
          }catch(Exception ex){
                    ex.printStackTrace();
                        throw new RuntimeException(ex);
          }finally{
                    ConnectionManager.close(stmt);

        }
            }



}
