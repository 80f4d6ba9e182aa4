/*
 * Abstract base for permission data access: getInstance loads a database-specific subclass by
 * reflection, and subclasses supply the abstract granted and ungranted lookups for resources,
 * roles, orgs and users. The shared code works through the inherited conn connection.
 * setResourcePermission and setRolePermission split a text block with [add], [update] and [delete]
 * sections into rows, then run delete, add and update in one transaction against
 * ResourceRightDefine or RoleMaintRightDefine. getRoleMaintRight reads a role's maintenance right
 * bits, and getRangeSql builds the SQL fragment that limits rows to the operator's admin
 * hierarchy.
 */
package net.zalrovia.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

import net.zalrovia.eo.RoleMaintRight;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;

public abstract class PermissionManager  extends A_DbManager {

	/**
	 * Protected so that only subclasses construct it; callers obtain instances through
	 * getInstance.
	 */
	protected PermissionManager(){
		
	}
	
	  /**
	   * Passing null makes the overload fall back to DEFAULT_DATABASE as the package name.
	   */
	  public static PermissionManager getInstance() {
		    return getInstance(null);
		  }

		  /**
		   * Loads the class net.zalrovia.manager.<db_Type>.PermissionManager, with
		   * DEFAULT_DATABASE used for a null type; any loading or instantiation failure is printed
		   * and null is returned.
		   */
		  public static PermissionManager getInstance(String db_Type) {
		    PermissionManager pm = null;
		    String pkName=db_Type;
		    try {
		      if (pkName == null)
		        pkName = DEFAULT_DATABASE;

		      // For db_Type "abc" this loads net.zalrovia.manager.abc.PermissionManager. That
		      // class needs a public no-arg constructor and must extend this class, or the cast
		      // fails and null is returned.
		      pm= (PermissionManager)
		        Class.forName("net.zalrovia.manager." + pkName + ".PermissionManager")
		        .newInstance();

		    }catch (Exception ex) {
		      ex.printStackTrace();

		    }
		    return pm;
		  }
		
	  /**
	   *  资源缺省搜索
	   * @param operator 用户Oper
	   * @param resourceId 资源
	   * @param entityType 实体类型
	   * @return 缺省授权范围
	   */
	  public abstract Map getUnGrantedEntityForResource(Operator operator,
        int resourceId, int entityType);

	  public abstract ArrayList getUnGrantedOrgForResource(Operator operator, int resourceId);

	  public abstract String getRightSettingForResource(Operator operator, int resourceId);

	  public abstract Map getAdminResoureceByRight(Operator operator);

	  public abstract int getResourceRight(Operator operator, int resourceId);

	  public abstract ArrayList getGrantedOrgForResource(Operator operator, int resourceId);

	  public abstract Map getGrantedEntityForResource(Operator operator,
        int resourceId, int entityType);

	  /**
	   *
	   * 设置对 cms资源的权限信息
	   * @param permissionInfo 字符串信息，依次包含[add]、[update]、[delete]段
	   *@return 错误码-1=执行失败，0=执行成功
	   */

