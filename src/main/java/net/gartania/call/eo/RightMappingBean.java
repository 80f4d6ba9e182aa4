/*
 * Carries one row of the RightMappingDefine_sys table as PermissionWriterManager reads and writes
 * it, with named mapping-type codes as static constants.
 */
package net.gartania.call.eo;

import java.io.Serializable;

public class RightMappingBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public static int MAPPINGTYPE_TEMPLATE=1;
	public static int MAPPINGTYPE_COMPENENT=11;
	public static int MAPPINGTYPE_LISTFIELD_VIEW=21;
	public static int MAPPINGTYPE_LISTFIELD_LINK=22;
	public static int MAPPINGTYPE_OTHERS=100;
	
	
	/**
	 * Guid is the key PermissionWriterManager updates and deletes by, and its update never changes
	 * it.
	 */
	private String guid=null;
	private String itemId=null;// 所属的用户或角色Id
	private int rightBit;
	/**
	 * Stays -1 until it is set; PermissionWriterManager's queries also use -1 to mean no
	 * mapping-type filter.
	 */
	private int mappingType=-1;
	private String  mappingKey;
	private String  mappingKey1;
	
	
	public void setGuid(String guid)
	{
		this.guid=guid;
	}
	
	public String getGuid()
	{
		return this.guid;
	}
	
	public void setItemId(String itemId)
	{
		this.itemId=itemId;
	}
	
	public String getItemId()
	{
		return this.itemId;
	}
	
	public void setRightBit(int rightBit)
	{
		this.rightBit=rightBit;
	}
	
	public int getRightBit()
	{
		return this.rightBit;
	}
	
	public void setMappingType(int mappingType)
	{
		this.mappingType=mappingType;
	}
	
	public int getMappingType()
	{
		return this.mappingType;
	}
	
	public void setMappingKey(String mappingKey)
	{
		this.mappingKey=mappingKey;
	}
	
	public String getMappingKey()
	{
		return this.mappingKey;
	}
	
	public void setMappingKey1(String mappingKey1)
	{
		this.mappingKey1=mappingKey1;
	}
	
	public String getMappingKey1()
	{
		return this.mappingKey1;
	}
}
