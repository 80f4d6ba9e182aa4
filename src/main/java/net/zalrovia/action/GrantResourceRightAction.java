/*
 * Lets an administrator view and change which organizations and entities hold rights on resources.
 * perform admits only admin operators whose admin right bits include 64. It then picks a handler
 * by the action name and opens a connection for it, which the finally block closes. Each handler
 * sets that connection on the PermissionManager, ResourceManager or OrganizeManager singleton
 * before calling it, stores results as request attributes and returns the next view or action
 * name. Several handlers build JavaScript array-literal strings of tree nodes (id, parent id, name
 * and extra flags) for the views to render.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.eo.EntityResourceRight;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.Resource;
import net.zalrovia.eo.ResourceRightType;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.PermissionManager;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_UserConstant;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 资源授权的Action
 */
public class GrantResourceRightAction extends Action{

	/**
	 * Single-bit masks, combined with | and tested with &; the handler comments treat right1 as
	 * the view bit and right2 as the edit bit.
	 */
	private int right1 = 1;
	private int right2 = 2;
	private int right3 = 4;
	
	public GrantResourceRightAction(){}
	
	/**
	 * 判断当前的Action要执行那个动作以及权限的检查
	 * @param application 当前的应用对象
	 * @param request Http请求对象
	 * @param response Http响应对象
	 */
	public String perform(ServletContext application,HttpServletRequest request,HttpServletResponse response)throws Exception{
		// Stays null, and is returned as null, when the action name matches none of the branches.
		String next=null;
		String actionName=this.getName();
		HttpSession session=request.getSession();
		Operator opt=(Operator)session.getAttribute("user_Info");
		Connection c_conn=null;
		try{
			// Bit 64 must be set in the admin right bits: 70 (64+4+2) passes, 63 fails.
			if(opt==null || !opt.isAdminUser() || (opt.getAdminRightBit() & 64)!=64){
				next="Message.view";
				request.setAttribute("message","当前用户没有此操作权限");
			}else{
				//权限设置
				if(actionName.equalsIgnoreCase("GrantResourceRight.pfm")){
					// A connection is opened only after the permission check, so a denied request
					// leaves c_conn null when the finally block runs.
					c_conn=ConnectionManager.getInstance().getConnection();
					next=showGrantResourceRight(c_conn,request,opt);
				}else if(actionName.equalsIgnoreCase("GrantResRightByResource.pfm")){
					c_conn=ConnectionManager.getInstance().getConnection();
					next=listGrantResourceRight(c_conn,request,opt);
				}else if(actionName.equalsIgnoreCase("ListGrantedOrgByResource.pfm")){
					//显示已经被授权的某个资源的管理权限的组织结构树
					c_conn=ConnectionManager.getInstance().getConnection();
					next=listGrantedOrgByResource(c_conn,request,opt);
				}else if(actionName.equalsIgnoreCase("ListUnGrantedEntityByOrg.pfm")){
					//显示资源没被授权的某个节点下的实体列表
					c_conn=ConnectionManager.getInstance().getConnection();
					next=listUnGrantedEntityByOrg(c_conn,request,opt);
				}else if(actionName.equalsIgnoreCase("ListGrantedEntityByOrg.pfm")){
					//显示资源被授权的某个节点下的实体列表
					c_conn=ConnectionManager.getInstance().getConnection();
					next=listGrantedEntityByOrg(c_conn,request,opt);
				}else if(actionName.equalsIgnoreCase("GetGrantResourceRightsDefine.pfm")){
					//得到资源的授权定义信息
					c_conn=ConnectionManager.getInstance().getConnection();
					next=getGrantResourceRightsDefine(c_conn,request,opt);
				}else if(actionName.equalsIgnoreCase("ShowAddResRightByResource.pfm")){
					c_conn=ConnectionManager.getInstance().getConnection();
					next=listUnGrantedOrg(c_conn,request,opt);
				}else if(actionName.equalsIgnoreCase("setEntityResourceRights.pfm")){
					c_conn=ConnectionManager.getInstance().getConnection();
					next=saveResourceRights(c_conn,request,opt);
				}
			}	
		}catch(Exception ex){
			// Rethrown unchanged; the finally block still closes the connection on both success
			// and failure.
			throw ex;
		}finally{
			ConnectionManager.close(c_conn);	
		}
		return next;
	}
	
