/*
 * Bit flags for system-level rights; each value is a distinct power of two (2, 4, 16, 64, 128), so
 * several rights combine in one int.
 */
package net.sylaria.common;

/**
 * <p>Description: 系统级别的项目特征描述 </p>
 */
public interface I_SystemItem {

	public static final int F_USER_MANAGE								= 	2;
	public static final int F_ORGANIZE_MANAGE							= 	4;
	public static final int F_ROLE_MEMBER_MANAGE						= 	16;		//组权限范围管理
	public static final int F_GRANT_RESOURCE_RIGHT						= 	64;		//设置权限的权限(仅授权权限)
	public static final int F_GRANT_ROLE_MANAGER_RIGHT					= 	128;	//分配权限管理权限
	

}