	  public int setResourcePermission(String permissionInfo) {
		  // _conn is the same object as conn; the helpers receive _conn, while transaction control
		  // below calls conn directly.
		  Connection _conn=conn;

			String addString="",updateString="",deleteString="";

			int pos=0,posEnd=0;

			int stateCode=0;

			// Sections must appear in the order [add], [update], [delete]. If "[update]\r\n" or
			// "[delete]" is missing, indexOf gives -1 and substring throws here, before the try,
			// so the exception reaches the caller instead of yielding -1. For
			// "[add]\r\n1,smartcms,u1,1,3,0\r\n[update]\r\n[delete]\r\n", addString is
			// "1,smartcms,u1,1,3,0\r\n" and the other two sections are empty.
			pos=permissionInfo.indexOf("[add]\r\n");

			posEnd=permissionInfo.indexOf("[update]\r\n");
			addString=permissionInfo.substring(pos+"[add]\r\n".length(),posEnd);

			pos=permissionInfo.indexOf("[update]\r\n");
			// The update section ends at "[delete]" even without a CRLF after it, but the delete
			// section below is read only when "[delete]\r\n" is present.
			posEnd=permissionInfo.indexOf("[delete]");
			updateString=permissionInfo.substring(pos+"[update]\r\n".length(),posEnd);

			pos=permissionInfo.indexOf("[delete]\r\n");
			if (pos>=0){
				posEnd=permissionInfo.length();
				deleteString=permissionInfo.substring(pos+"[delete]\r\n".length(),posEnd);
			}

			try{

				// Autocommit is turned off so that all rows from the three sections commit or roll
				// back together.
				conn.setAutoCommit(false);

				// Deletes run before inserts, so a key listed in both sections is removed and then
				// inserted again within the same transaction.
				if (!deleteString.equals(""))
					this.deletePermissionForResource(_conn,deleteString);

				if (!addString.equals(""))
					this.addPermissionForResource(_conn,addString);

				if (!updateString.equals(""))
					this.updatePermissionForResource(_conn,updateString);



			}catch(Exception ex){
				// Any failure in a helper rolls back every row written so far and reports -1.
				ex.printStackTrace();
				stateCode=-1;
				try {
					conn.rollback();
				} catch (Exception e) {
				}
			}finally{

				try {
					// Commit runs on both paths; after a rollback nothing is pending. A commit
					// failure also reports -1.
					conn.commit();
				} catch (Exception e) {
					stateCode=-1;
				}
				try {
					// Autocommit is restored because conn is shared with the other methods of this
					// manager.
					conn.setAutoCommit(true);
				} catch (Exception e) {
				}
			}

			return stateCode;
	  }
	/**
	 * 给资源定义权限
	 * @param t_conn
	 * @param info ResourceId”，“systemMark”，“entityIdentifier”，“Entitytype”，“rightBit”，“InheritRightBit”
	 * @throws Exception
	 */
		private void addPermissionForResource(Connection t_conn,String info) throws Exception{
			String sql=null;
			int j=0;

			// Each CRLF-separated line is one row. String.split drops trailing empty strings, so a
			// final CRLF adds no row, but a blank line in the middle gives "" and parseInt throws.
			String[] addArrValue=info.split("\r\n");
			PreparedStatement stmt=null;
			String[] updateVolume=null;

			sql="insert into ResourceRightDefine (ResourceId,SystemMark,EntityIdentifier," +
					"Entitytype,RightBit,InheritRightBit) values (?,?,?,?,?,?)";

			stmt=t_conn.prepareStatement(sql);
			try {

			for(int i=0;i<addArrValue.length;i++){
				// The limit of 6 keeps trailing empty fields, so "5,smartcms,u1,2,7," yields
				// InheritRightBit "" and stores 0. A line with fewer than six fields throws
				// ArrayIndexOutOfBoundsException, which rolls back the whole request.
				updateVolume=addArrValue[i].split(",",6);
				j=0;
				stmt.setInt(1,Integer.parseInt(updateVolume[j]));
				j++;
				stmt.setString(2,updateVolume[j]);
				j++;
				stmt.setString(3,updateVolume[j]);
				j++;
				stmt.setInt(4,Integer.parseInt(updateVolume[j]));
				j++;
				// An empty RightBit field is stored as 0, as is an empty InheritRightBit below.
				if (updateVolume[j].equalsIgnoreCase(""))
					stmt.setInt(5,0);
				else
					stmt.setInt(5, Integer.parseInt(updateVolume[j]));
				j++;
				if (updateVolume[j].equalsIgnoreCase(""))
					stmt.setInt(6, 0);
				else
					stmt.setInt(6, Integer.parseInt(updateVolume[j]));

				// Each row runs on its own; the first failing row stops the loop and the exception
				// propagates to the caller's rollback.
				stmt.execute();
			}

			} finally {
				// Only the statement is closed; the connection stays open for the caller's commit.
				ConnectionManager.close(stmt);
			}

		}