	/**
	 * 列出当前用户拥有授权的全部资源和它可以管理的组织结构树
	 */
	private String showGrantResourceRight(Connection conn,HttpServletRequest request,Operator op){
		// Builds entries of the form [id,"parentId","name"] from the administrable resources and
		// also stores the organization tree from JsTreeGenerator.
		String next="ShowGrantResourceRight.view";
		PermissionManager pm=null;
		JsTreeGenerator jtg=new JsTreeGenerator();
		Resource res=null;
		StringBuffer bufResJsTree=new StringBuffer();
		Map mapRes=null;
		Iterator resIt=null;

		pm=PermissionManager.getInstance();
		pm.setConnection(conn);
		//得到当前用户当前的拥有管理权限的全部资源
		mapRes=pm.getAdminResoureceByRight(op);
		resIt=mapRes.keySet().iterator();
		while(resIt.hasNext()){
			if(bufResJsTree.length()>0){
				bufResJsTree.append(",");
			}
			bufResJsTree.append("[");
			res=(Resource)mapRes.get(resIt.next());
			bufResJsTree.append(res.getId()+",");
			// A resource links to its parent only when its hierarchy is longer than one
			// 3-character level and the parent's hierarchy is a key of the map. For example,
			// "001002" whose parent "001" is absent goes under root "0".
			if(res.getHierarchyLen() > 3 && mapRes.containsKey(res.getParentHierarchy())){
				bufResJsTree.append("\""+res.getParentId()+"\",");
			}else{
				bufResJsTree.append("\"0\",");
			}
			bufResJsTree.append("\""+StringTools.toJavaScript(res.getName())+"\"");
			bufResJsTree.append("]");
		}
		if(bufResJsTree.length()>0){
			// Wraps the entries in outer brackets; with no resources the attribute is null rather
			// than an empty string.
			bufResJsTree.insert(0,"[").append("]");
		}

		request.setAttribute("organize",jtg.getOrganizeTree(conn,op));
		request.setAttribute("resource",(bufResJsTree.length()>0?bufResJsTree.toString():null));

		return next;
	}
	
	/**
	 * 显示某个资源的全部授权实体列表
	 */	
	private String listGrantResourceRight(Connection conn,HttpServletRequest request,Operator op){
		String next="ListGrantEntityForResource.view";
		int resId=-1;
		//表示当前的操作者拥有这个资源的权限位
		int rightbit=0;
		
		ResourceManager rm=null;
		PermissionManager pm=null;
		ResourceRightType[] rtt=null;
		
		// A missing or non-numeric resId leaves -1 and is rejected; 0 and other negative values
		// pass.
		try{resId=Integer.parseInt(request.getParameter("resId"));}catch(Exception e){}
		if(resId==-1){
			request.setAttribute("message","非法的资源ID");
			return "Message.view";
		}
		
		//得到当前用户对此资源的权限位
		pm=PermissionManager.getInstance();
		pm.setConnection(conn);
		rightbit=pm.getResourceRight(op,resId);
		//如果当前用户是超级管理员，它拥有查看和编辑权限
		if(op.isSuperAdminUser()){
			// A super administrator always gets the view and edit bits, whatever is stored.
			rightbit=rightbit | right1 | right2;
		}
		//判断当前用户如果有查看或修改权限，就可以列出全部的授权实体
		if(rightbit>0 && ((rightbit & right1)==right1 || (rightbit & right2)==right2)){
			if((rightbit & right1)!=right1){
				//如果这个用户是有编辑权没有查看权
				if((rightbit & right2)==right2){
					rightbit=(rightbit - right2);
				}
			}else{
				//如果这个用户有所有的权限位
				rightbit=I_UserConstant.MAXBIT_VALUE;
			}
			
			rm=ResourceManager.getInstance();
			rm.setConnection(conn);
			//得到当前资源的所有授权管理类型
			rtt=rm.searchResourceRightType(resId+"",true);
			request.setAttribute("rightTypes",new EntityResourceRight(rtt,rightbit));
		}else{
			request.setAttribute("message","没有资源授权的管理权限");
			return "Message.view";
		}
		return next;
	}
	
