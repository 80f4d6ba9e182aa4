/*
 * Gathers what an export of selected dictionaries needs. parseResources finds the register table
 * for an alias, reads the rows whose ids are listed, and records each as "alias,id" in aliasBuf.
 * It then loads the name of every class guid found into codeClass as ExportObjects. Results are
 * read through getAllCodeAlias and getCodeClass. Both accumulate across calls, because nothing
 * resets them. The connection belongs to the caller; only the statements are closed here.
 */
package net.zalrovia.impexp;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.sylaria.common.ConnectionManager;

public class CodeExpParser implements Serializable {
   private static final long serialVersionUID = 1L;
   private Connection conn=null;
   private ArrayList codeClass=new ArrayList();
   private StringBuffer aliasBuf=new StringBuffer();
   public CodeExpParser(Connection conn) {
       this.conn=conn;
   }

   public void parseResources(String codeIds, String alias){
       PreparedStatement psmt=null;
       PreparedStatement psmt1=null;
       PreparedStatement psmt2=null;
       HashMap classKeys=new HashMap();
       try{
           // Only the first matching row is used. If no row matches, tableName stays null and
           // nothing is recorded.
           String sql="Select TableName from AssisInputRegister_sys where Alias=?";
           psmt=conn.prepareStatement(sql);
           psmt.setString(1, alias);
           ResultSet rs=psmt.executeQuery();
           String tableName=null;
           if(rs.next())
              tableName=rs.getString("TableName");
           ArrayList idList=new ArrayList();
           if(codeIds!=null){
               // Blank entries are dropped; for example "3, 7,,9" gives 3, 7 and 9.
               String[] ids=codeIds.split(",");
               for(int i=0;i<ids.length;i++){
                   String s=ids[i].trim();
                   if(s.length()>0) idList.add(s);
               }
           }
           if(tableName!=null&&idList.size()>0){
               // One placeholder per id; three ids give "?,?,?". The table name itself is joined
               // into the SQL text.
               StringBuffer marks=new StringBuffer();
               for(int i=0;i<idList.size();i++){
                   if(i>0) marks.append(",");
                   marks.append("?");
               }
               sql="Select Id,ClassGuid,Alias from "+tableName+" where Id in("+marks.toString()+")";
               psmt1=conn.prepareStatement(sql);
               for(int i=0;i<idList.size();i++){
                   psmt1.setString(i+1,(String)idList.get(i));
               }
               ResultSet rs1=psmt1.executeQuery();
               while(rs1.next()){
                   String classGuid=rs1.getString("ClassGuid");
                   //Alias, Id
                   if(aliasBuf.length()>0) aliasBuf.append(";");
                   // For alias "area" and rows 3 and 7 this builds "area,3;area,7", in result-set
                   // order.
                   aliasBuf.append(alias).append(",").append(rs1.getInt("Id"));
                   if(classGuid!=null&&classKeys.get(classKeys)==null)
                      classKeys.put(classGuid,classGuid);
               }
           }

           if(classKeys.size()>0){
              StringBuffer sqlBuf=new StringBuffer();
              ArrayList guids=new ArrayList();
              Iterator its=classKeys.keySet().iterator();
              while(its.hasNext()){
                  if(sqlBuf.length()>0){
                     sqlBuf.append(" union ");
                  }
                  // One SELECT per guid, joined with union. Parameters are bound in the same
                  // iteration order, so placeholder i matches guid i.
                  sqlBuf.append("Select Guid,ClassName from CodeClassDefine_sys where")
                .append(" Guid=?");
                  guids.add((String)its.next());
              }
              psmt2=conn.prepareStatement(sqlBuf.toString());
              for(int i=0;i<guids.size();i++){
                  psmt2.setString(i+1,(String)guids.get(i));
              }
              ResultSet rs2 = psmt2.executeQuery();
              while (rs2.next()) {
                  ExportObject classObj = new ExportObject();
                  classObj.setId(rs2.getString("Guid"));
                  classObj.setName(rs2.getString("ClassName"));
                  codeClass.add(classObj);
              }
           }
       }catch(Exception ex){
      	   // Any failure becomes a RuntimeException. Entries already added to aliasBuf or
      	   // codeClass stay.
      	   throw new RuntimeException(ex);
       }finally{
           ConnectionManager.close(psmt);
           ConnectionManager.close(psmt1);
           ConnectionManager.close(psmt2);
       }
   }
   /**
    * Returns the live list that parseResources fills.
    */
   public ArrayList getCodeClass(){
       return codeClass;
   }
   public String getAllCodeAlias(){
       return aliasBuf.toString();
   }
}
