/*
 * Handles operator administration: perform first checks that the session operator is an admin
 * holding right bit 2, then picks a handler by action name. Each handler reads request parameters,
 * calls UserManager and OrganizeManager on one connection, stores results or a message as request
 * attributes and returns the view name to forward to. Handlers that change a user add their own
 * checks: isCanAdmin on the target, masking of requested right bits by the operator's own bits,
 * and admin-range tests built on compareAdminRange, contains and isInOperatorAdminRange. List
 * filters travel between pages as escaped hidden inputs and the orgId and pageNumber attributes.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.common.SystemData;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.SystemFunction;
import net.zalrovia.eo.User;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.UserManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_UserConstant;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;

/**
 * 说明：用户管理主要功能模块
 * 功能：操作员管理功能
 * 类名：UserManagerAction.java
 */
public class UserManagerAction extends Action {	
	/**
	 * 用户管理功能调度入口
	 * @param Application  - ServletContext
	 * @param request      - HttpServlertRquest
	 * @param response     - HttpServletResponse
	 */
	@Override
	public String perform(ServletContext Application, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// next stays null when the action name matches no branch, and perform then returns that
		// null.
		String next=null;
		String actionName=this.getName();
		HttpSession session = request.getSession();
		Operator opt = (Operator)session.getAttribute("user_Info");
      	// Only branches that need the database open a connection; the finally block passes c_conn
      	// to ConnectionManager.close on every path, including when it is still null.
      	Connection  c_conn=null;
      	
      	//对用户管理功能进行权限控制
      	if (opt==null || opt.isAdminUser()==false || (opt.getAdminRightBit()&2)!=2){  //没有权限
    		next="Message.view";
    		request.setAttribute("message", "当前用户没有操作权限");
    		return next;
		}
	  	
	  	try{
		  	if (actionName.equalsIgnoreCase("SystemMain.pfm")){
		  		next="SystemMain.view";
		  	}else if (actionName.equalsIgnoreCase("UserManager.pfm")){   //用户管理
		  		c_conn=ConnectionManager.getInstance().getConnection();
		  		next=userManagerMain(c_conn,request,opt);
		  	}else if (actionName.equalsIgnoreCase("ListUser.pfm")){ //获取用户列表
		   		String orgId=request.getParameter("orgId");
		   		String pageNumber=request.getParameter("pageNumber");
		   		next="ListUser.view";
		   		
		   		// A non-super admin whose admin hierarchy is null has no usable scope, so the list
		   		// is not fetched and the message names the operator's admin range instead.
		   		if (opt.isSuperAdminUser()==false && opt.getAdminHierarchy()==null){  //用户管理权限范围非法
		    		next="Message.view";
		    		request.setAttribute("message", "系统出错，请正确设置ID为["+opt.getAdminRange()+"]组织层次码");
		   		}else{
		    		c_conn=ConnectionManager.getInstance().getConnection();
		    		// An orgId of "0" is turned into null, so it reaches getUserByAdmin and the
		    		// view the same way as a missing parameter.
		    		if (orgId!=null && orgId.equals("0")){
		    			orgId=null;
		    		}
		    		PageObjectBean pob=getListUsers(c_conn, request, orgId, opt, pageNumber);
					request.setAttribute("orgId", orgId);
					request.setAttribute("userList", pob);
		   		}
			}else if (actionName.equalsIgnoreCase("ShowUserInfo.pfm")){  //显示用户的详细信息
		  		c_conn=ConnectionManager.getInstance().getConnection();
				next = showUserInformation(c_conn, request, opt);
			}else if (actionName.equalsIgnoreCase("ShowAddUser.pfm")){   //增加用户
		  		c_conn=ConnectionManager.getInstance().getConnection();
				next=showAddUser(c_conn,request,opt);
		  	}else if (actionName.equalsIgnoreCase("AddNewUser.pfm")){
		  		c_conn=ConnectionManager.getInstance().getConnection();
				next = addNewUser(c_conn,request,opt);
			}else if (actionName.equalsIgnoreCase("ShowModifyUser.pfm")){  //修改用户
		  		c_conn=ConnectionManager.getInstance().getConnection();
				next = showModifyUser(c_conn,request,opt);
		  	}else if (actionName.equalsIgnoreCase("ModifyUser.pfm")){
		  		c_conn=ConnectionManager.getInstance().getConnection();
				next = updateUserInfomation(c_conn,request,opt);
			}else if (actionName.equalsIgnoreCase("DeleteUser.pfm")) {  //删除用户
		  		c_conn=ConnectionManager.getInstance().getConnection();
				next = deleteUser(c_conn,request,opt);
		  	}else if (actionName.equalsIgnoreCase("SearchUser.pfm")) {  //查找用户
		  		// Same scope precondition as the list branch, since a search also filters users by
		  		// the operator's scope.
		  		if (opt.isSuperAdminUser()==false && opt.getAdminHierarchy()==null){  //用户管理权限范围非法
		    		next="Message.view";
		    		request.setAttribute("message", "系统出错，请正确设置ID为["+opt.getAdminRange()+"]组织层次码");
		   		}else{
			  		c_conn=ConnectionManager.getInstance().getConnection();
					next = searUserForList(c_conn,request,opt);
		   		}
			}else if (actionName.equalsIgnoreCase("EmptyPassword.pfm")) {  //清空密码
		  		c_conn=ConnectionManager.getInstance().getConnection();
				next = emptyUserPassWord(c_conn,request,opt);
			}
	  	}catch(Exception ex){
	  		throw ex;
	  	}finally{
  			ConnectionManager.close(c_conn);
  		}
	  	return next;
	}
	