	/**
	 * 显示某个资源下被授权的组织结构树
	 */
	private String listGrantedOrgByResource(Connection conn,HttpServletRequest request,Operator op){
		// Merges the operator's administrable organizations with the hierarchy codes already
		// granted on the resource into a tree string via getOrgByRightForResource.
		String next="ListGrantedOrgByResource.view";
		int resId=-1;
		PermissionManager pm=null;
		Map mapOrg=null;
		OrganizeManager om=null;
		ArrayList orgGranted=null;
		
		try{resId=Integer.parseInt(request.getParameter("resId"));}catch(Exception e){}
		if(resId==-1){
			request.setAttribute("message","非法的资源ID");
			return "Message.view";
		}
		
		om=OrganizeManager.getInstance();
		pm=PermissionManager.getInstance();
		pm.setConnection(conn);
		om.setConnection(conn);
		//得到当前用户当前的拥有管理权限组织结构
		mapOrg=om.geAdminRangeOrg(op);
		//得到当前资源已经被授权的组织
		orgGranted=pm.getGrantedOrgForResource(op,resId);
		request.setAttribute("organize",getOrgByRightForResource(mapOrg,orgGranted,op));
		
		return next;
	}

	/**
	 * 显示某个组织下可以授权的实体列表
	 */	
	private String listUnGrantedEntityByOrg(Connection conn,HttpServletRequest request,Operator op){
		String rootOrganizeName=Configuration.getInstance().getRootOrganizeName();
		String next="ListUnGrantedEntityByOrg.view";
		int resId=-1;
		int orgId=-1;
		PermissionManager pm=null;
		Map mapEntity=null;
		StringBuffer bufEntityJsTree=new StringBuffer();
		Iterator entityIt=null;
		
		// Both ids are parsed in one try, so if resId fails, orgId is never parsed and stays -1.
		try{resId=Integer.parseInt(request.getParameter("resId"));
			orgId=Integer.parseInt(request.getParameter("orgId"));
		}catch(Exception e){}
		if(resId==-1){
			request.setAttribute("message","非法的资源ID");
			return "Message.view";
		}
		if(orgId==-1){
			request.setAttribute("message","非法的组织ID");
			return "Message.view";
		}
		pm=PermissionManager.getInstance();
		pm.setConnection(conn);
		//得到当前组织下此资源未被授权的实体
		mapEntity=pm.getUnGrantedEntityForResource(op,resId,orgId);
		entityIt=mapEntity.keySet().iterator();

		// A fixed root node [0,-1,"root name",0] comes first, so the buffer is never empty and
		// every later entry is preceded by a comma.
		bufEntityJsTree.append("[");
		bufEntityJsTree.append("0,");
		bufEntityJsTree.append("-1,");
		bufEntityJsTree.append("\""+rootOrganizeName+"\",");
		bufEntityJsTree.append("0");
		bufEntityJsTree.append("]");
		//拼出所有的实体的JsTree结构
		while(entityIt.hasNext()){
			if(bufEntityJsTree.length()>0){
				bufEntityJsTree.append(",");
			}
			bufEntityJsTree.append("[");
			// Each value holds id, parent id, name and a flag in slots 0 to 3. The parent is kept
			// only when the flag is "1" and the map has key "o"+parent. For example,
			// {"x","12","n","1"} with key "o12" yields ["x","12","n",1]; otherwise the parent
			// becomes "0".
			String[] arrTemp=(String[])mapEntity.get(entityIt.next());
			bufEntityJsTree.append("\""+arrTemp[0]+"\",");
			if(arrTemp[3].equals("1") && mapEntity.containsKey("o"+arrTemp[1])){
				bufEntityJsTree.append("\""+arrTemp[1]+"\",");
			}else{
				bufEntityJsTree.append("\"0\",");
			} 
			bufEntityJsTree.append("\""+arrTemp[2]+"\",");
			bufEntityJsTree.append(arrTemp[3]);
			bufEntityJsTree.append("]");
		}
		if(bufEntityJsTree.length()>0){
			bufEntityJsTree.insert(0,"[").append("]");
		}
		request.setAttribute("entity",bufEntityJsTree.toString());
		
		return next;
	}
	/**
	 * 显示某个组织下已经被授权的实体列表
	 */	
	private String listGrantedEntityByOrg(Connection conn,HttpServletRequest request,Operator op){
		// Same output format as listUnGrantedEntityByOrg, but filled from the entities already
		// granted the resource within the organization.
		String next="ListGrantedEntityByOrg.view";
		int resId=-1;
		int orgId=-1;
		PermissionManager pm=null;
		Map mapEntity=null;
		StringBuffer bufEntityJsTree=new StringBuffer();
		Iterator entityIt=null;
		String rootOrganizeName=Configuration.getInstance().getRootOrganizeName();
		
		try{resId=Integer.parseInt(request.getParameter("resId"));
			orgId=Integer.parseInt(request.getParameter("orgId"));
		}catch(Exception e){}
		if(resId==-1){
			request.setAttribute("message","非法的资源ID");
			return "Message.view";
		}
		if(orgId==-1){
			request.setAttribute("message","非法的组织ID");
			return "Message.view";
		}
		pm=PermissionManager.getInstance();
		pm.setConnection(conn);
		//得到当前组织下此资源已被授权的实体
		mapEntity=pm.getGrantedEntityForResource(op,resId,orgId);
		entityIt=mapEntity.keySet().iterator();

		bufEntityJsTree.append("[");
		bufEntityJsTree.append("0,");
		bufEntityJsTree.append("-1,");
		bufEntityJsTree.append("\""+rootOrganizeName+"\",");
		bufEntityJsTree.append("0");
		bufEntityJsTree.append("]");
		//拼出所有的实体的JsTree结构
		while(entityIt.hasNext()){
			if(bufEntityJsTree.length()>0){
				bufEntityJsTree.append(",");
			}
			bufEntityJsTree.append("[");
			String[] arrTemp=(String[])mapEntity.get(entityIt.next());
			bufEntityJsTree.append("\""+arrTemp[0]+"\",");
			if(arrTemp[3].equals("1") && mapEntity.containsKey("o"+arrTemp[1])){
				bufEntityJsTree.append("\""+arrTemp[1]+"\",");
			}else{
				bufEntityJsTree.append("\"0\",");
			} 
			bufEntityJsTree.append("\""+arrTemp[2]+"\",");
			bufEntityJsTree.append(arrTemp[3]);
			bufEntityJsTree.append("]");
		}
		if(bufEntityJsTree.length()>0){
			bufEntityJsTree.insert(0,"[").append("]");
		}
		request.setAttribute("entity",bufEntityJsTree.toString());
		
		return next;
	}
	