		private void updatePermissionForResource(Connection t_conn,String info) throws Exception{
			String sql=null;
			int j=0;

			String[] addArrValue=info.split("\r\n");
			PreparedStatement stmt=null;
			String[] updateVolume=null;

			// The input fields keep the insert order, so the last two fields fill the SET
			// parameters 1 and 2 and the first four fill the WHERE parameters 3 to 6. A key with
			// no row updates nothing, and this is not reported.
			sql="update ResourceRightDefine set RIGHTBIT=?,INHERITRIGHTBIT=? " +
					"where ResourceId=? and SystemMark=? and EntityIdentifier=? and Entitytype=?";

			stmt=t_conn.prepareStatement(sql);
			try {

			for(int i=0;i<addArrValue.length;i++){
				updateVolume=addArrValue[i].split(",",6);
				j=0;
				//"resourceid,systemmaker,identifier,type,righteBit,inhertRightBit"
				stmt.setInt(3,Integer.parseInt(updateVolume[j]));
				j++;
				stmt.setString(4,updateVolume[j]);
				j++;
				stmt.setString(5,updateVolume[j]);
				j++;
				stmt.setInt(6,Integer.parseInt(updateVolume[j]));
				j++;
				if (updateVolume[j].equalsIgnoreCase(""))
					stmt.setInt(1,0);
				else
					stmt.setInt(1, Integer.parseInt(updateVolume[j]));
				j++;
				if (updateVolume[j].equalsIgnoreCase(""))
					stmt.setInt(2, 0);
				else
					stmt.setInt(2, Integer.parseInt(updateVolume[j]));

				stmt.execute();
			}

			} finally {
				ConnectionManager.close(stmt);
			}

		}


		private void deletePermissionForResource(Connection t_conn,String info) throws Exception{
			String sql="";
			PreparedStatement stmt=null;
			String[] deleteArrValue=info.split("\r\n");
			String[] updateVolume=null;
			int j=0;

			sql="delete from ResourceRightDefine " +
					"where resourceId=? and SystemMark=? and EntityIdentifier=? and Entitytype=?";

			// The statement is prepared on conn rather than t_conn; these are the same object when
			// called from setResourcePermission.
			stmt=conn.prepareStatement(sql);
			try {

			for(int i=0;i<deleteArrValue.length;i++){
				j=0;
				// Only the first four fields, the key, are bound; any right-bit fields on a delete
				// line are ignored.
				updateVolume=deleteArrValue[i].split(",",6);
				stmt.setInt(1, Integer.parseInt(updateVolume[j]));
				j++;
				stmt.setString(2, updateVolume[j]);
				j++;
				stmt.setString(3,updateVolume[j]);
				j++;
				stmt.setInt(4,Integer.parseInt(updateVolume[j]));
				stmt.execute();
			}

			} finally {
				ConnectionManager.close(stmt);
			}

		}

		 /**
		   * 请求指定角色授权的组织，或资源组织
		   * @param operator oper
		   * @param roleId 角色ID，或资源ID
		   * @return
		   */
		 public abstract ArrayList getGrantedOrgForRole(Operator operator, int roleId);

		  /**
		   * 请求指定角色未授权的组织，或资源组织
		   * @param operator oper
		   * @param roleId 角色ID，或资源ID
		   * @return ArrayList 未授权的组织
		   */
		 public abstract ArrayList getUnGrantedOrgForRole(Operator operator, int roleId);

		 
		 /**
		   * 角色缺省搜索权限
		   * @param oper oper
		   * @param relativeRoleId 角色
		   * @return ArrayList 已授权的用户
		   */
		 public abstract ArrayList getGrantedUserForRole(Operator oper, int relativeRoleId);
		  