	/**
	 * 用户管理主界面链接
	 * @param conn
	 * @param request
	 * @return
	 */
	private String userManagerMain(Connection conn, HttpServletRequest request,Operator op){
		// The main page gets only the organization tree that JsTreeGenerator builds for this
		// operator.
		String next="UserManager.view";
		JsTreeGenerator jtg= new JsTreeGenerator();
		request.setAttribute("organize", jtg.getOrganizeTree(conn,op));
		return next;
	}
	
	/**
     * 对组织机构ID有效的用户设置组织机构全名属性，该属性值通过组织机构ID获得
     * @param User[] users
     * @return void
     */
    private void setUserOrgFullName(Connection conn, User[] users){
    	// Resolves all full names with one getOrganizeFullName call: distinct organization ids are
    	// collected into a comma list, then each user looks up its own id as a string key.
    	String rootOrganizeName=Configuration.getInstance().getRootOrganizeName();
    	StringBuffer orgIds=new StringBuffer(",");
		OrganizeManager om=null;
		Map orgFullNameMap=null;
		String orgFullName=null;
		
		if (users==null) return;
		om=OrganizeManager.getInstance();
		om.setConnection(conn);
		//获取不同的组织机构ID
		for (int i=0;i<users.length;i++){
			// The commas on both sides make the test match whole ids only, so id 1 is not found
			// inside ",12,". Example: ids 3, 12, 3 build ",3,12,".
			if (orgIds.indexOf(","+users[i].getOrganizeid()+",")<0)
				orgIds.append(users[i].getOrganizeid()+",");
		}
		//对组织机构ID有效的用户设置组织机构全名
		if (orgIds.length()>2){
			orgIds.deleteCharAt(0);
			orgIds.deleteCharAt(orgIds.length()-1);
		}
		orgFullNameMap=om.getOrganizeFullName(orgIds.toString());
		for (int i=0;i<users.length;i++){
			orgFullName=(String)orgFullNameMap.get(users[i].getOrganizeid()+"");
			if (orgFullName!=null){
				users[i].setOrganizeFullName(orgFullName);
			}else if (users[i].getOrganizeid()==0){
				users[i].setOrganizeFullName(rootOrganizeName);
			}
		}
	}
    
    /**
     * 对组织机构ID不为0的用户设置组织机构全名属性，该属性值通过组织机构ID获得
     * @param User aUser
     * @return void
     */
    private void setUserOrgFullName(Connection conn, User aUser){
		OrganizeManager om=null;
		Map orgFullNameMap=null;
		String orgFullName=null;
		
		// Unlike the array version, a user in organization 0 gets no root name here; the method
		// just returns.
		if (aUser==null || aUser.getOrganizeid()==0)
			return;
		om=OrganizeManager.getInstance();
		om.setConnection(conn);
		//对组织机构ID有效的用户设置组织机构全名
		orgFullNameMap=om.getOrganizeFullName(aUser.getOrganizeid()+"");
		orgFullName=(String)orgFullNameMap.get(aUser.getOrganizeid()+"");
		//对组织机构ID有效的用户设置组织机构全名
		if (orgFullName!=null){
			aUser.setOrganizeFullName(orgFullName);
		}
	}
    
	/**
    * 
    * 显示用户的详细信息
    * @param conn     数据库连接
    * @param request  向客户端请求
    * @return 返回成功、失败信息，客户浏览器端根据返回的参数作出适当的动作
    */
   private String showUserInformation(Connection conn,HttpServletRequest request, Operator op){
	   // Mode 0 of getUserInformation: read-only details with the organization full name filled
	   // in.
	   return getUserInformation(conn,request,op,0);
   }
   
