/*
 * Entity contract: identifier, entity type code and attribute pairs; serializable.
 */
package net.sylaria.common;

import java.io.Serializable;

public interface I_Entity extends Serializable{
	public String getIdentifier();
	public int getEntityType();
	public String[][] getAttrPairs();
}
