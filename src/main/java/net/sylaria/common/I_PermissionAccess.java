/*
 * Contract for permission checks against a PermissionContext: membership in objects chosen by a
 * one-character type, user permission over a list of types, an item-binding switch and parsing of
 * a system code. The char constants give four one-letter codes.
 */
package net.sylaria.common;

public interface I_PermissionAccess
{
	public final static String PERMIT_WINDOW = "getPermitUrl";

	public static final char BASIC_USER_METHOD        = 'U';
	public static final char BASIC_ORGANIZE_METHOD    = 'O';
	public static final char BASIC_GROUP_METHOD       = 'G';
	public static final char WORKFLOW_METHOD          = 'W';

	public boolean isBelongToObjects(PermissionContext context, char type, String objectstr);

	public boolean isUserInPermission(String[] permitType, PermissionContext context);
	
	public boolean isEnableItemRightBind();
	
	public Object parseSystemCode(String code);
	

}