   /**
    * 
    * 根据传入的参数添加用户信息到数据库中
    * @param conn     数据库连接
    * @param request  向客户端请求
    * @return 返回成功、失败信息，客户浏览器端根据返回的参数作出适当的动作
    * 
    */
   private String addNewUser(Connection conn,HttpServletRequest request, Operator op) {
	    UserManager um=null;
	    int stateCode=0;
	    String next ="Message.view";
	    
   		String userName   = request.getParameter("userName");
   		String expireDate = request.getParameter("expireDate");
   		String loginId    = request.getParameter("loginId");
   		String passWord   = request.getParameter("passWord");
   		String sex        = request.getParameter("sex");
   		String userTypeValue=request.getParameter("userTypeValue");
   		String orgId      = request.getParameter("orgId");
   		String mailAddress= request.getParameter("mailAddress");
   		String contact    = request.getParameter("contact");
   		String officePhone= request.getParameter("officePhone");
   		String mobilePhone= request.getParameter("mobilePhone");
   		String description= request.getParameter("description");
   		int adminBit=0;
   		String adminRange="";
   		
   		// userTypeValue, sex and orgId are parsed without a guard, so a missing or non-numeric
   		// value throws NumberFormatException, which perform rethrows.
   		int intUserType=Integer.parseInt(userTypeValue,10);
   		// Admin bits and range are read only when the operator is a super user, or holds
   		// SET_ADMIN_RIGHT and the new user's type includes ADMIN_USER; in every other case the
   		// user is saved with adminBit 0 and an empty range.
   		if (op!=null && (
   				op.getUserType()==I_UserConstant.SUPER_USER || 
   				((op.getAdminRightBit()&I_UserConstant.SET_ADMIN_RIGHT)==I_UserConstant.SET_ADMIN_RIGHT && (intUserType&I_UserConstant.ADMIN_USER)==I_UserConstant.ADMIN_USER)
   			 ))
   		{
   			//当前操作员是超级管理员或者当前操作员有管理用户权限且要新建管理用户
   			try{
   				// An absent or unparseable adminBit leaves 0, so the new user gets no admin rights
   				// instead of the request failing.
   				adminBit=Integer.parseInt(request.getParameter("adminBit"),10);
   			}catch(Exception ex){}
   			// A non-super operator can only grant bits it holds: with its own bits 6 (binary 110)
   			// and a requested 7, the user gets 7&6=6.
   			if (op.getUserType()!=I_UserConstant.SUPER_USER){
   				//当前管理员用户不能添加比自己超出的权限用户
   				adminBit=adminBit & op.getAdminRightBit();
   			}
   			adminRange=request.getParameter("adminRange");
   			// The range is checked before anything is written, so a rejected range leaves the
   			// database unchanged and sends the operator back to the add form.
   			if (isInOperatorAdminRange(conn,op,adminRange)==false){
   				//当前管理员用户不能添加管理范围超出自己管理范围的用户
   				request.setAttribute("message", "新增用户失败，管理范围超出当前用户的管理范围！");
   				request.setAttribute("back_url", "ShowAddUser.pfm");
   				return next;
   			}
   		}
   		User aUser = new User();
   		aUser.setName(userName);
   		aUser.setExpireDate(expireDate);
   		aUser.setLoginid(loginId);
   		aUser.setPassword(passWord);
   		aUser.setSex(Integer.parseInt(sex,10));
   		aUser.setUserType(intUserType);
   		aUser.setOrganizeid(Integer.parseInt(orgId,10));
   		aUser.setEmail(mailAddress);
   		aUser.setContact(contact);
   		aUser.setOfficePhone(officePhone);
   		aUser.setMobile(mobilePhone);
   		aUser.setDescription(description);
   		aUser.setAdminRightBit(adminBit);
   		aUser.setAdminRange(adminRange);
   		// The creator is the logged-in operator's id, not a request parameter.
   		aUser.setCreator(op.getUserId()); //设置新建用户ID
   		
   		um=UserManager.getInstance();
   		um.setConnection(conn);
   		
   		// State code 0 means added and -1 failed, both shown on Message.view; -2 means the login
   		// id is taken, and the add form is shown again with the tree and the entered values in
   		// userInfo. Any other code returns Message.view with no message set.
   		stateCode=um.addUser(aUser);
   		if (stateCode==0){
   			request.setAttribute("message", "成功添加用户！");
   		    request.setAttribute("back_url", "ShowAddUser.pfm");
   		}else if (stateCode==-1){
   			request.setAttribute("message", "新增用户失败！");
   			request.setAttribute("back_url", "ShowAddUser.pfm");
   		}else if (stateCode==-2){
   			JsTreeGenerator jtg= new JsTreeGenerator();
			next="ShowAddUser.view";
  		    request.setAttribute("message", "已经存在相同的登录帐号'"+aUser.getLoginid()+"'！");
  		    request.setAttribute("organize", jtg.getOrganizeTree(conn,op));
  		    request.setAttribute("userInfo", aUser);
   		}
   		return next;
   }
   
   /**
    * 
    * 根据传入的参数更新用户信息
    * @param conn     数据库连接
    * @param request  向客户端请求
    * @return 返回成功、失败信息，客户浏览器端根据返回的参数作出适当的动作
    * 
    */
   