		  /**
		   * 角色缺省搜索权限
		   * @param operator Oper
		   * @param roleId 角色
		   * @return 返回缺省未授权范围
		   */
		  public abstract Map getUnGrantedUserForRole(Operator operator, int roleId);

		  /**
		   * 取得指定角色可管理的资源类型定义
		   * @param operator 当前用户Oper
		   * @param roleId 角色ID
		   * @return String：按照以下格式（id,resrouceName>；...）
		   */
		  public abstract String getRightSettingForRole(Operator operator, int roleId);

		  /**
		   * 取得指定类型资源可管理的角色
		   * @param operator 当前用户OPER
		   * @param resourceType 资源类型
		   * @param systemMark 业务的SYSTEMMARK
		   * @return map，key=角色id，value=角色name
		   */

		public abstract Map getRolesByRight(Operator operator,int resourceType,String systemMark);

		  /**
		   * Uses "smartcms" as the default systemMark.
		   */
		  public Map getRolesByRight(Operator operator,int resourceType){
			  return getRolesByRight(operator,resourceType,
			  "smartcms");
		  }

	  
	/**
		   * @param operator 当前用户OPER
		   * @param resourceType 资源类型
		   * @param systemMark 业务的systemMark
		   * 取得指定类型资源可管理的角色大类
		   * @return  角色大类<String[]键值,String[]角色大类说明>
		   */
		
		
	 public abstract ArrayList getRoleClassByRight(Operator operator,int resourceType,String systemMark);

