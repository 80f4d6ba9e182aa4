/*
 * Groups several I_Entity objects into one; it reports type ENTITY_MIXED and has no identifier or
 * attributes, and length counts the entities added.
 */
package net.sylaria.common;

import java.util.ArrayList;

/**
 * <p>Description: 混合对象，在进行单一对象编译时，可能有多个的单一对象传入 </p>
 */
 
public class MixedEntity extends A_Entity implements I_Entity,I_CommonConstant
{
	ArrayList entities = new ArrayList();

	public String[][] getAttrPairs() {
		return null;
	}
	public String getIdentifier() {
		return null;
	}
	public int getEntityType() {
		return ENTITY_MIXED;
	}
	public int length()
	{
		return entities.size();
	}
	
	public void addEntity(I_Entity entity)
	{
		entities.add(entity);
	}
    
	
}