   private String updateUserInfomation(Connection conn,HttpServletRequest request,Operator op){
	   UserManager um=null;
	   User oldUser=null;
	   int stateCode=0;
	   int userId=-1;
	   String next=null;
	   User aUser=null;
	   String adminRange="";
	   int adminBit=0;
	   
   	   String userName   = request.getParameter("userName");
   	   String loginid  	 = request.getParameter("loginid");
   	   String expireDate = request.getParameter("expireDate");
   	   String userState  = request.getParameter("userState");
   	   String sex        = request.getParameter("sex");
   	   String userTypeValue=request.getParameter("userTypeValue");
   	   String orgId      = request.getParameter("orgId");
   	   String mailAddress= request.getParameter("mailAddress");
   	   String contact    = request.getParameter("contact");
   	   String officePhone= request.getParameter("officePhone");
   	   String mobilePhone= request.getParameter("mobilePhone");
   	   String description= request.getParameter("description");
   	   
		// Type and state are parsed before userId is checked, so a missing userTypeValue or
		// userState throws even when the id is valid.
		int intUserType  = Integer.parseInt(userTypeValue,10);
		int intUserState = Integer.parseInt(userState,10);
		int relative=0;
   	   
	    JsTreeGenerator jtg= new JsTreeGenerator();

		try{
			// The id comes from parameter "userId" here, while the show, password and delete
			// actions use "id"; -1 is both the default and the marker for an unparseable value.
			userId=Integer.parseInt(request.getParameter("userId"),10);
		}catch (Exception ex){}
		 
		if ( userId==-1 ){
			next="Message.view";
		    request.setAttribute("message", "非法的用户ID");
		    return next;
		}
		um=UserManager.getInstance();
		um.setConnection(conn);
		
		// isCanAdmin is consulted for every operator here, super admins included, before the
		// stored user is loaded.
		if (um.isCanAdmin(op,userId+"")==false){
			next="Message.view";
		    request.setAttribute("message", "对该用户没有管理权限");
		    return next;
		}
		oldUser=um.showUserInfo(userId);
		if (oldUser==null){
			next="Message.view";
		    request.setAttribute("message", "该用户不存在");
		    return next;
		}
		

		//当前管理员用户是超级管理员并且可以管理用户或者其它管理员，且修改用户权限位
		//注意：当前管理员用户不能添加比自己超出的权限用户
	
		if (op!=null && (op.isSuperAdminUser() || (op.getAdminRightBit()&I_UserConstant.SET_ADMIN_RIGHT)==I_UserConstant.SET_ADMIN_RIGHT)){
			if ((intUserType & I_UserConstant.ADMIN_USER)==I_UserConstant.ADMIN_USER){
				try{
					if (request.getParameter("adminBit")!=null){
						adminBit=Integer.parseInt(request.getParameter("adminBit"),10);
					}
				}catch(Exception ex){}
				if (op.isSuperAdminUser()==false){
					adminBit=adminBit & op.getAdminRightBit();
				}
				// Bits the old user holds outside the operator's own bits are OR'd back, so
				// editing never removes them. Example with function bits 1, 2, 4 and 8: old bits
				// 11 (binary 1011), operator bits 6 (binary 110) and request 4 give 4&6=4, outer
				// bits 11-2=9, so the saved value is 4|9=13.
				adminBit=adminBit|getOuterRightBit(op,oldUser.getAdminRightBit());
				// A missing adminRange stays empty; isInOperatorAdminRange accepts an empty range,
				// so then the range is cleared unless the relation below forces the old one.
				if (request.getParameter("adminRange")!=null){
					adminRange=request.getParameter("adminRange");
				}
				//为保证对操作员用户修改时，不影响以前的管理范围，进行如下调整：
				relative=compareAdminRange(conn,op,oldUser);
				// The old range is kept when compareAdminRange finds no containment (-1), disjoint
				// ranges (2) or partial overlap (3), or when the new range leaves the operator's
				// own range; only relations 0 and 1 with an in-range value let the new range
				// through.
				if (relative==-1 || relative==2 || relative==3 || isInOperatorAdminRange(conn,op,adminRange)==false){
					//管理范围不存在从属关系或者存在交叉的情况，或者新的管理范围超出当前操作员的管理范围，管理范围不改变
					adminRange=oldUser.getAdminRange();
				}
			}
		}else{
			//当前操作员用户只能修改普通用户，且无权修改用户类型和权限
			adminBit=oldUser.getAdminRightBit();
			adminRange=oldUser.getAdminRange();
			// Whatever type was submitted, ADMIN_USER is OR'd back on when the stored user had it,
			// so an operator without SET_ADMIN_RIGHT cannot demote an admin; bits and range above
			// are likewise copied from the stored user.
			if (((oldUser.getUserType() & I_UserConstant.ADMIN_USER)==I_UserConstant.ADMIN_USER)){
				intUserType=intUserType | I_UserConstant.ADMIN_USER;
			}
		}
   	   
   	    aUser = new User();
   	    aUser.setName(userName);
   	    aUser.setLoginid(loginid);
   	    aUser.setExpireDate(expireDate);
   	    aUser.setUserid(userId);
   	    aUser.setSex(Integer.parseInt(sex,10));
   	    aUser.setState(intUserState);
   	    aUser.setOrganizeid(Integer.parseInt(orgId,10));
   	    aUser.setEmail(mailAddress);
   	    aUser.setContact(contact);
   	    aUser.setOfficePhone(officePhone);
   	    aUser.setMobile(mobilePhone);
   	    aUser.setDescription(description);
   	    
   	    aUser.setUserType(intUserType);
   	    aUser.setAdminRightBit(adminBit);
   	    aUser.setAdminRange(adminRange);
   	    // The last login time is not read from the request but copied from the stored user, so the
   	    // update carries the stored value.
   	    aUser.setLastlogintime(oldUser.getLastlogintime());
   	    
   	    stateCode=um.updateUser(aUser);
   	    if (stateCode==0){
   		    request.setAttribute("message", "成功修改用户信息！");
   	    }else if (stateCode==-1){
   		    request.setAttribute("message", "修改用户信息失败！");
   	    }
   	    
   	    // Whatever the state code, the edit form is shown again with the submitted values and the
   	    // incoming searchCondition as form0; a code other than 0 or -1 leaves no message.
   	    request.setAttribute("userInfo", aUser);
        request.setAttribute("form0", request.getParameter("searchCondition"));
        request.setAttribute("organize", jtg.getOrganizeTree(conn,op));
        next = "ShowModifyUser.view";
        
   	    return next;
   }
   
