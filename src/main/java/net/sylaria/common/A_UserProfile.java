package net.sylaria.common;

/**
 * 用户属性操作基类
 */
public abstract class A_UserProfile implements I_Entity,I_CommonConstant{
/**获取用户姓名
 * @return 用户的姓名*/
	public abstract String getUserName();
/**获取用户ID
 * @return 用户的唯一标识ID*/
	public abstract String getUserId();

/**获取用户的角色
 * @return 角色对象数组*/
	public abstract  A_Role[] getRole();
/**获取用户的角色ID
 * @return 角色ID数组*/
	public abstract String[] getRoleID();

/**获取用户所在机构
 * @return 机构对象*/
	public abstract  A_Organization getOrganization();

/**获取用户所在机构ID
 * @return 机构ID*/
	public abstract String getUserOrgId();
/**获取用户所在机构的完整ID
 * @return 机构完整ID*/
	public abstract String getFullOrgId();
/**获取实体类型
 * @return 用户类型的常量*/
	@Override
	public int getEntityType(){
		return ENTITY_USER;
	}
/**返回当前用户的ID
 * @return 当前用户的ID*/
	@Override
	public String getIdentifier() {
		return getUserId();
	}
/**获取用户、角色、机构标识及其类型组成的二维数组
   例如  as[0][0] = "userId"; as[0][1] = "1";
   依次为用户、各角色、所在机构
 * @return 返回用户数组*/
	@Override
	public String[][] getAttrPairs(){
		// num ends as the index of the last row. With 2 roles and an org, num is 3 and the array
		// has 4 rows: user at 0, roles at 1-2, org at 3.
		int num = 0;
		String[][] temp  = null;
		String[] roleId  = null;
		String orgId = null;
		if((orgId = getUserOrgId()) != null) {
				num++;
		}
		if((roleId = getRoleID())!= null) {
			num += getRoleID().length;
		}

		// The extra row is always the user at index 0. With no roles and no org the result has
		// just that row.
		temp = new String[num+1][2];
		temp[0][0] = this.getIdentifier();
		temp[0][1] = "1";
		if(roleId!=null) {
			for(int i = 0;i<roleId.length;i++){
				temp[i+1][0] = roleId[i];
				temp[i+1][1] = ENTITY_ROLE+"";
			}
		}
		// Without an org, num equals the role count, so no row is left for the org.
		if(orgId != null){
			temp[num][0] = orgId ;
			temp[num][1] = ENTITY_ORGANIZATION+"" ;
		}
		return temp;
	}
}