	/**
	 * 主要是把当前用户可管理的组织结构和资源被授权的组织进行合并，以得到这个资源可以授权的组织结构
	 */
	private String getOrgByRightForResource(Map mapAdminOrg,ArrayList orgList,Operator op){
		// Returns null if either input is null. Otherwise, starting from each listed hierarchy
		// code, it climbs toward the top by dropping 3 characters per level. It emits each
		// administrable organization once and marks whether that exact code is in orgList.
		StringBuffer bufOrgJsTree=new StringBuffer();
		String rootOrganizeName=Configuration.getInstance().getRootOrganizeName();
		Organize org=null;
		String tempHierarchy=null;
		int nextLength=-1;
		
		//如果当前用户拥有可管理的组织结构，说明此用户拥有权限中的某部分的管理权限
 		if(mapAdminOrg==null || orgList==null){
			return null;
		}
		bufOrgJsTree.append("[");
		bufOrgJsTree.append("0,");
		bufOrgJsTree.append("-1,");
		bufOrgJsTree.append("\""+rootOrganizeName+"\",");
		// The root node has five fields: id 0, parent -1, name, granted flag false, and 0 for a
		// super administrator or -1 otherwise.
		bufOrgJsTree.append("false,");
		//超级管理员的根节点为0，否则为-1
		if(op.isSuperAdminUser()){
			bufOrgJsTree.append("0");
		}else{
			bufOrgJsTree.append("-1");
		}
		bufOrgJsTree.append("]");
		//这样计算出，这个资源具体哪些组织已被授权
		for(int i=0;i<orgList.size();i++){
			tempHierarchy=(String)orgList.get(i);
			nextLength=-1;
			//重复遍历这个已授权的组织的父组织的节点，直到根节点为止
			while(!(tempHierarchy.equals(""))){
				org=(Organize)mapAdminOrg.get(tempHierarchy);
				// A node outside the admin map, or already marked with state 1, ends this climb,
				// so shared ancestors are emitted only once.
				if(org==null || org.getState()==1){
					break;
				}
				if(bufOrgJsTree.length()>0){
					bufOrgJsTree.append(",");
				}
				bufOrgJsTree.append("[");
				bufOrgJsTree.append(org.getOrganizeId()+",");
				if(org.getHierarchyLen() > 3 && mapAdminOrg.containsKey(org.getParentHierarchy())){
					bufOrgJsTree.append("\""+org.getParentId()+"\",");
				}else{
					bufOrgJsTree.append("\"0\",");
				}
				bufOrgJsTree.append("\""+StringTools.toJavaScript(org.getName())+"\",");
				bufOrgJsTree.append(orgList.contains(tempHierarchy)?"true":"false");
				bufOrgJsTree.append(",0");
				bufOrgJsTree.append("]");
				// Marks the Organize object held in the passed map, so the mark persists in that
				// map after the call.
				org.setState(1);
				nextLength=tempHierarchy.length()-3;
				// Stops before trimming the top 3-character level. For "001002003", nodes
				// 001002003 (true), 001002 (false) and 001 (false) are emitted, and then
				// nextLength 0 ends the loop.
				if(nextLength < 3){
					break;
				}
				tempHierarchy=tempHierarchy.substring(0,tempHierarchy.length()-3);
			}
		}
		if(bufOrgJsTree.length()>0){
			bufOrgJsTree.insert(0,"[").append("]");
		}
		//返回得到的组织的JsTree结构
		return (bufOrgJsTree.length()>0?bufOrgJsTree.toString():null);
	}
	