   /**
    * 
    * 获取用户管理范围内的用户列表
    * @param conn         数据库连接
    * @param request      向客户端请求
    * @param orgId        客户端请求的组织机构ID
    * @return 返回用户列表
    * 
    */
   private PageObjectBean getListUsers(Connection conn,HttpServletRequest request,String orgId,Operator op,String pageNumber) {
	   UserManager um=UserManager.getInstance();
	   um.setConnection(conn);
	   PageObjectBean pob=null;
	   int currentPage=1;

	   try{
		   // A missing or non-numeric pageNumber falls back to page 1.
		   currentPage=Integer.parseInt(pageNumber,10);
	   }catch(Exception ex){}
   
	   // The page is limited to the operator's scope and the optional orgId; its objects are cast
	   // to User[] and given organization full names before display.
	   pob=um.getUserByAdmin(op,orgId,currentPage);
	   setUserOrgFullName(conn,(User[])pob.getListObject());
        
   	   return pob;
   }
   
   /**
    * 显示添加用户界面
    * @param conn     数据库连接
    * @param request  向客户端请求
    * @return 返回成功、失败信息，客户浏览器端根据返回的参数作出适当的动作
    */
   private String showAddUser(Connection conn,HttpServletRequest request,Operator op) {
        String next ="ShowAddUser.view";
        JsTreeGenerator jtg= new JsTreeGenerator();
        request.setAttribute("organize", jtg.getOrganizeTree(conn,op));
        // Keeps orgId, pageNumber and the search filters on the request, so the add view receives
        // the list state it was opened from.
        storeSearchContition(request);
	    return next; 
   }
   
   /**
    * 显示修改用户信息界面
    * @param conn     数据库连接
    * @param request  向客户端请求
    * @return 返回成功、失败信息，客户浏览器端根据返回的参数作出适当的动作
    */
   private String showModifyUser(Connection conn,HttpServletRequest request,Operator op){
	   // Mode 1 of getUserInformation: the edit form, with the organization tree and the saved
	   // list state.
	   return getUserInformation(conn,request,op,1);
   }
   
   /**
    * 显示用户信息
    * @param conn     数据库连接
    * @param request  向客户端请求
    * @return 返回成功、失败信息，客户浏览器端根据返回的参数作出适当的动作
    */
   private String getUserInformation(Connection conn,HttpServletRequest request, Operator op,int method){
	   String next=null;
	   int userId=-1;
	   User aUser=null;
	   
	   try{
		   // Reads parameter "id"; -1 marks a missing or unparseable value.
		   userId=Integer.parseInt(request.getParameter("id"),10);
	   }catch (Exception ex){}
        
   	   if ( userId==-1 ){
    		next="Message.view";
    		request.setAttribute("message", "非法的用户ID");
    		return next;
   		}
	   UserManager um=UserManager.getInstance();
	   um.setConnection(conn);
	   // Super admins skip isCanAdmin through the short-circuit; every other operator must pass
	   // it.
	   if (op.isSuperAdminUser()==false && um.isCanAdmin(op,userId+"")==false){
		   next="Message.view";
		   request.setAttribute("message", "对该用户没有管理权限");
		   return next;
	   }
	   aUser=um.showUserInfo(userId);
	   if (aUser==null){
		   next="Message.view";
		   request.setAttribute("message", "该用户不存在");
		   return next;
	   }
	   request.setAttribute("userInfo", aUser);
	   // Callers here pass only 0 and 1; any other value would leave next null after userInfo is
	   // set.
	   if (method==0){
		   setUserOrgFullName(conn,aUser);
		   next="ShowUserInformation.view";
	   }else if (method==1){
		   JsTreeGenerator jtg= new JsTreeGenerator();
		   storeSearchContition(request);
		   request.setAttribute("organize", jtg.getOrganizeTree(conn,op));
		   next="ShowModifyUser.view";
	   }
	   return next;
   }
   
   
   /**
    * 设置用户信息
    * @param conn     数据库连接
    * @param aUser    用户对象
    * @return void
    */
   private void setUserOrgFulllName(Connection conn,User aUser){
	   OrganizeManager om=OrganizeManager.getInstance();
	   Map map=null;
	   String orgName=null;
	   
	   // Users in organization 0 are left untouched.
	   if (aUser.getOrganizeid()==0) return;
	   om.setConnection(conn);
	   map=om.getOrganizeFullName(aUser.getOrganizeid()+"");
	   if (map!=null){
		   orgName=(String)map.get(aUser.getOrganizeid()+"");
	   }
	   if (orgName!=null) orgName="";
	   aUser.setOrganizeFullName(orgName);
   }
   
   
   /**
    * 
    * 获取查询结果集的用户列表
    * @param conn         数据库连接
    * @param request      向客户端请求
    * @return 返回用户列表
    * 
    */
   private String searUserForList(Connection conn,HttpServletRequest request,Operator op) {
   	   String orgId=request.getParameter("orgId");
   	   String pageNumber=request.getParameter("pageNumber");
	   String next ="ListUser.view";
	   UserManager um=UserManager.getInstance();
	   int currentPage=1;
	   PageObjectBean pob=null;
	   // Filters become both hidden inputs for the paging form and a field map for the query,
	   // under the same emptiness rules, so the next page repeats the same search.
	   String fields=formHiddenControls(request);
	   Map fieldMaps=setFieldMapValue(request);
	   
	   try{
		   currentPage=Integer.parseInt(pageNumber,10);
	   }catch(Exception ex){}

	   um.setConnection(conn);
	   // Same scope and org filter as the plain list, plus the field map; page parsing falls back
	   // to 1 as in getListUsers.
	   pob=um.getUserByAdmin(fieldMaps,op,orgId,currentPage,0);
	   setUserOrgFullName(conn,(User[])pob.getListObject());
	    
	   request.setAttribute("fields", fields);
	   request.setAttribute("orgId", orgId);
	   request.setAttribute("userList", pob);
	   
	   return next;
   }
   
