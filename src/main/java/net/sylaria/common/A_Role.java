package net.sylaria.common;

/**角色
 */
public abstract class A_Role extends A_Entity implements I_Entity,I_CommonConstant{
/**获取角色的名称
 * @return 角色的名称*/
    public abstract String getRoleName();
/**获取角色的唯一标识
 * @return 角色的唯一标识*/
    public abstract String getRoleId();
/**获取实体类型
 * @return 实体类型*/
	@Override
	public int getEntityType(){
		return ENTITY_ROLE;
	}
/**返回角色唯一标识
 * @return 角色唯一标识*/
	@Override
	public String getIdentifier() {
		return getRoleId();
	}
/**获取角色标识及其类型组成的二维数组
   例如  as[0][0] = "roleid"; as[0][1] = "2";
 * @return 返回角色数组*/
	@Override
	public String[][] getAttrPairs(){
		String [][] temp = new String[1][2];
		temp[0][0] = this.getRoleId();
		// Type code 2 marks a role pair, the same code A_UserProfile.getAttrPairs gives each role
		// entry.
		temp[0][1] = ENTITY_ROLE+"";
		return temp;
	}
}