	/**
	 * 得到一个资源的所有定义信息
	 */
	public String getGrantResourceRightsDefine(Connection conn,HttpServletRequest request,Operator op){
		// Stores the operator's right settings for the resource as "adminRight" for the view.
		String next="ShowResourceRightsByXml.view";
		PermissionManager pm=null;
		int resId=-1;
		try{resId=Integer.parseInt(request.getParameter("resId"));}catch(Exception e){}
		if(resId==-1){
			request.setAttribute("message","非法的资源ID");
			return "Message.view";
		}
		pm=PermissionManager.getInstance();
		pm.setConnection(conn);
		request.setAttribute("adminRight",pm.getRightSettingForResource(op,resId));
		
		return next;
	}
	
	/**
	 * 显示要添加在这个资源的目的实体列表
	 */		
	private String listUnGrantedOrg(Connection conn,HttpServletRequest request,Operator op){
		// Applies the same view-or-edit check and bit normalization as listGrantResourceRight, but
		// without adding the super administrator bits. It then also stores the tree of
		// organizations not yet granted the resource.
		int resId=-1;
		int rightbit=0;
		ResourceRightType[] rtt=null;
		
		ResourceManager rm=null;
		PermissionManager pm=null;

		try{resId=Integer.parseInt(request.getParameter("resId"));}catch(Exception e){}
		if(resId==-1){
			request.setAttribute("message","非法的资源ID");
			return "Message.view";
		}
		
		//得到当前用户对此资源的权限位
		pm=PermissionManager.getInstance();
		pm.setConnection(conn);
		rightbit=pm.getResourceRight(op,resId);
		//判断当前用户如果有查看或修改权限，就可以列出全部的授权实体
		if(rightbit>0 && ((rightbit & right1)==right1 || (rightbit & right2)==right2)){
			if((rightbit & right1)!=right1){
				//如果这个用户是有编辑权没有查看权
				if((rightbit & right2)==right2){
					rightbit=(rightbit - right2);
				}
			}else{
				//如果这个用户有所有的权限位
				rightbit=I_UserConstant.MAXBIT_VALUE;
			}
			rm=ResourceManager.getInstance();
			rm.setConnection(conn);
			//得到当前资源的所有授权管理类型
			rtt=rm.searchResourceRightType(resId+"",true);
			request.setAttribute("rightTypes",new EntityResourceRight(rtt,rightbit));
		}else{
			request.setAttribute("message","没有资源授权的管理权限");
			return "Message.view";
		}
		
		request.setAttribute("orgList",getUnGrantedOrgByRight(conn,resId,op));
		return "ShowAddResRightByResource.view";
	}