   /**
    * 删除用户信息
    * @param conn     数据库连接
    * @param request  向客户端请求
    * @return 返回成功、失败信息，客户浏览器端根据返回的参数作出适当的动作
    */
   private String deleteUser(Connection conn,HttpServletRequest request,Operator op){
	   String next="Message.view";
	   // The id parameter goes to the manager as one string, and validation reads it back as an
	   // array of users, so it may name several.
	   String userIds=request.getParameter("id");
	   String errMessage=null;
	   UserManager um=null;
	   int stateCode=0;
	   
	   if ( userIds==null || userIds.equals("")){
    		request.setAttribute("message", "非法的用户ID");
    		request.setAttribute("back_url", "ListUser.pfm");
    		return next;
	   }
	   um=UserManager.getInstance();
	   um.setConnection(conn);
	   // Super admins delete without the range check; for others validUsersInAdminRange returns an
	   // empty string when every selected user is in range, or an error message.
	   if (op.isSuperAdminUser()==false){
		   //不是超级管理员，则判断选中的ID是否存在且在管理范围内
		   errMessage=validUsersInAdminRange(um,op,userIds);
	   }
	   if (errMessage!=null && !errMessage.equals("")){
		   request.setAttribute("message", errMessage);
   		   request.setAttribute("back_url", "ListUser.pfm");
   		   return next;
	   }
	   
	   // Codes 0 and -1 set a success or failure message; every outcome links back to the list
	   // through back_url.
	   stateCode=um.deleteUser(userIds);
	   if (stateCode==0){
   		   request.setAttribute("message", "成功删除用户");  
	   }else if (stateCode==-1){
   		   request.setAttribute("message", "删除用户失败");  
	   }
	   request.setAttribute("back_url", "ListUser.pfm");
	   
	   return next;
   }
   
   /**
    * 清空用户密码
    * @param conn     数据库连接
    * @param request  向客户端请求
    * @return 返回成功、失败信息，客户浏览器端根据返回的参数作出适当的动作
    */
   private String emptyUserPassWord(Connection conn,HttpServletRequest request,Operator op){
	   String next="Message.view";
	   int userId=-1;
	   UserManager um=null;
	   User aUser=null;
	   int stateCode=0;
	    
       next="Message.view";
       
       // Like the show actions, the password action takes the id from parameter "id".
       try{
    	   userId=Integer.parseInt(request.getParameter("id"),10);
       }catch (Exception ex){}
        
        if ( userId==-1 ){
    		request.setAttribute("message", "非法的用户ID");
    		return next;
    	}
        um=UserManager.getInstance();
	    um.setConnection(conn);
	    // isCanAdmin must approve the target for every operator, super admins included.
	    if (um.isCanAdmin(op,userId+"")==false){
	    	request.setAttribute("message", "对该用户没有管理权限");
		    return next;
	    }
	    stateCode=um.emptyPassWord(userId+"");
	    if (stateCode==0){
   		   request.setAttribute("message", "成功清空该用户密码");  
	    }else if (stateCode==-1){
   		   request.setAttribute("message", "清空密码失败，SQL执行错误");  
	    }
	    return next;
   }
   
   /**
    * 根据当前操作员的用户类型权限和被操作用户的用户类型权限，获取被操作用户在
    * 扣除了当前操作员用户类型权限之内用户类型权限之外的用户类型权限
    * @param op            当前操作用户
    * @param oriRightbit   被操作用户的用户类型权限
    * @return 返回被操作用户在扣除了当前操作员用户类型权限之内用户类型权限之外的用户类型权限
    */
   private int getOuterRightBit(Operator op1,int oriRightbit){
	   // Starts from the target user's bits and removes each system function bit that both the
	   // operator and the user hold; bits the operator lacks, and bits no function defines,
	   // remain.
	   int intRightBit=oriRightbit;
	   int operatorRightBit=op1.getAdminRightBit();
	   SystemFunction[] funs=SystemData.getSystemFunction();    //获取系统功能信息
	   
	   int eachBit=0;
	   for (int f=0;f<funs.length;f++){
		   eachBit=funs[f].getBitValue();
		   // The user's bit is tested on the running value before subtracting, so a function bit
		   // is removed at most once.
		   if ( ((operatorRightBit & eachBit)==eachBit) && ((intRightBit & eachBit)==eachBit)){
				 intRightBit-=eachBit;   //扣除当前操作员用户拥有的权限
		   }
	   }
	   if (intRightBit<0){
		   intRightBit=0;
	   }
	   
	   return intRightBit;
   }
   
