package net.gartania.engine.common;

/**
 * Read-only view of a field's name, type code and value.
 */
public interface I_Field {
	
	/**
	 * getFieldName
	 * @return
	 */
	public String getFieldName();
	
	/**
	 * getType
	 * @return
	 */
	public int getFieldType();
	/**
	 * getValue
	 */
	public String getFieldValue();
}