	/**
	 * 得到可以授权的组织列表
	 */	
	private String getUnGrantedOrgByRight(Connection conn,int resId,Operator op){
		// Returns null when the operator has no administrable organizations. Otherwise the
		// ungranted hierarchy codes go through getOrgByRightForResource, which also returns null
		// if that list is null.
		StringBuffer bufOrgJsTree=new StringBuffer();
		Organize org=null;
		Map mapAdminOrg=null;
		ArrayList orgList=null;
		OrganizeManager om=OrganizeManager.getInstance();
		PermissionManager pm=PermissionManager.getInstance();
		//得到此用户可以管理的所有组织结构
		om.setConnection(conn);
		mapAdminOrg=om.geAdminRangeOrg(op);
		//如果当前用户拥有可管理的组织结构，说明此用户拥有权限中的某部分的管理权限
 		if(mapAdminOrg==null){
			return null;
		}
		//得到此资源未被授权的组织结构
		pm.setConnection(conn);
		orgList=pm.getUnGrantedOrgForResource(op,resId);
		return getOrgByRightForResource(mapAdminOrg,orgList,op);
	}	
	
	/**
	 * JSP返回实体资源授权权限后保存数据
	 */
	public String saveResourceRights(Connection conn,HttpServletRequest request,Operator op){
		//权限的定义信息
		String rightInfo=request.getParameter("adminRightDefine");
		//资源ID
		int resId=-1;
		//state=1表示添加后继续添加
		int state=Integer.parseInt(request.getParameter("state"),10);
		//action=1表示添加，2表示修改，3表示移除
		int action=Integer.parseInt(request.getParameter("action"),10);
		// Unlike the other handlers, state and action are parsed outside any try, so a missing or
		// non-numeric value throws NumberFormatException out through perform.
		String next="Message.view";
		String message=null;
		String backUrl=null;
		int stateCode=0;

		try{resId=Integer.parseInt(request.getParameter("resId"));}catch(Exception e){}
		if(resId==-1){
			request.setAttribute("message","非法的资源ID");
			return "Message.view";
		}
		// A missing definition sends the user back to the add page for the same resource.
		if(rightInfo==null){
			request.setAttribute("message","定义信息为空，可能是数据提交错误");
			request.setAttribute("back_url","ShowAddResRightByResource.pfm?resId="+resId);
			return next;
		}
		//保存实体资源权限
		PermissionManager pm=PermissionManager.getInstance();
		pm.setConnection(conn);
		//得到当前用户对此资源的权限位
		int rightbit=pm.getResourceRight(op,resId);
		if(op.isSuperAdminUser()){
			rightbit=rightbit | right1 | right2;
		}
		// Same view-or-edit requirement as the listing handlers, without normalizing the bits.
		if(!(rightbit>0 && ((rightbit & right1)==right1 || (rightbit & right2)==right2))){
			request.setAttribute("message","没有资源授权的管理权限");
			return "Message.view";
		}
		// -1 is treated as failure; any other code counts as success.
		stateCode=pm.setResourcePermission(rightInfo);
		if(stateCode==-1){
			//保存失败时设置提示信息和返回地址
			if(action==1){
				message="添加实体资源权限失败";
				backUrl="ShowAddResRightByResource.pfm?resId="+resId;
			} else if(action==2){
				message="修改实体资源权限失败";
				backUrl="GrantResRightByResource.pfm?resId="+resId;
			} else if(action==3){
				message="移除实体资源权限失败";
				backUrl="GrantResRightByResource.pfm?resId="+resId;
			}
			request.setAttribute("message",message);
			request.setAttribute("back_url",backUrl);
		} else { 
			if(action==1){
				//state为1表示正常保存,并要求继续再添加
				if(state==1){
					// Adding with state 1 forwards straight back to the add action to continue
					// adding; otherwise a success message with refresh is shown.
					next="ShowAddResRightByResource.pfm?resId="+resId + "&method=post";
        		} else{
        			//否则提示添加成功并刷新
        			request.setAttribute("message","成功添加实体资源权限");
        			request.setAttribute("refresh","yes");
        		}
        	} else {
        		// Modify, remove and any other action code return to the resource's grant list
        		// after success.
        		next="GrantResRightByResource.pfm?resId="+resId;
        	}
        }
        	
		return next;
	}
	
}
