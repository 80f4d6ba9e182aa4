/*
 * Constants describing users: a 24-bit value mask, gender codes, user level flags, account states,
 * and key names for user, right, resource and message data.
 */
package net.sylaria.common;

/**
 * <p>Description: 用于描述界面操作角色的信息 </p>
 */
public interface I_UserConstant {
	
	/**
	 * 0x00FFFFFF sets the low 24 bits, which is 16777215.
	 */
	public final static int MAXBIT_VALUE							= 	0x00FFFFFF;		//最大位表示值
	//员工性别分类值
	public final static int MALE                              		= 	1;                    	//男性  
	public final static int FEMALE                            		= 	2;                  	//女性  
	public final static int UNKOWN                            		= 	3;                			//未知
		
	//员工级别类别
	final static int SUPER_USER                       		= 	-1;
	/**
	 * Even without a modifier these are public static final, as every interface field is.
	 */
	final static int ANONYMOUS                        		= 	0;
	/**
	 * ADMIN_USER, INNER_USER and MAIL_USER are distinct bits 1, 2 and 4. SUPER_USER is -1, which
	 * has every bit set, so a bit test such as (level & ADMIN_USER) != 0 is true for it.
	 */
	final static int ADMIN_USER                       		= 	0x1;
	final static int INNER_USER                       		= 	0x2;
	final static int MAIL_USER                        		= 	0x4;

	//员工状态
	public final static int STATE_NORMAL              		= 	1;         			//员工状态正常
	public final static int STATE_FORBID              		= 	0;        			//员工状态注销

	//其他信息分类
	public final static String USER_RESOURCE_RIGHT			= 	"User_Right";
	public final static String USER_INFO					= 	"user_Info";
	public final static String RESOURCE_ID					=   "ResourceId";
	public final static String MESSAGE_INFO					=	"message";
	
	public final static int SET_ADMIN_RIGHT				=	0x0001;	//设置组、用户管理权限
	
}
