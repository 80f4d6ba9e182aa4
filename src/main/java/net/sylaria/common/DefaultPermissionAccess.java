/*
 * Fallback I_PermissionAccess singleton that checks the Operator stored under the session
 * attribute "user_Info". Type 'U' matches the user id, 'O' the organization id and 'G' any of the
 * role ids. Its other methods give fixed answers: null, false and false.
 */
package net.sylaria.common;

import javax.servlet.http.HttpSession;

import net.sylaria.util.Configuration;

/**
* 默认权限验证
*
* <br>缺省实现的接口
 */
public class DefaultPermissionAccess implements I_PermissionAccess {

    /**
     * Created eagerly when the class loads, so the constructor and its debug notice run once.
     */
    private static DefaultPermissionAccess access = new DefaultPermissionAccess();

    public static DefaultPermissionAccess getInstance(){
        return access;
    }


    private DefaultPermissionAccess(){
        Configuration config = Configuration.getInstance();
        if (config.isDebug())
             System.out.println("Log：使用缺省的权限机制......");
    }

    /**
    * 判断会话中的当前用户是否属于指定的用户、角色或机构。
    * <p>用户标识为anonymous时总是返回true</p>
    */
	@Override
	public boolean isBelongToObjects(PermissionContext context, char identiferType,
        String identifer) {
        boolean belongs = false;
        // getSession() returns the current session or creates one when none exists.
        HttpSession session = context.getServletRequest().getSession();
        Operator opt = (Operator)session.getAttribute("user_Info");
        // With no operator in the session every check fails except 'U' with "anonymous"; for
        // example, type 'G' with no operator gives false.
        if (opt == null && !(identiferType=='U' && identifer.equals("anonymous")))
            return false;
        switch (identiferType){
            case 'U' :{  //识别符类型为U，主体为用户ID
                // "anonymous" matches everyone, logged in or not.
                if(identifer.equals("anonymous")) return true;
                belongs = identifer.equals(opt.getUserId());
                break;
            }
            case 'O' :{ //识别符类型为O，主体为用户所在的组织机构ID
                if (opt.getUserOrgId() != null && opt.getUserOrgId().equals(identifer))
                   return true;
                break;
            }
            case 'G' :{ //识别符类型为G，主体为用户的多个（或单个）角色
                String[] existIds = opt.getRoleID();
                // A user with no role array belongs to no group.
                if (existIds == null) {return false;}
                for (int j = 0 ; j < existIds.length; j++)
                    if (existIds[j].equals(identifer)) {belongs = true;break;}
                break;
            }
       }
       // A type letter other than U, O or G matches no case and returns false.
       return belongs;
    }

    /**
    * 返回null.
    *
    */
	@Override
	public Object parseSystemCode(String alias){
        return null;
    }
    /**
	 * 默认实现不启用权利定义功能
	 */
    @Override
    public boolean isEnableItemRightBind(){
        return false;
    }

    /**
  	 * 比较表达式与当前用户是否有权限，默认实现返回false
   	 * @param expression <code>String[]</code>需要匹配的模式
     * @param context <code>PermissionContext</code> 上下文
     * @return <code>boolean</code> 验证结果
     */
    @Override
    public boolean isUserInPermission(String[] expression,PermissionContext context){
        return false;
    }

}