   /**
    * 验证user的管理范围和operator的管理范围，关系如下：
    * operator的管理范围可能不在|属于|包括|等于|扩大|交叉user的管理范围内，根据管理范围的从属
    * 关系，operator的管理范围能够决定是否扩大user的管理范围。
    *
    * @param conn     数据库连接
    * @param op       当前操作用户
    * @param user     被操作用户
    * @return         范围关系
    */
   private int compareAdminRange(Connection conn,Operator op,User user){
	   int intRsult=-1;
	   Map range1=null;
	   Map range2=null;
	   OrganizeManager om=null;
	   Operator optUser=user.getOperator();
	   
	   // Returns 1, meaning the range may be changed, when the target lacks SET_ADMIN_RIGHT or the
	   // operator is a super admin.
	   if ( ((user.getAdminRightBit() & I_UserConstant.SET_ADMIN_RIGHT)!=I_UserConstant.SET_ADMIN_RIGHT) || op.isSuperAdminUser()){
		   //被操作用户没有用户管理权限或者当前操作员是超级管理员，那么当前操作员可以修改用户的管理范围
		   return 1;
	   }else{
		   //被操作用户有用户管理权限，且当前操作员不是超级管理员
		   if (user.getAdminRange().trim().equals("")){
			   //被操作的管理员没有管理范围
			   return 1;
		   }
		   // A target with a blank range already returned 1; here both ranges are loaded as maps
		   // keyed by organization id.
		   om=OrganizeManager.getInstance();
		   om.setConnection(conn);
		   range1=om.geAdminRangeOrg(op);    //当前操作用户的管理范围集合
		   range2=om.geAdminRangeOrg(optUser);//被操作用户的管理范围集合
		   
		   // contains(range1, range2) gives 1 when the target's range lies inside the operator's,
		   // 0 when they are equal, 2 when disjoint and 3 when they overlap partly.
		   int relative=contains(range1,range2);
		   intRsult=relative;
		   if (relative!=1 && relative!=0){
			   // When the reverse test shows the operator's range lies inside the target's, -1
			   // replaces 2 or 3; the caller keeps the old range in all three cases.
			   if (contains(range2,range1)==1){
				   intRsult=-1;  //被操作用户的管理范围包含当前操作员的管理范围，管理范围不变
			   }
		   }
	   }
	   return intRsult;
   }
   
   /**
    * 设置页面控件的属性值
    * @param request
    * @return 返回控件的属性值集合
    */
   private Map setFieldMapValue(HttpServletRequest request){
	   // Builds the query filter map; its keys match the hidden input names written by
	   // formHiddenControls.
	   String userName   = request.getParameter("userName");
	   String loginId    = request.getParameter("loginId");
	   String userTypeValue=request.getParameter("userTypeValue");
	   String userState  = request.getParameter("userState");
	   String isAnonymouse=request.getParameter("isAnonymouse"); 
	   Map fieldsMap = new HashMap();
	   if (userName!=null && userName.equals("")==false) fieldsMap.put("userName", userName);
	   if (loginId!=null && loginId.equals("")==false) fieldsMap.put("loginId", loginId);
	   // "-1" in userTypeValue means any type and adds no filter; numeric fields go in as Integer,
	   // so a non-numeric userTypeValue or userState throws NumberFormatException.
	   if (userTypeValue!=null && userTypeValue.equals("")==false && userTypeValue.equals("-1")==false) fieldsMap.put("userTypeValue", Integer.valueOf(userTypeValue));
	   if (userState!=null && userState.equals("")==false) fieldsMap.put("userState", Integer.valueOf(userState));
	   if (isAnonymouse!=null && isAnonymouse.equals("")==false) fieldsMap.put("isAnonymouse", isAnonymouse);
	   return fieldsMap;
	}
   
   /**
    * 根据客户端请求构建查询界面的所有元素
    * @param request
    * @return 查询的页面控件代码
    */
   private String formHiddenControls(HttpServletRequest request){
	   StringBuffer bfFormControls = new StringBuffer();
	   String userName   = request.getParameter("userName");
	   String loginId    = request.getParameter("loginId");
	   String userTypeValue=request.getParameter("userTypeValue");
	   String userState  = request.getParameter("userState");
	   String isAnonymouse=request.getParameter("isAnonymouse"); 
	   
	   // Each value is escaped before it goes inside a double-quoted attribute; fields are skipped
	   // by the same rules as setFieldMapValue, so the form repeats exactly the active filters.
	   if (userName!=null && userName.equals("")==false) bfFormControls.append("<input type=\"hidden\" name=\"userName\" value=\""+escapeHtml(userName)+"\">");
	   if (loginId!=null && loginId.equals("")==false) bfFormControls.append("<input type=\"hidden\" name=\"loginId\" value=\""+escapeHtml(loginId)+"\">");
	   if (userTypeValue!=null && userTypeValue.equals("")==false && userTypeValue.equals("-1")==false) bfFormControls.append("<input type=\"hidden\" name=\"userTypeValue\" value=\""+escapeHtml(userTypeValue)+"\">");
	   if (userState!=null && userState.equals("")==false) bfFormControls.append("<input type=\"hidden\" name=\"userState\" value=\""+escapeHtml(userState)+"\">");
	   if (isAnonymouse!=null && isAnonymouse.equals("")==false) bfFormControls.append("<input type=\"hidden\" name=\"isAnonymouse\" value=\""+escapeHtml(isAnonymouse)+"\">");
	   return bfFormControls.toString();
	}
   
