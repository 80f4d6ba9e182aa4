package net.sylaria.common;

/**
 * 机构
 */
public abstract class A_Organization extends A_Entity implements I_Entity,I_CommonConstant {
/**获取组织机构的唯一标识
 * @return 组织机构的唯一标识*/
    public abstract String getOrgId();
/**获取组织机构的名称
 * @return 机构的名称*/
    public abstract String getOrgName();
/**获取实体类型
 * @return 实体类型*/
	@Override
	public int getEntityType(){
		return ENTITY_ORGANIZATION;
	}
/**获取机构标识及其类型组成的二维数组
   例如  as[0][0] = "orgid"; as[0][1] = "3";
 * @return 返回机构标识*/
	@Override
	public String[][] getAttrPairs(){
		String [][] temp = new String[1][2];
		temp[0][0] = this.getOrgId();
		// Type code 3 marks an organization pair, the same code A_UserProfile.getAttrPairs gives
		// the user's organization entry.
		temp[0][1] = ENTITY_ORGANIZATION+"" ;
		return temp;
	}
    /**获取组织机构的唯一标识
     * @return 组织机构的唯一标识*/
    @Override
    public String getIdentifier(){
        return getOrgId();
    }
}