		  /**
		   * Uses "smartcms" as the default systemMark, like getRolesByRight.
		   */
		  public ArrayList getRoleClassByRight(Operator operator,int resourceType){
			  return getRoleClassByRight(operator,resourceType,"smartcms");
		  }
	
		  
  /**
   * 取得roleId对应的角色范围定义（RoleMaintRightDefine，RightBit）
   * @param operator oper
   * @param roleId 角色
   * @return 角色范围定义
   */
  public RoleMaintRight getRoleMaintRight(Operator operator, int roleId) {
    String sql = null;
    PreparedStatement smt = null;
    ResultSet rs = null;
    RoleMaintRight rmr = null;

    // For a super admin, the right bits are a fixed literal and only RoleDefine is read, so a
    // RoleDefine row for the role is still needed.
    if (operator.isSuperAdminUser()) {
      //最高管理员
      sql = "select 16777215 as rightBit, roleName from RoleDefine where roleId=" +
          roleId;

    }else{
      // Joins the operator's own RoleMaintRightDefine row for the role with RoleDefine to get the
      // name. Only the identifier is bound as a parameter; the other values are concatenated into
      // the SQL.
      sql="select a.RightBit,b.RoleName from RoleMaintRightDefine a, RoleDefine b where a.EntityIdentifier=?" +
          " and a.Entitytype=" + operator.getEntityType()
          + " and a.RoleId=" + roleId + " and a.SystemMark='" +
          "smartcms" + "' and a.roleId=b.roleId";
    }

    try {
      smt = conn.prepareStatement(sql);
      if (!operator.isSuperAdminUser()) {
        smt.setString(1, String.valueOf(operator.getIdentifier()));
      }
      rs = smt.executeQuery();
      // Only the first row is used; with no row, or on any exception, the method returns null.
      if (rs.next()) {
        rmr = new RoleMaintRight(operator.getUserId(), roleId,
            rs.getString("roleName"),             
            rs.getInt("RightBit"));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }

    return rmr;
  }
	
	  
/**
	   *
	   * 设置角色的权限信息
	   * @param permissionInfo 字符串信息，依次包含[add]、[update]、[delete]段
	   *@return 错误码-1=执行失败，0=执行成功
	   */

	  public int setRolePermission(String permissionInfo) {
		  // Same section format, parsing and delete-add-update transaction as
		  // setResourcePermission, but the rows are keyed by RoleId in RoleMaintRightDefine.
		  Connection _conn=conn;

			String addString="",updateString="",deleteString="";

			int pos=0,posEnd=0;

			int stateCode=0;

			pos=permissionInfo.indexOf("[add]\r\n");

			posEnd=permissionInfo.indexOf("[update]\r\n");
			addString=permissionInfo.substring(pos+"[add]\r\n".length(),posEnd);

			pos=permissionInfo.indexOf("[update]\r\n");
			posEnd=permissionInfo.indexOf("[delete]");
			updateString=permissionInfo.substring(pos+"[update]\r\n".length(),posEnd);

			pos=permissionInfo.indexOf("[delete]\r\n");
			if (pos>=0){
				posEnd=permissionInfo.length();
				deleteString=permissionInfo.substring(pos+"[delete]\r\n".length(),posEnd);
			}

			try{

				conn.setAutoCommit(false);

				if (!deleteString.equals(""))
					this.deletePermissionForRole(_conn,deleteString);

				if (!addString.equals(""))
					this.addPermissionForRole(_conn,addString);

				if (!updateString.equals(""))
					this.updatePermissionForRole(_conn,updateString);



			}catch(Exception ex){
				ex.printStackTrace();
				stateCode=-1;
				try {
					conn.rollback();
				} catch (Exception e) {
				}
			}finally{

				try {
					conn.commit();
				} catch (Exception e) {
					stateCode=-1;
				}
				try {
					conn.setAutoCommit(true);
				} catch (Exception e) {
				}
			}

			return stateCode;
	  }

		/**
		 * Each line is "RoleId,SystemMark,EntityIdentifier,Entitytype,RightBit,InheritRightBit";
		 * empty bit fields become 0 and short lines throw.
		 */
		private void addPermissionForRole(Connection t_conn,String info) throws Exception{
			String sql=null;
			int j=0;

			String[] addArrValue=info.split("\r\n");
			PreparedStatement stmt=null;
			String[] updateVolume=null;

			sql="insert into RoleMaintRightDefine (RoleId,SystemMark,EntityIdentifier," +
					"Entitytype,RightBit,InheritRightBit) values (?,?,?,?,?,?)";

			stmt=t_conn.prepareStatement(sql);
			try {

			for(int i=0;i<addArrValue.length;i++){
				updateVolume=addArrValue[i].split(",",6);
				j=0;
				stmt.setInt(1,Integer.parseInt(updateVolume[j]));
				j++;
				stmt.setString(2,updateVolume[j]);
				j++;
				stmt.setString(3,updateVolume[j]);
				j++;
				stmt.setInt(4,Integer.parseInt(updateVolume[j]));
				j++;
				if (updateVolume[j].equalsIgnoreCase(""))
					stmt.setInt(5,0);
				else
					stmt.setInt(5, Integer.parseInt(updateVolume[j]));
				j++;
				if (updateVolume[j].equalsIgnoreCase(""))
					stmt.setInt(6, 0);
				else
					stmt.setInt(6, Integer.parseInt(updateVolume[j]));

				stmt.execute();
			}

			} finally {
				ConnectionManager.close(stmt);
			}

		}


		/**
		 * The first four fields locate the row (WHERE parameters 3 to 6), and the last two
		 * overwrite its bits (SET parameters 1 and 2).
		 */
		private void updatePermissionForRole(Connection t_conn,String info) throws Exception{
			String sql=null;
			int j=0;

			String[] addArrValue=info.split("\r\n");
			PreparedStatement stmt=null;
			String[] updateVolume=null;

			sql="update RoleMaintRightDefine set RIGHTBIT=?,INHERITRIGHTBIT=? " +
					"where RoleId=? and SystemMark=? and EntityIdentifier=? and Entitytype=?";

			stmt=t_conn.prepareStatement(sql);
			try {

			for(int i=0;i<addArrValue.length;i++){
				updateVolume=addArrValue[i].split(",",6);
				j=0;
				//"RoleId,systemmaker,identifier,type,righteBit,inhertRightBit"
				stmt.setInt(3,Integer.parseInt(updateVolume[j]));
				j++;
				stmt.setString(4,updateVolume[j]);
				j++;
				stmt.setString(5,updateVolume[j]);
				j++;
				stmt.setInt(6,Integer.parseInt(updateVolume[j]));
				j++;
				if (updateVolume[j].equalsIgnoreCase(""))
					stmt.setInt(1,0);
				else
					stmt.setInt(1, Integer.parseInt(updateVolume[j]));
				j++;
				if (updateVolume[j].equalsIgnoreCase(""))
					stmt.setInt(2, 0);
				else
					stmt.setInt(2, Integer.parseInt(updateVolume[j]));

				stmt.execute();
			}

			} finally {
				ConnectionManager.close(stmt);
			}

		}


		/**
		 * Removes one RoleMaintRightDefine row per line, matched on the first four fields.
		 */
		private void deletePermissionForRole(Connection t_conn,String info) throws Exception{
			String sql="";
			PreparedStatement stmt=null;
			String[] deleteArrValue=info.split("\r\n");
			String[] updateVolume=null;
			int j=0;

			sql="delete from RoleMaintRightDefine " +
					"where RoleId=? and SystemMark=? and EntityIdentifier=? and Entitytype=?";

			stmt=conn.prepareStatement(sql);
			try {

			for(int i=0;i<deleteArrValue.length;i++){
				j=0;
				updateVolume=deleteArrValue[i].split(",",6);
				stmt.setInt(1, Integer.parseInt(updateVolume[j]));
				j++;
				stmt.setString(2, updateVolume[j]);
				j++;
				stmt.setString(3,updateVolume[j]);
				j++;
				stmt.setInt(4,Integer.parseInt(updateVolume[j]));
				stmt.execute();
			}

			} finally {
				ConnectionManager.close(stmt);
			}

		}
		
  /**
   * 生成用户id范围过滤语句
   * @param operator oper
   * @param tableAlisa 表的别名，例如cmsarticle b,则传送“b”
   * @return 形如：" and (left(Operator.hierarchy,8)='cccccccc' or left(Operator.hierarchy,8)
   * ='aaaaaaaa')" null标识无须任何范围
   */
  protected String getRangeSql(Operator operator, String tableAlisa) {
    StringBuffer rangeSql = null;
    String[] arrTemp;

    // Three outcomes: null when the operator has no admin range or a non-super operator has a null
    // hierarchy, "" for a super admin, and otherwise an AND clause.
    if (operator.isHaveAdminRange() &&
        (operator.isSuperAdminUser() || operator.getAdminHierarchy() != null)) {
      //最高管理员，或范围为空，无须过滤
      if (!operator.isSuperAdminUser()) {
        rangeSql = new StringBuffer();
        arrTemp = operator.getAdminHierarchy();
        for (int i = 0; i < arrTemp.length; i++) {
          if (rangeSql.length() > 0) {
            rangeSql.append(" or ");
          }
          // Each hierarchy code is matched as a prefix of the same length. For alias "b" and codes
          // {"0001","00010002"}, this builds " left(b.hierarchy,4)='0001' or
          // left(b.hierarchy,8)='00010002'".
          rangeSql.append(" left(" + tableAlisa + ".hierarchy,"  +
                          arrTemp[i].length() + ")='" +
                          arrTemp[i] + "'");
        }
        // An empty hierarchy array builds nothing and returns null.
        if (rangeSql.length() > 0) {
          //存在范围内容
          if (arrTemp.length == 1) {
            //单一层次关系
            rangeSql.insert(0, " and");
          }
          else {
            // With several codes, the OR list is wrapped as " and( ... )" so it binds as one
            // condition; a single code gives " and left(b.hierarchy,4)='0001'".
            rangeSql.insert(0, " and(").append(")");
          }
          return rangeSql.toString();
        }
        //范围为空
        return null;
      }
      //最高权限
      return "";
    }
    //范围为空，无须过滤
    return null;
  }

	  
	  
}