   /**
    * 对HTML属性值中的特殊字符进行转义
    * @param value
    * @return 转义后的字符串
    */
   private static String escapeHtml(String value){
	   // Each character is handled once, so an entity written for one character is never escaped
	   // again. Example: a"<b becomes a&quot;&lt;b. Callers check for null first, since a null
	   // value would throw here.
	   StringBuffer buf=new StringBuffer();
	   for (int i=0;i<value.length();i++){
		   char ch=value.charAt(i);
		   switch(ch){
		   case '&': buf.append("&amp;"); break;
		   case '<': buf.append("&lt;"); break;
		   case '>': buf.append("&gt;"); break;
		   case '"': buf.append("&quot;"); break;
		   case '\'': buf.append("&#39;"); break;
		   default: buf.append(ch);
		   }
	   }
	   return buf.toString();
   }
   
	/**
	 * 判断集合b的键是否包含在集合a中
	 * @param a
	 * @param b
	 * @return 1表示b包含在a中，0表示a与b的键相同，2表示b与a没有交集，3表示b部分包含在a中；b为空时返回1
	 */
	private int contains(Map a,Map b){
		// Works as a two-bit mask over b's keys: bit 1 is set when a key is found in a, bit 2 when
		// one is missing.
		Set s2 = b.keySet();
		Iterator it2 = s2.iterator();
		int relative=0;
		
		// An empty b counts as contained (1) without looking at a.
		if (b.size()==0) return 1;
		while(it2.hasNext()){			
			if ( a.containsKey( (String)it2.next()) ){
				relative|=0x01;
			}else{
				relative|=0x02;	
			}				
		}
		// All of b found plus equal sizes means the key sets match, since map keys are unique.
		// Example with a={1,2,3}: b={1,2,3} gives 0, b={2} gives 1, b={4} gives 2, b={2,4} gives
		// 3.
		if (relative==1 && a.size()==b.size()) relative=0;
			return relative;
	}
	
   
	/**
	 * 判断管理范围（组织ID，逗号分隔）中的组织是否都在当前操作员的管理范围内，超级管理员不受此限制
	 * @param conn
	 * @param op
	 * @param adminRange
	 * @return
	 */
	private boolean isInOperatorAdminRange(Connection conn,Operator op,String adminRange){
		// Super admins, and a null or blank range, always pass.
		if (op.isSuperAdminUser() || adminRange==null || adminRange.trim().equals("")) return true;
		OrganizeManager om=OrganizeManager.getInstance();
		om.setConnection(conn);
		Map orgMap=om.geAdminRangeOrg1(op);
		// Each comma-separated id is trimmed before lookup, so "3, 5" checks "3" and "5"; one id
		// missing from the operator's organizations, or a null map, fails the whole range.
		String[] orgIds=adminRange.split(",");
		for (int i=0;i<orgIds.length;i++){
			if (orgMap==null || !orgMap.containsKey(orgIds[i].trim())) return false;
		}
		return true;
	}
	
	/**
	 * 判断选中的ID是否存在且在管理范围内
	 * @param um
	 * @param op
	 * @param userIds
	 * @return
	 */
	private String validUsersInAdminRange(UserManager um,Operator op,String userIds){
		StringBuffer bufMessage = new StringBuffer();
		OrganizeManager om=OrganizeManager.getInstance();
		Organize org=null;
		User[] users=null;
		Map orgMap=null;
		
		om.setConnection(um.getConnection());
		// A null result from getUserByIds yields a not-found message; organizations are read over
		// the same connection the user manager holds.
		users=um.getUserByIds(userIds);
		if (users==null){
			bufMessage.append("所选用户不存在");
			return bufMessage.toString();
		}
		orgMap=om.geAdminRangeOrg1(op);
		for (int i=0;i<users.length;i++){
			// Each user whose organization id is not a key of the operator's range is listed as
			// name[loginid], comma separated.
			if (!orgMap.containsKey(users[i].getOrganizeid()+"")){
				if (bufMessage.length()>0){
					bufMessage.append(", ");
				}
				bufMessage.append(users[i].getName()+"["+users[i].getLoginid()+"]");
			}
		}
		// The prefix and suffix are added only when someone was listed; otherwise an empty string
		// comes back, which deleteUser treats as all clear.
		if (bufMessage.length()>0){
			bufMessage.insert(0,"用户 ").append("不在管理范围之内");
		}
		return bufMessage.toString();
	}
	
	/**
	 * 存储查询条件
	 * @param request
	 */
	private void storeSearchContition(HttpServletRequest request){
   	   // Used by the add and edit views: stores orgId, the raw pageNumber and the hidden filter
   	   // inputs on the request.
   	   String orgId=request.getParameter("orgId");
   	   String pageNumber=request.getParameter("pageNumber");
	   String fields=formHiddenControls(request);
	   
	   request.setAttribute("pageNumber", pageNumber);
	   request.setAttribute("fields", fields);
	   request.setAttribute("orgId", orgId);
	}
}
